/*
 * Plane geometry helpers built on the math library and JBox2D vectors: point distances and a
 * point's angle around the origin. The Vec2 and two-argument overloads fill in coordinates or the
 * origin distance, then delegate to the float versions, so all angle calls end in the three-float
 * calculateAngle.
 */
package fi.pridetra.taz.android.platform.engine.util;

import javolution.lang.MathLib;

import org.jbox2d.common.Vec2;

public final class MathUtil
{
	private MathUtil()
	{
	
	}

	/**
	 * @return distance to origo
	 */
	public static float getDistanceToOrigo(Vec2 sourcePoint)
	{
		return getDistanceToOrigo(sourcePoint.x, sourcePoint.y);
	}
	
	/**
	 * @return distance to origo
	 */
	public static float getDistanceToOrigo(float pointX, float pointY)
	{
		final float origoX = 0;
		final float origoY = 0;
		// Both origin terms are zero, so this is sqrt(x² + y²); for (3, 4) it gives 5.
		return (float) MathLib.sqrt((pointX - origoX) * (pointX - origoX) + (pointY - origoY)
		        * (pointY - origoY));
	}
	
	/**
	 * @return distance between two points
	 */
	public static double getDistance(float sourcePointX, float sourcePointY, float targetPointX,
	        float targetPointY)
	{
		// The result is cast to float before widening back to double, so it carries only float
		// precision.
		return (float) MathLib.sqrt((sourcePointX - targetPointX)
		        * (sourcePointX - targetPointX) + (sourcePointY - targetPointY)
		        * (sourcePointY - targetPointY));
	}

	/**
	 * Calculates angle
	 * 
	 * @return angle in degrees
	 */
	public static double calculateAngle(Vec2 sourcePoint)
	{
		return calculateAngle(sourcePoint.x, sourcePoint.y);
	}
	
	public static double calculateAngle(float pointX, float pointY)
	{
		float distance = getDistanceToOrigo(pointX, pointY);
		return calculateAngle(pointX, pointY, distance);
	}
	
	/**
	 * distance must be the point's own distance from the origin, or the angle comes out wrong.
	 */
	public static double calculateAngle(Vec2 sourcePoint, float distance)
	{
		return calculateAngle(sourcePoint.x, sourcePoint.y, distance);
	}
	
	public static double calculateAngle(float pointX, float pointY, float distance)
	{
		// Uses the half-angle form of atan2, giving degrees clockwise from the +y axis in the
		// range 0 to 360: (1, 0) with distance 1 gives 2·atan2(1, 1) = 90, and (0, -1) with
		// distance 1 gives 2·atan2(2, 0) = 180.
		return 2 * MathLib.atan2(distance - pointY, pointX) * 180 / Math.PI;
	}
}
