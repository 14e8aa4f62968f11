/*
 * Polygon shape kept as local vertices; getPointsRelatedToLocation rotates each vertex about the
 * origin by an angle, shifts it by a location, and writes the results into one cached vector
 * reused on every call.
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.engine.Position;

import java.util.Enumeration;
import java.util.Vector;

public class Polygon extends Shape {
	private Vector<Position> points;
	/**
	 * Shared output vector: each call overwrites its Position objects, so a returned result
	 * changes on the next call.
	 */
	private Vector<Position> relatedPoints = new Vector<Position>();

	public Polygon(ShapeType shapeType, GameObject gameObject)
	{
		super (shapeType,gameObject);
		points = new Vector<Position>();
	}

	public Vector<Position> getPoints() {
		return points;
	}

	private Vector<Position> calculateRelatedPoints(Location location,double angle) {
		// Rebuild the cache only when the vertex count differs; otherwise existing Positions are
		// overwritten in place.
		if (relatedPoints.size() != points.size()){
			relatedPoints.removeAllElements();
			Enumeration<Position> pointsEnum = points.elements();
			while (pointsEnum.hasMoreElements()) {
				Position position = pointsEnum.nextElement();
				relatedPoints.addElement(new Position(position.getX(), position.getY()));				
			}
		}
		Enumeration<Position> pointsEnum = points.elements();
		Enumeration<Position> relatedPointsEnum = relatedPoints.elements();
		while (pointsEnum.hasMoreElements()) {
			Position point = pointsEnum.nextElement();
			Position related = relatedPointsEnum.nextElement();
			double newX = point.getX();
			double newY = point.getY();


			// Rotation by angle radians followed by translation: vertex (2,0) at angle π becomes
			// about (-2,0), and location (1,1) then moves it to about (-1,1).
			if (angle != 0) {
				double newXWithAngle = Math.cos(angle) * newX - Math.sin(angle)
				* newY;
				double newYWithAngle = Math.sin(angle) * newX + Math.cos(angle)
				* newY;
				newX = newXWithAngle;
				newY = newYWithAngle;
			}

			newX = newX + location.getX();
			newY = newY + location.getY();

			related.setX(newX);
			related.setY(newY);
		}
		return relatedPoints;
	}

	/**
	 * Calculates polygon points relative to the parameter location
	 * @param location
	 * @return
	 */
	public Vector<Position> getPointsRelatedToLocation(Location location) {		
		// An angle of 0 skips the trigonometry and only translates.
		return calculateRelatedPoints(location,0d);
	}



	/**
	 * Calculates polygon points relative to the parameter location
	 * @param location
	 * @param angle angle in radians
	 * @return
	 */
	public Vector<Position> getPointsRelatedToLocation(Location location,double angle) {		
		return calculateRelatedPoints(location,angle);
	}



	public void setPoints(Vector<Position> points) {
		this.points = points;
	}

	public void addPoint(Position point) {
		points.addElement(point);
	}

	public int getShapeForm() {
		return ShapeForm.POLYGON;
	}

}
