/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.BoundaryListener: own small replacement (JBox2D
 * 2.0 is not available).
 */
package org.jbox2d.dynamics;

public interface BoundaryListener {
    /** Called during World.step when a moving body's position leaves the world box. */
    void violation(Body body);
}
