/*
 * Defines a ghost: a heavy body built from a bouncing body circle and a sensor circle of the same
 * radius. Each circle is tagged with a subtype so the two can be told apart. In single-player
 * games it gets a GhostAILogic that steers it. The shapes can be rebuilt at a new radius, and a
 * deadly flag is kept for other code to read.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;

public class Ghost extends GameObject
{
	public static final int BODY_SHAPE = 1;
	public static final int SENSOR_SHAPE = 2;
	private Circle bodyCircle;
	private Circle sensorCircle;
	private boolean deadly = false;


	public Ghost(double radius, TrezrhuntGame game) {

		this.gameBoundariesChanged(radius);
		
		// AI is attached only when a game is given and its settings say single-player. Otherwise
		// the ghost is moved by other means.
		if (game != null && game.getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
			setAiLogic(new GhostAILogic(game));
		}
	}




	public boolean isDeadly() {
		return deadly;
	}

	public void setDeadly(boolean deadly) {
		this.deadly = deadly;
	}

	@Override
	public void addShape(Shape shape) {
		// Shapes are routed by subtype alone and cast to Circle, so any shape with subtype 1 or 2
		// must be a Circle.
		if (shape.getSubType() == BODY_SHAPE) {
			this.bodyCircle = (Circle) shape;
		} else if (shape.getSubType() == SENSOR_SHAPE) {
			this.sensorCircle = (Circle) shape;
		} 
		super.addShape(shape);

	}

	public final void gameBoundariesChanged(double radius) {
		// All existing shapes are removed first so the new circles replace the old ones and do not
		// pile up on each call.
		clearShapes();

		physics.mass = 500f;

		bodyCircle = new Circle(radius,new ShapeType(ShapeType.BODY),this);
		bodyCircle.physics.friction = 0;
		bodyCircle.physics.restitution = 1;
		bodyCircle.setSubType(BODY_SHAPE);
		super.addShape(bodyCircle);

		sensorCircle = new Circle(radius,new ShapeType(ShapeType.SENSOR),this);
		sensorCircle.physics.friction = 0;
		sensorCircle.physics.restitution = 1;
		sensorCircle.setSubType(SENSOR_SHAPE);
		super.addShape(sensorCircle);
	}


	@Override
	public int getType() {
		return ObjectTypes.GHOST;
	}



	public double getRadius() {
		return this.bodyCircle.getRadius();
	}


	public void setCustomQueueDelay(int delay) {
		this.customQueueDelay = delay;
	}
}
