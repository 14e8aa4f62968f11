/*
 * Turns an engine game object's shapes into JBox2D shape definitions. One def is built per shape,
 * in list order: circles, line strings and polygons each get a matching JBox2D def. Physics values
 * are copied over when present, and the sensor flag is set. The source shape is kept as the def's
 * user data, so collision code can map back from a JBox2D shape to the engine shape.
 */
package fi.pridetra.taz.android.platform.engine.util;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Position;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.LineString;
import fi.pridetra.taz.android.platform.engine.shapes.Polygon;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;

import java.util.ArrayList;

import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.EdgeChainDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;

public final class ShapeUtil
{
	private ShapeUtil()
	{
	
	}

	/**
	 * If getShapes() is null the list comes back empty. Every shape whose type is not BODY becomes
	 * a sensor, which detects contact but gives no collision response.
	 */
	public static ArrayList<ShapeDef> createShapeDefs(GameObject element)
	{
		ArrayList<ShapeDef> shapeDefs = new ArrayList<ShapeDef>();
		
		// add active shapes
		if (element.getShapes() != null)
		{
			for (int i = 0; i < element.getShapes().size(); i++)
			{
				Shape shape = element.getShapes().elementAt(i);
				shapeDefs.add(createShapeDef(shape, shape.getType() != ShapeType.BODY));
			}
		}
		return shapeDefs;
	}

	public static ShapeDef createShapeDef(Shape shape, boolean isSensor)
	{
		ShapeDef shapeDef;
		
		// The first matching instanceof check wins. Any other Shape subclass throws an Error
		// rather than returning a def.
		if (shape instanceof Circle)
			shapeDef = createCircleDef((Circle) shape);
		else if (shape instanceof LineString)
			shapeDef = createLineStringDef((LineString) shape);
		else if (shape instanceof Polygon)
			shapeDef = createPolygonDef((Polygon) shape);
		else 
			throw new Error("Invalid shape " + shape.getClass().getName());
		
		// With no physics set, friction, density and restitution keep JBox2D's default def values.
		if (shape.physics != null)
		{
			shapeDef.friction = shape.physics.friction;
			shapeDef.density = shape.physics.density;
			shapeDef.restitution = shape.physics.restitution;
		}		
		shapeDef.isSensor = isSensor;

		// store shape object to shape def user data
		shapeDef.userData = shape;
		
		return shapeDef;
	}
	
	/*
	 * Creates a JBox2D polygon object from a engine polygon object  
	 */
	private static PolygonDef createPolygonDef(Polygon polygon)
	{
		PolygonDef polygonDef = new PolygonDef();

		// Vertices are added in the engine polygon's order, with coordinates narrowed from double
		// to float.
		for (int i = 0; i < polygon.getPoints().size(); i++)
		{
			Position point = polygon.getPoints().elementAt(i);
			Vec2 v = new Vec2();
			v.x = (float)point.getX();
			v.y = (float)point.getY();
			polygonDef.vertices.addElement(v);
		}
		
		return polygonDef;
	}
	
	/*
	 * Creates a JBox2D EdgeChain object from a engine LineString object  
	 */
	private static EdgeChainDef createLineStringDef(LineString lineString)
	{
		EdgeChainDef edgeChainDef = new EdgeChainDef();

		for (int i = 0; i < lineString.getPoints().size(); i++)
		{
			Position point = lineString.getPoints().elementAt(i);
			Vec2 v = new Vec2();
			v.x = (float)point.getX();
			v.y = (float)point.getY();
			edgeChainDef.addVertex(v);
		}

		// A loop makes the chain close from its last vertex back to its first.
		edgeChainDef.setIsLoop(lineString.isLoop());
		
		return edgeChainDef;
	}
	
	/*
	 * Creates a JBox2D circle object from a engine circle object  
	 */
	private static CircleDef createCircleDef(Circle circle)
	{
		CircleDef cDef = new CircleDef();

		cDef.radius = (float)circle.getRadius();
		// Writes into the def's existing localPosition vector in place, so the circle's centre is
		// offset from the body origin.
		relativePointToVec2(circle.getLocalPosition(), cDef.localPosition);
		
		return cDef;
	}

	private static void relativePointToVec2(Position point, Vec2 vec2)
	{
		vec2.set((float)point.getX(), (float)point.getY());
	}
}
