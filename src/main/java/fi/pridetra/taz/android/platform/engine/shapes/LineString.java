/*
 * Polyline shape kept as a list of local points plus a loop flag. getPointsRelatedToLocation turns
 * the local points into world points by rotating each about the origin and then shifting it by a
 * location, writing the results into one reusable vector.
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.engine.Position;

import java.util.Enumeration;
import java.util.Vector;

/**
 * LineString shape
 * 
 */
public class LineString extends Shape {
    /**
     * Cache of transformed points returned by every getPointsRelatedToLocation call; each call
     * overwrites its contents, so callers that keep results must copy them.
     */
    private Vector<Position> relatedPoints = new Vector<Position>();
    /**
     * Local points, replaced wholesale by setPoints and stored as given.
     */
    private Vector<Position> points;
    private boolean isALoop;

    public LineString(ShapeType shapeType, GameObject gameObject) {
        super(shapeType, gameObject);
        points = new Vector<Position>();
    }

    public void addPoint(Position point) {
        points.addElement(point);
    }

    public Vector<Position> getPoints() {
        return points;
    }

    private Vector<Position> calculateRelatedPoints(Location location,
            double angle) {
        // Rebuild the cache only when the point count changed, such as after addPoint or
        // setPoints; otherwise the existing Position objects are reused.
        if (relatedPoints.size() != points.size()) {
            relatedPoints.removeAllElements();
            Enumeration<Position> pointsEnum = points.elements();
            while (pointsEnum.hasMoreElements()) {
                Position position = pointsEnum.nextElement();
                relatedPoints.addElement(new Position(position.getX(), position
                        .getY()));
            }
        }
        Enumeration<Position> pointsEnum = points.elements();
        Enumeration<Position> relatedPointsEnum = relatedPoints.elements();
        while (pointsEnum.hasMoreElements()) {
            Position point = pointsEnum.nextElement();
            Position related = relatedPointsEnum.nextElement();
            double newX = point.getX();
            double newY = point.getY();

            if (angle != 0) {
                // Standard 2D rotation by angle radians: point (1,0) with angle π/2 becomes (0,1).
                double newXWithAngle = Math.cos(angle) * newX - Math.sin(angle)
                        * newY;
                double newYWithAngle = Math.sin(angle) * newX + Math.cos(angle)
                        * newY;
                newX = newXWithAngle;
                newY = newYWithAngle;
            }

            // Shift after rotating, so with location (5,5) the rotated (0,1) ends at (5,6).
            newX = newX + location.getX();
            newY = newY + location.getY();

            related.setX(newX);
            related.setY(newY);
        }
        return relatedPoints;
    }

    /**
     * Calculates line points relative to the parameter location
     * 
     * @param location
     * @return
     */
    public Vector<Position> getPointsRelatedToLocation(Location location) {
        return calculateRelatedPoints(location, 0d);
    }

    /**
     * Calculates line points relative to the parameter location
     * 
     * @param location
     * @param angle angle in radians
     * @return
     */
    public Vector<Position> getPointsRelatedToLocation(Location location,
            double angle) {
        return calculateRelatedPoints(location, angle);
    }

    public void setPoints(Vector<Position> points) {
        this.points = points;
    }

    public int getShapeForm() {
        return ShapeForm.LINESTRING;
    }

    /**
     * Only stores the flag; nothing here joins the last point to the first.
     */
    public boolean isLoop() {
        return isALoop;
    }

    public void setIsLoop(boolean isLoop) {
        this.isALoop = isLoop;
    }

}
