/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.shapes.EdgeChainDef: own small replacement
 * (JBox2D 2.0 is not available).
 */
package org.jbox2d.collision.shapes;

import java.util.ArrayList;

import org.jbox2d.common.Vec2;

/**
 * A chain of line segments through the vertices (body coordinates); a loop also joins the last
 * vertex to the first.
 */
public class EdgeChainDef extends ShapeDef {
    final ArrayList<Vec2> vertices = new ArrayList<Vec2>();
    boolean isLoop;

    public void addVertex(Vec2 vertex) {
        vertices.add(new Vec2(vertex.x, vertex.y));
    }

    public void setIsLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
}
