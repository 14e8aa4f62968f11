/*
 * Stand-in for JBox2D 2.0's org.jbox2d.collision.Distance: own small replacement (JBox2D 2.0 is
 * not available). Handles the pairs the game has: a circle with a circle, a polygon or an edge
 * chain (in either order).
 */
package org.jbox2d.collision;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;

/**
 * Closest points and distance between two placed shapes.
 */
public class Distance {

    /**
     * Distance between shape1 (placed by xf1) and shape2 (placed by xf2). Fills x1 with the
     * closest point on shape1 and x2 with the closest point on shape2; when the shapes overlap
     * the distance is 0 and x1 and x2 are the same point, common to both.
     *
     * @throws UnsupportedOperationException when neither shape is a circle
     */
    public float distance(Vec2 x1, Vec2 x2, Shape shape1, XForm xf1, Shape shape2, XForm xf2) {
        if (!(shape1 instanceof CircleShape)) {
            if (!(shape2 instanceof CircleShape)) {
                throw new UnsupportedOperationException("Distance needs a circle: " + shape1 + ", " + shape2);
            }
            return distance(x2, x1, shape2, xf2, shape1, xf1);
        }
        CircleShape circle = (CircleShape) shape1;
        Vec2 centre = new Vec2();
        Vec2 closest = new Vec2();
        float centreDistance = centreToShape(circle, xf1, shape2, xf2, centre, closest);
        if (centreDistance < 0) {
            // the centre lies inside shape2
            x1.set(centre.x, centre.y);
            x2.set(centre.x, centre.y);
            return 0;
        }
        if (centreDistance <= circle.getRadius()) {
            x1.set(closest.x, closest.y);
            x2.set(closest.x, closest.y);
            return 0;
        }
        float scale = circle.getRadius() / centreDistance;
        x1.set(centre.x + (closest.x - centre.x) * scale, centre.y + (closest.y - centre.y) * scale);
        x2.set(closest.x, closest.y);
        return centreDistance - circle.getRadius();
    }

    /**
     * Signed distance from the circle's centre to the other shape: the distance to its outline,
     * negative when the centre lies inside the shape. Fills centre with the circle's world centre
     * and closest with the closest outline point of the other shape.
     */
    public static float centreToShape(CircleShape circle, XForm circleXForm, Shape other, XForm otherXForm,
            Vec2 centre, Vec2 closest) {
        circle.getWorldCenter(circleXForm, centre);
        other.closestBoundaryPoint(otherXForm, centre, closest);
        float dx = closest.x - centre.x;
        float dy = closest.y - centre.y;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        return other.testPoint(otherXForm, centre) ? -d : d;
    }
}
