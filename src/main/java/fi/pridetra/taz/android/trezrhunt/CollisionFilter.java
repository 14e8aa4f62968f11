package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Player;

// Game object types: 101 player, 102 treasure, 103 mine, 104 gem, 106 ghost
public class CollisionFilter implements
		fi.pridetra.taz.android.platform.engine.CollisionFilter {

	public boolean shouldCollide(Shape shape1, Shape shape2) {
		boolean collides = false;
		if (shape1.getGameObjectType() == 102
				&& shape2.getGameObjectType() == 102) {
			return false;
		} else {
			if (shape1.getGameObjectType() == 101) {
				collides = shouldPlayerCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == 101) {
				collides = shouldPlayerCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() == 106) {
				collides = shouldGhostCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == 106) {
				collides = shouldGhostCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() == 104) {
				collides = shouldGemCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == 104) {
				collides = shouldGemCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() != 103
					|| shape2.getGameObjectType() != 103) {
				collides = true;
			}
		}

		return collides;
	}

	private boolean shouldPlayerCollide(Shape playerShape, Shape otherShape) {
		boolean collides = false;
		if (otherShape.getGameObjectType() != 101) {
			if (otherShape.getGameObjectType() == 106) {
				collides = shouldPlayerAndGhostCollide(playerShape, otherShape);
			} else if (otherShape.getGameObjectType() != 100
					|| otherShape.getType() != 0) {
				collides = true;
			}
		}

		return collides;
	}

	private boolean shouldGhostCollide(Shape ghostShape, Shape otherShape) {
		if ((otherShape.getGameObjectType() != 100 || otherShape.getType() != 0 || ghostShape.getSubType() != 1)
				&& (otherShape.getGameObjectType() != 103 || ghostShape.getSubType() != 1)) {
			return otherShape.getGameObjectType() == 101
					&& ghostShape.getSubType() == 2 ? shouldPlayerAndGhostCollide(
					otherShape, ghostShape) : false;
		} else {
			return true;
		}
	}

	private boolean shouldGemCollide(Shape gemShape, Shape otherShape) {
		return otherShape.getGameObjectType() == 101
				|| otherShape.getGameObjectType() == 100;
	}

	private boolean shouldPlayerAndGhostCollide(Shape playerShape,
			Shape ghostShape) {
		return ghostShape.getGameObjectType() == 106
				&& ghostShape.getSubType() == 2
				&& ((Player) playerShape.getGameObject())
						.shouldHitGhost((Ghost) ghostShape.getGameObject());
	}

}
