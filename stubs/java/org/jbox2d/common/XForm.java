/*
 * Stand-in for JBox2D 2.0's org.jbox2d.common.XForm: own small replacement (JBox2D 2.0 is not
 * available). The engine reads only position; the angle and the two conversions are used by the
 * other stand-in classes.
 */
package org.jbox2d.common;

/**
 * A body's transform: position of its origin and rotation angle (radians).
 */
public class XForm {
    public final Vec2 position = new Vec2();
    public float angle;

    /** Writes position + R(angle) * local into out (out may be local). */
    public void toWorld(Vec2 local, Vec2 out) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float x = c * local.x - s * local.y + position.x;
        float y = s * local.x + c * local.y + position.y;
        out.set(x, y);
    }

    /** Writes R(angle)^T * (world - position) into out (out may be world). */
    public void toLocal(Vec2 world, Vec2 out) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float dx = world.x - position.x;
        float dy = world.y - position.y;
        out.set(c * dx + s * dy, -s * dx + c * dy);
    }
}
