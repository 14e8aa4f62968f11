/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.CircleDef: own small replacement (JBox2D
 * 2.0 is not available).
 */
package org.jbox2d.collision.shapes;

import org.jbox2d.common.Vec2;

/**
 * A circle of the given radius, centred at localPosition in body coordinates.
 */
public class CircleDef extends ShapeDef {
    public float radius = 1.0f;
    public final Vec2 localPosition = new Vec2();
}
