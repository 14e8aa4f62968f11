/*
 * Lets the engine collide shapes only when one is the game area and the other is not a player;
 * players collide with nothing, and two non-area shapes never collide.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.engine.CollisionFilter;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;

public class MultiPlayerCollisionFilter implements CollisionFilter {

	@Override
	public boolean shouldCollide(Shape s1, Shape s2) {
		boolean collide;
		
		if (s1.getGameObjectType() == ObjectTypes.GAME_AREA) {
			collide = shouldGameAreaCollide(s2);
		}
		else if (s2.getGameObjectType() == ObjectTypes.GAME_AREA) {
			collide = shouldGameAreaCollide(s1);
		}
		else {
			collide = false;
		}
					
		return collide;
	}
	
	private boolean shouldGameAreaCollide(Shape s) {
		boolean collide;
		
		// Every type other than PLAYER, a second game area included, falls to the default and
		// collides.
		switch (s.getGameObjectType()) {
		case ObjectTypes.PLAYER:
			collide = false;
			break;
		default:
			collide = true;
			break;
		}
		
		return collide;
	}
}
