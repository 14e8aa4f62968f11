/*
 * Callbacks raised by CollisionDetector as it replays queued contacts: begin, persist and end for
 * shape pairs, plus a container gaining or losing an object whose centre crossed its boundary.
 */
package fi.pridetra.taz.android.platform.engine;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;

public interface CollisionListener {
	
	public void collisionBegins(Shape element1, Shape element2);
	public void collisionEnds(Shape element1, Shape element2);
	public void collisionPersists(Shape element1, Shape element2);
	public void objectContained(Shape containerElement, Shape containedElement);
	public void objectUncontained(Shape containerElement, Shape containedElement);
}
