package fi.pridetra.taz.android.platform.engine.util;

import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.engine.Position;

import java.util.Vector;

/**
 * Points are in local x/y units. Distances use X as latitude and Y as longitude, in degrees, and
 * only for absolute locations.
 */
public final class LocationUtil
{
	// The radius in meters to use to calculate distance between two latitude and longitude points
    private static final double R = 6371009;
	
	/**
	 * Translates all points to a location and rotates those angles around a provided location. Angle is expressed in radians.
	 * 
	 * @throws NullPointerException if either points or location are null
	 */
	public static Vector<Position> getPointsRelatedToLocation(Vector<?> points, Location location)
	{
		// An angle of 0 skips the trigonometry, so each point is copied and translated only.
		return getPointsRelatedToLocation(points, location, 0);
	}
	
	/**
	 * Translates all points to a location and rotates those angles around a provided location. Angle is expressed in radians.
	 * 
	 * @throws NullPointerException if either points or location are null
	 */
	public static Vector<Position> getPointsRelatedToLocation(Vector<?> original, Location location, double angle)
	{
		// Returns new Position objects and leaves the input vector unchanged. Every element must
		// be a Position or the cast throws ClassCastException.
		Vector<Position> newPositions = new Vector<Position>(original.size());

		for (int i = 0; i < original.size(); i++)
		{
			Position point = (Position) original.elementAt(i);
			double newX = point.getX();
			double newY = point.getY();
			// rotate the position if an angle is used
			if (angle != 0.0)
			{
				// Rotation runs before translation, so points turn around the location rather than
				// around the world origin. With the standard axes, rotating (1,0) by PI/2 gives
				// (0,1).
				double tempX = (newX * Math.cos(angle)) - (newY * Math.sin(angle));
				double tempY = (newX * Math.sin(angle)) + (newY * Math.cos(angle));
				newX = tempX;
				newY = tempY;
			}
			// translate the position to the location
			newX = newX + location.getX();
			newY = newY + location.getY();
			newPositions.addElement(new Position(newX, newY));
		}
		
		return newPositions;
	}
	
	/**
	 * Rotates all provided points by an angle expressed in radians
	 * 
	 * @throws NullPointerException if points vector is null
	 */
	public static Vector<Position> getRotatedPoints(Vector<?> points, double angle)
	{
		// Same cast rule as above: any non-Position element throws ClassCastException.
		Vector<Position> newPositions = new Vector<Position>();

		for (int i = 0; i < points.size(); i++)
		{
			Position position = (Position) points.elementAt(i);
			newPositions.addElement(getRotatedPoint(position, angle));
		}
		
		return newPositions;
	}
	
	/**
	 * Rotates the point by angle
	 * 
	 * @return new position
	 */
	public static Position getRotatedPoint(Position position, double angle)
	{
		double newX = position.getX();
		double newY = position.getY();
		// rotate the position if an angle is used
		if (angle != 0.0)
		{
			double tempX = (newX * Math.cos(angle)) - (newY * Math.sin(angle));
			double tempY = (newX * Math.sin(angle)) + (newY * Math.cos(angle));
			newX = tempX;
			newY = tempY;
		}
		
		return new Position(newX, newY);
	}
	
	/**
	 * Calculates distance between two locations (In meters)
	 * 
	 * @return Distance between two locations in meters
	 * 
	 * @throws RuntimeException if either of the locations is relative location
	 */
	public static double getDistance(Location from, Location to)
	{
		// Relative locations hold local offsets, not degrees, so the haversine result would be
		// meaningless for them.
		if (!from.isAbsolute() || !to.isAbsolute())
			throw new RuntimeException("GeometryUtil.getDistance only works with absolute locations");
		
		// Degrees are converted to radians because Math.sin and Math.cos expect radians.
		double fromLatitude = from.getX()*Math.PI/180;
		double fromLongitude = from.getY()*Math.PI/180;

		double toLatitude = to.getX()*Math.PI/180;
		double toLongitude = to.getY()*Math.PI/180;

        // uses the 'haversine' formula to calculate the great-circle distance between two points - that is, 
        // (as-the-crow flies) distance measured along the surface of the earth (ignoring hills!).
	    double dLat = toLatitude - fromLatitude;
	    double dLon = toLongitude - fromLongitude;
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +

	    Math.cos(fromLatitude) * Math.cos(toLatitude) *

	            Math.sin(dLon/2) * Math.sin(dLon/2);

	        // atan2 keeps c in [0, PI] even when rounding pushes a slightly past 1. For two points
	        // 1 degree of latitude apart on the same longitude, c is PI/180 and d is about 111195
	        // m.
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	        double d = R * c;
        
        return d;
	}
}
