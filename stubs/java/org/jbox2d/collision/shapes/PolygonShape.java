/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.PolygonShape: own small replacement
 * (JBox2D 2.0 is not available).
 */
package org.jbox2d.collision.shapes;

import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;
import org.jbox2d.dynamics.Body;

/**
 * A solid polygon; its vertices may be given in either winding.
 */
public class PolygonShape extends Shape {
    private final Vec2[] vertices;

    PolygonShape(PolygonDef def, Body body) {
        super(def, body);
        if (def.vertices.size() < 3) {
            throw new IllegalArgumentException("A polygon needs at least 3 vertices");
        }
        vertices = new Vec2[def.vertices.size()];
        for (int i = 0; i < vertices.length; i++) {
            Vec2 v = def.vertices.get(i);
            vertices[i] = new Vec2(v.x, v.y);
        }
    }

    @Override
    public boolean testPoint(XForm xf, Vec2 p) {
        Vec2 local = new Vec2();
        xf.toLocal(p, local);
        // Crossing count of a ray towards +x: odd means inside, whatever the winding.
        boolean inside = false;
        for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
            Vec2 a = vertices[i];
            Vec2 b = vertices[j];
            if ((a.y > local.y) != (b.y > local.y)
                    && local.x < (b.x - a.x) * (local.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public void closestBoundaryPoint(XForm xf, Vec2 p, Vec2 out) {
        Vec2 local = new Vec2();
        xf.toLocal(p, local);
        closestOnChain(vertices, true, local, out);
        xf.toWorld(out, out);
    }
}
