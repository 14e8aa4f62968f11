/*
 * Decides for a pair of engine shapes whether they should collide.
 */
package fi.pridetra.taz.android.platform.engine;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;

public interface CollisionFilter {
	
	public boolean shouldCollide(Shape element1, Shape element2);
}
