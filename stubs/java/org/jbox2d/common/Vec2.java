/*
 * Stand-in for JBox2D 2.0's org.jbox2d.common.Vec2: own small replacement (JBox2D 2.0 is not
 * available), with only the members the engine uses.
 */
package org.jbox2d.common;

/**
 * A 2D vector of floats.
 */
public class Vec2 {
    public float x;
    public float y;

    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
