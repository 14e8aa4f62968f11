/*
 * Stand-in for the edge shapes JBox2D 2.0 builds from an EdgeChainDef: own small replacement
 * (JBox2D 2.0 is not available). Here a whole chain is one shape.
 */
package org.jbox2d.collision.shapes;

import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;
import org.jbox2d.dynamics.Body;

/**
 * Line segments only: a circle touches the chain when it reaches one of the segments; the area a
 * loop encloses is not part of the shape.
 */
public class EdgeChainShape extends Shape {
    private final Vec2[] vertices;
    private final boolean loop;

    EdgeChainShape(EdgeChainDef def, Body body) {
        super(def, body);
        if (def.vertices.size() < 2) {
            throw new IllegalArgumentException("An edge chain needs at least 2 vertices");
        }
        vertices = def.vertices.toArray(new Vec2[0]);
        loop = def.isLoop;
    }

    @Override
    public boolean testPoint(XForm xf, Vec2 p) {
        return false;
    }

    @Override
    public void closestBoundaryPoint(XForm xf, Vec2 p, Vec2 out) {
        Vec2 local = new Vec2();
        xf.toLocal(p, local);
        closestOnChain(vertices, loop, local, out);
        xf.toWorld(out, out);
    }
}
