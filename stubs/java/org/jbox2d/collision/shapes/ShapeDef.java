/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.ShapeDef: own small replacement (JBox2D
 * 2.0 is not available), with only the fields the engine sets.
 */
package org.jbox2d.collision.shapes;

/**
 * Common settings of a shape definition. Friction and density are kept but not used by the
 * stand-in (no friction; body mass comes from BodyDef.massData).
 */
public abstract class ShapeDef {
    public Object userData;
    public float friction = 0.2f;
    public float restitution;
    public float density;
    public boolean isSensor;
}
