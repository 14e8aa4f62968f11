/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.Shape: own small replacement (JBox2D 2.0
 * is not available). Besides the members the engine calls (getUserData, getNext, getBody,
 * isSensor, testPoint) it has the few the other stand-in classes need.
 */
package org.jbox2d.collision.shapes;

import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;
import org.jbox2d.dynamics.Body;

/**
 * A shape attached to a body. Created by Body.createShape; after Body.destroyShape (or
 * World.destroyBody) it belongs to no body: getBody() and getNext() return null.
 */
public abstract class Shape {
    private Body body;
    private final Object userData;
    private final boolean sensor;
    private final float restitution;

    protected Shape(ShapeDef def, Body body) {
        this.body = body;
        this.userData = def.userData;
        this.sensor = def.isSensor;
        this.restitution = def.restitution;
    }

    /** Builds the shape a definition describes (used by Body.createShape). */
    public static Shape create(ShapeDef def, Body body) {
        if (def instanceof CircleDef) {
            return new CircleShape((CircleDef) def, body);
        } else if (def instanceof PolygonDef) {
            return new PolygonShape((PolygonDef) def, body);
        } else if (def instanceof EdgeChainDef) {
            return new EdgeChainShape((EdgeChainDef) def, body);
        }
        throw new IllegalArgumentException("Unsupported shape definition " + def);
    }

    public Object getUserData() {
        return userData;
    }

    /** The next shape of the same body, or null. */
    public Shape getNext() {
        return body == null ? null : body.getShapeAfter(this);
    }

    public Body getBody() {
        return body;
    }

    public boolean isSensor() {
        return sensor;
    }

    public float getRestitution() {
        return restitution;
    }

    /** Called by Body when the shape is destroyed. */
    public void detachFromBody() {
        body = null;
    }

    /**
     * True when the world point p lies inside the shape placed by xf. Edge chains contain no
     * points.
     */
    public abstract boolean testPoint(XForm xf, Vec2 p);

    /** Writes into out the point of the shape's outline (placed by xf) closest to the world point p. */
    public abstract void closestBoundaryPoint(XForm xf, Vec2 p, Vec2 out);

    /**
     * Closest point to p on the segment a-b, written into out; all in the same coordinates.
     */
    static void closestOnSegment(Vec2 a, Vec2 b, Vec2 p, Vec2 out) {
        float ex = b.x - a.x;
        float ey = b.y - a.y;
        float lengthSquared = ex * ex + ey * ey;
        float t = 0;
        if (lengthSquared > 0) {
            t = ((p.x - a.x) * ex + (p.y - a.y) * ey) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        out.set(a.x + t * ex, a.y + t * ey);
    }

    /**
     * Closest point to the local point p on the segments through vertices (closing back to the
     * first when closed), written into out.
     */
    static void closestOnChain(Vec2[] vertices, boolean closed, Vec2 p, Vec2 out) {
        Vec2 candidate = new Vec2();
        float best = Float.MAX_VALUE;
        int count = closed ? vertices.length : vertices.length - 1;
        for (int i = 0; i < count; i++) {
            closestOnSegment(vertices[i], vertices[(i + 1) % vertices.length], p, candidate);
            float dx = candidate.x - p.x;
            float dy = candidate.y - p.y;
            float d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                out.set(candidate.x, candidate.y);
            }
        }
    }
}
