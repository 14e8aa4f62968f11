/*
 * Decides for each pair of shapes whether the physics engine lets them collide, based on their
 * game object types. shouldCollide checks roles in a fixed order: player, then ghost, then gem.
 * Each role is tested in both argument orders, and the pair goes to that role's helper with the
 * matching shape first. Pairs matching none of those roles collide unless both are mines, and
 * treasure pairs never collide. Player–ghost contact needs the ghost's sensor shape and
 * Player.shouldHitGhost to agree.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Player;

// Game object types: 101 player, 102 treasure, 103 mine, 104 gem, 106 ghost
public class CollisionFilter implements
		fi.pridetra.taz.android.platform.engine.CollisionFilter {

	public boolean shouldCollide(Shape shape1, Shape shape2) {
		boolean collides = false;
		// Treasure pairs are rejected before any role dispatch.
		if (shape1.getGameObjectType() == ObjectTypes.TREASURE
				&& shape2.getGameObjectType() == ObjectTypes.TREASURE) {
			return false;
		} else {
			// Order matters: a player–ghost pair is decided by shouldPlayerCollide, never by
			// shouldGhostCollide.
			if (shape1.getGameObjectType() == ObjectTypes.PLAYER) {
				collides = shouldPlayerCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == ObjectTypes.PLAYER) {
				collides = shouldPlayerCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() == ObjectTypes.GHOST) {
				collides = shouldGhostCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == ObjectTypes.GHOST) {
				collides = shouldGhostCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() == ObjectTypes.GEM) {
				collides = shouldGemCollide(shape1, shape2);
			} else if (shape2.getGameObjectType() == ObjectTypes.GEM) {
				collides = shouldGemCollide(shape2, shape1);
			} else if (shape1.getGameObjectType() != ObjectTypes.MINE
					|| shape2.getGameObjectType() != ObjectTypes.MINE) {
				collides = true;
			}
		}

		return collides;
	}

	private boolean shouldPlayerCollide(Shape playerShape, Shape otherShape) {
		boolean collides = false;
		// Two players never collide.
		if (otherShape.getGameObjectType() != ObjectTypes.PLAYER) {
			if (otherShape.getGameObjectType() == ObjectTypes.GHOST) {
				collides = shouldPlayerAndGhostCollide(playerShape, otherShape);
			} else if (otherShape.getGameObjectType() != ObjectTypes.GAME_AREA
					|| otherShape.getType() != ShapeType.BODY) {
				collides = true;
			}
		}

		return collides;
	}

	private boolean shouldGhostCollide(Shape ghostShape, Shape otherShape) {
		// A ghost's body shape collides with the game area's body and with any mine shape;
		// otherwise only its sensor shape can touch a player, subject to shouldHitGhost, and
		// everything else is ignored.
		if ((otherShape.getGameObjectType() != ObjectTypes.GAME_AREA || otherShape.getType() != ShapeType.BODY || ghostShape.getSubType() != Ghost.BODY_SHAPE)
				&& (otherShape.getGameObjectType() != ObjectTypes.MINE || ghostShape.getSubType() != Ghost.BODY_SHAPE)) {
			return otherShape.getGameObjectType() == ObjectTypes.PLAYER
					&& ghostShape.getSubType() == Ghost.SENSOR_SHAPE ? shouldPlayerAndGhostCollide(
					otherShape, ghostShape) : false;
		} else {
			return true;
		}
	}

	/**
	 * Gems collide only with players and the game area.
	 */
	private boolean shouldGemCollide(Shape gemShape, Shape otherShape) {
		return otherShape.getGameObjectType() == ObjectTypes.PLAYER
				|| otherShape.getGameObjectType() == ObjectTypes.GAME_AREA;
	}

	/**
	 * Casts the game objects to Player and Ghost, so shapes with these type ids must carry objects
	 * of those classes.
	 */
	private boolean shouldPlayerAndGhostCollide(Shape playerShape,
			Shape ghostShape) {
		return ghostShape.getGameObjectType() == ObjectTypes.GHOST
				&& ghostShape.getSubType() == Ghost.SENSOR_SHAPE
				&& ((Player) playerShape.getGameObject())
						.shouldHitGhost((Ghost) ghostShape.getGameObject());
	}

}
