/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.PolygonDef: own small replacement (JBox2D
 * 2.0 is not available).
 */
package org.jbox2d.collision.shapes;

import java.util.Vector;

import org.jbox2d.common.Vec2;

/**
 * A convex polygon given by its vertices in body coordinates, in either winding.
 */
public class PolygonDef extends ShapeDef {
    public final Vector<Vec2> vertices = new Vector<Vec2>();
}
