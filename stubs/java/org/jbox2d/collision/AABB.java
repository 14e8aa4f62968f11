/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.AABB: own small replacement (JBox2D 2.0 is not
 * available). Used as the world box given to World.
 */
package org.jbox2d.collision;

import org.jbox2d.common.Vec2;

/**
 * Axis-aligned box from lowerBound to upperBound.
 */
public class AABB {
    public final Vec2 lowerBound;
    public final Vec2 upperBound;

    public AABB(Vec2 lower, Vec2 upper) {
        lowerBound = new Vec2(lower.x, lower.y);
        upperBound = new Vec2(upper.x, upper.y);
    }

    /** True when p lies in the box (edges included). */
    public boolean contains(Vec2 p) {
        return p.x >= lowerBound.x && p.x <= upperBound.x && p.y >= lowerBound.y && p.y <= upperBound.y;
    }
}
