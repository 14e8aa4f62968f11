/*
 * Defines a mine placed by a player. It has two container circles: a core circle of the given
 * radius and a warning circle 2.5 times wider, told apart by subtype. It records activation, when
 * it was added and how long until it should stop, and it tells its setter when it is collected.
 * GhostAILogic stops a ghost found inside the core circle of an activated mine.
 * getObjectsContainedByMineShape reports the ghosts and players inside that core circle.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.shapes.Circle;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Mine extends GameObject
{
	public static final int MINE_SHAPE = 1;
	public static final int WARNING_SHAPE = 2;
	

	/**
	 * The setter id starts at -1 and is set apart from the setter reference, so the two can
	 * differ.
	 */
	private int setterId=-1;
	
	private Player setter;
	
	private Circle mineCircle;
	private Circle mineWarningCircle;
	private boolean activated;
	private long addTimeStamp;
	private long stopDelay;

	private boolean collected;

	public Mine() {
	}

	protected Mine(Player setter, double radius) {
		this.setter = setter;
		physics.mass = 1;
		mineCircle = new Circle(radius,new ShapeType(ShapeType.CONTAINER),this);
		mineCircle.setSubType(Mine.MINE_SHAPE);
		super.addShape(mineCircle);
		
		// The warning radius is 2.5 times the core radius, so a core of 10 gives a warning circle
		// of 25.
		mineWarningCircle = new Circle(mineCircle.getRadius()*2.5,new ShapeType(ShapeType.CONTAINER),this);
		mineWarningCircle.setSubType(Mine.WARNING_SHAPE);
		super.addShape(mineWarningCircle);
		
		customQueueDelay = 0;
		activated = false;

	}
	
	
	@Override
	public void addShape(Shape shape) {
		// Shapes are routed by subtype and class so the core and warning circles are kept in their
		// own fields.
		if (shape.getSubType() == Mine.MINE_SHAPE && shape instanceof Circle) {
			this.mineCircle = (Circle) shape;
		} else if (shape.getSubType() == Mine.WARNING_SHAPE && shape instanceof Circle) {
			this.mineWarningCircle = (Circle) shape;
		}
		super.addShape(shape);
	}

	public Mine(double radius) {
		this(null, radius);
	}

	public int getSetterId() {
		return this.setterId;
	}
	
	@Override
	public int getType() {
		return ObjectTypes.MINE;
	}


	public boolean isCollected() {
		return collected;
	}

	public void setCollected() {
		this.collected = true;
		// Collection is passed on to the setting player through mineCollected.
		this.setter.mineCollected(this);
	}
	
	public double getRadius() {
		return this.mineCircle.getRadius();
	}

	public Player getSetter() {
		return setter;
	}

	public void setSetter(Player setter) {
		this.setter = setter;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}
	
	public List<GameObject> getObjectsContainedByMineShape() {
		List<GameObject> objects = new ArrayList<GameObject>();
		// Only direct children of the core circle are scanned. A game object is added once for
		// each of its child shapes, so the list may repeat an object.
		Iterator<Shape> childIter = mineCircle.getChildren().iterator();
		while (childIter.hasNext()) {
			Shape childShape = childIter.next();
			if (childShape.getGameObjectType() ==  
				ObjectTypes.GHOST || childShape.getGameObjectType() ==  
					ObjectTypes.PLAYER) {
					objects.add(childShape.getGameObject());
			}
		}
		return objects;
	}

	public void setStopDelay(long delay) {
		stopDelay = delay;
	}
	
	public long getStopDelay() {
		return stopDelay;
	}

	public long getAddTimeStamp() {
		return addTimeStamp;
	}

	public void setAddTimeStamp(long addTimeStamp) {
		this.addTimeStamp = addTimeStamp;
	}
	
	public boolean shouldStop() {
		// The comparison is strictly greater than. With addTimeStamp 1000 and stopDelay 5000, this
		// becomes true once the clock passes 6000.
		return System.currentTimeMillis() - this.addTimeStamp > this.stopDelay;
	}

	public void setSetterId(int setterId)
	{
		this.setterId = setterId;
	}

}
