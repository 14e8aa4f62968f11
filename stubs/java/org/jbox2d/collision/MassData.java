/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.MassData: own small replacement (JBox2D 2.0 is
 * not available).
 */
package org.jbox2d.collision;

/**
 * Mass and rotational inertia of a body. Mass 0 makes the body static.
 */
public class MassData {
    public float mass;
    public float I;
}
