/*
 * Defines a collectable gem: a physics body with a bouncing circle and a sensor circle of the same
 * radius, plus a subtype (diamond, ruby or emerald) and a collected flag. The subtype is chosen at
 * random by a weighted draw from a shared random generator.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;

public class Gem extends GameObject
{
	public static final int DIAMOND = 0;
	public static final int RUBY = 1;
	public static final int EMERALD = 2;

	private boolean collected;
	private int gemSubType;

	Circle circle;
	Circle sensorCircle;



	public Gem() {
	}

	public Gem(double radius, int type) {

		this.gemSubType = type;
		// Only subtypes 0 to 2 (DIAMOND to EMERALD) are accepted. Any other value stops
		// construction with an exception.
		if (type < DIAMOND || type > EMERALD) {
			throw new RuntimeException("Invalid gem type "+type);
		}

		physics.mass = 1;
		physics.allowSleep = false;
		physics.fixedRotation = false;
		physics.rotationalInertia=0;

		circle = new Circle(radius,new ShapeType(ShapeType.BODY),this);
		circle.physics.friction = 0;
		circle.physics.restitution = 1;
		super.addShape(circle);

		// The sensor copies the body circle's radius, so both circles cover exactly the same area.
		sensorCircle = new Circle(circle.getRadius(),new ShapeType(ShapeType.SENSOR),this);
		super.addShape(sensorCircle);

	}

	public int getGemSubType() {
		return gemSubType;
	}


	@Override
	public void addShape(Shape shape) {
		super.addShape(shape);
		// The shape is handed to the base class first, then kept in a field only if it is a Circle
		// of body or sensor type.
		if (shape.getType() == ShapeType.BODY && shape instanceof Circle) {
			this.circle = (Circle) shape;
		} else if (shape.getType() == ShapeType.SENSOR && shape instanceof Circle) {
			this.sensorCircle = (Circle) shape;
		}

	}

	public static int getRandomGemType(MersenneTwisterFast randomGen) {
		// Randomize gem between DIAMOND,RUBY,EMERALD with probability 
		// 15%,35%,50%
		int randomNumber = randomGen.nextInt(100);
		// nextInt(100) gives 0 to 99. Values 0 to 14 are DIAMOND (15), 15 to 49 are RUBY (35) and
		// 50 to 99 are EMERALD (50). For example, 42 gives RUBY.
		return randomNumber < 15 ? Gem.DIAMOND : (randomNumber < 50 ? Gem.RUBY : Gem.EMERALD);
	}


	@Override
	public int getType() {
		return ObjectTypes.GEM;
	}

	public boolean isCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}

	/**
	 * The radius is read from the body circle, which must already be set.
	 */
	public double getRadius() {
		return this.circle.getRadius();
	}

	public void setType(int type) {
		this.gemSubType = type;
	}

	public void setCustomQueueDelay(int delay) {
		customQueueDelay = delay;
	}

}
