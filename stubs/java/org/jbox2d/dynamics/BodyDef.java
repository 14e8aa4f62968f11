/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.BodyDef: own small replacement (JBox2D 2.0 is not
 * available), with the fields the engine sets.
 */
package org.jbox2d.dynamics;

import org.jbox2d.collision.MassData;
import org.jbox2d.common.Vec2;

/**
 * Settings of a new body. isBullet, allowSleep and fixedRotation are accepted but change nothing
 * in the stand-in (no sleeping, no continuous collision, no collision torque).
 */
public class BodyDef {
    public final Vec2 position = new Vec2();
    public Object userData;
    public float angle;
    public boolean isBullet;
    public boolean allowSleep = true;
    public float angularDamping;
    public boolean fixedRotation;
    public float linearDamping;
    public final MassData massData = new MassData();
}
