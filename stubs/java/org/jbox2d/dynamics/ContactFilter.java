/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.ContactFilter: own small replacement (JBox2D 2.0
 * is not available).
 */
package org.jbox2d.dynamics;

import org.jbox2d.collision.shapes.Shape;

public interface ContactFilter {
    /**
     * Asked when two shapes start to overlap; false means no contact (and no callbacks or
     * collision response) until they have parted.
     */
    boolean shouldCollide(Shape shape1, Shape shape2);

    /** Part of the JBox2D interface; this stand-in has no ray casts and never calls it. */
    boolean rayCollide(Object userData, Shape shape);
}
