/*
 * Circle shape with a radius and a centre offset from its owner, reporting CIRCLE as its form.
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Position;

public class Circle extends Shape {

	/**
	 * Stored unchecked, so zero or negative values are accepted as given.
	 */
	private double radius;
	/**
	 * Centre offset from the object's position, starting at (0,0). setLocalCenter stores the
	 * given instance.
	 */
	private Position localPosition;

	public Circle(double radius, ShapeType shapeType,
			GameObject gameObject) {
		super(shapeType,gameObject);
		this.radius = radius;
		// Starts centred exactly on the owner's position.
		localPosition = new Position(0d, 0d);
	}

	public int getShapeForm() {
		return ShapeForm.CIRCLE;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public Position getLocalPosition() {
		return localPosition;
	}

	public void setLocalCenter(Position localCenter) {
		this.localPosition = localCenter;
	}

}
