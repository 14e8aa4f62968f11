/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.CircleShape: own small replacement (JBox2D
 * 2.0 is not available).
 */
package org.jbox2d.collision.shapes;

import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;
import org.jbox2d.dynamics.Body;

public class CircleShape extends Shape {
    private final float radius;
    private final Vec2 localPosition;

    CircleShape(CircleDef def, Body body) {
        super(def, body);
        radius = def.radius;
        localPosition = new Vec2(def.localPosition.x, def.localPosition.y);
    }

    public float getRadius() {
        return radius;
    }

    /** Writes the circle's world centre (placed by xf) into out. */
    public void getWorldCenter(XForm xf, Vec2 out) {
        xf.toWorld(localPosition, out);
    }

    @Override
    public boolean testPoint(XForm xf, Vec2 p) {
        Vec2 centre = new Vec2();
        getWorldCenter(xf, centre);
        float dx = p.x - centre.x;
        float dy = p.y - centre.y;
        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public void closestBoundaryPoint(XForm xf, Vec2 p, Vec2 out) {
        Vec2 centre = new Vec2();
        getWorldCenter(xf, centre);
        float dx = p.x - centre.x;
        float dy = p.y - centre.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            // p at the centre: every outline point is equally close
            out.set(centre.x + radius, centre.y);
        } else {
            out.set(centre.x + dx * radius / length, centre.y + dy * radius / length);
        }
    }
}
