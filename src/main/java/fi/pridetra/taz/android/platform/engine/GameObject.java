/*
 * Base class for game entities: holds an id, a location, a set of shapes, physics settings,
 * optional AI logic and a running total of distance travelled. Containment queries walk the parent
 * and child links of the shapes to tell which other objects this one sits inside or holds.
 * Distance bookkeeping works in rounds: addToDistance grows the sum, storePreviousDistanceSum
 * marks the start of a round, and getDistanceSumDiff gives the growth since then. The engine and
 * the AI logic are linked both ways, so either setGameEngine or setAiLogic may be called first.
 */
package fi.pridetra.taz.android.platform.engine;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;

import j2me.util.HashMap;

import java.util.Vector;

import javolution.lang.MathLib;

/**
 * abstract base class that all game objects should extend
 */
public abstract class GameObject {

    /**
     * Upper bound in addToDistance: a single step longer than this is dropped rather than added,
     * so a jump does not count as travel.
     */
    private static final double MAX_DISTANCE_BETWEEN_UPDATES = 10;
    private GameEngine gameEngine;
    private Integer id;
    /**
     * Holds the location replaced by the first setLocation call and is not overwritten by later
     * calls; after that only setPreviousLocation changes it.
     */
    private Location previousLocation = null;
    protected Location location;
    private boolean insideGameArea;
    private final Vector<Shape> shapes;
    private boolean distanceSumCalculated;
    private double distanceSum;
    private double previousDistanceSum;
    private AILogic aiLogic;
    /**
     * Set and read by callers outside this class; nothing here interprets the value.
     */
    private long objectQueuedTimestamp;
    public GameObjectPhysics physics;
    /**
     * Starts at -1 and is read through getCustomQueueDelay; subclasses may assign it.
     */
    protected long customQueueDelay;
    /**
     * True after any change to the distance sum and cleared by getDistanceSum, so
     * hasDistanceSumUpdated reports whether a change is still unread.
     */
    private boolean distanceUpdated;

    public GameObject() {
        aiLogic = null;
        gameEngine = null;
        shapes = new Vector<Shape>();
        distanceSumCalculated = false;
        distanceSum = 0;
        previousDistanceSum = 0;
        // Start at the origin so getLocation never returns null before the first setLocation.
        location = new Location(0.0d, 0.0d);
        customQueueDelay = -1;
        // Default physics has mass 0, so isStatic returns true until a mass is set.
        physics = new GameObjectPhysics();
        // Starts true so the first hasDistanceSumUpdated check reports a change.
        distanceUpdated = true;
    }

    void setGameEngine(GameEngine gameEngine) {
        this.gameEngine = gameEngine;
        // Forward the engine to any attached AI logic; setAiLogic handles the reverse order.
        if (isAIObject()) {
            aiLogic.setGameEngine(gameEngine);
        }
    }

    /**
     * Removes all shapes from this gameobject
     * 
     */
    protected void clearShapes() {
        shapes.removeAllElements();
    }

    public long getCustomQueueDelay() {
        return customQueueDelay;
    }

    public void setObjectQueuedTimestamp(long objectQueuedTimestamp) {
        this.objectQueuedTimestamp = objectQueuedTimestamp;
    }

    public long getObjectQueuedTimestamp() {
        return objectQueuedTimestamp;
    }

    public String toString() {
        return "Game object [" + getId() + "] "
                + this.getClass().getName();
    }

    /**
     * returns shapes defining this gameobject Note: Shape can consist of other
     * shapes
     * 
     * @return
     */
    public Vector<Shape> getShapes() {
        return shapes;
    }

    /**
     * adds a new shape to gameobject
     * 
     * @param shape
     */
    public void addShape(Shape shape) {
        shapes.addElement(shape);
    }

    /**
     * Sets id of the game object
     * 
     * @param id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Sets id of the game object
     * 
     * @param id
     */
    public void setId(int id) {
        this.id = new Integer(id);
    }

    /**
     * Returns the id of the game object
     * 
     * @return
     */
    public Integer getId() {
        return id;
    }

    /**
     * Sets the current Location of gameobject
     * 
     * @param location
     */
    public void setLocation(Location location) {
        // Absolute locations are refused with IllegalArgumentException; the given instance is
        // stored, not copied.
        if (location.isAbsolute()) {
            throw new IllegalArgumentException(
                    "Only relative locations accepted.");
        }
        // Only the first replaced location is kept as previous; later moves leave it alone.
        if (this.previousLocation == null) {
            this.previousLocation = this.location;
        }
        this.location = location;
        // If the id is still null here, getLocation tags the location later once an id exists.
        this.location.setGameObjectId(getId());

    }

    /**
     * Returns current location of gameobject
     * 
     * @return
     */
    public Location getLocation() {
        // Lazily tag the location with this object's id, covering a setId that came after
        // setLocation.
        if (location.getGameObjectId() == null && id != null) {
            location.setGameObjectId(id);
        }
        return location;
    }

    public boolean isStatic() {
        // Null physics and zero mass both count as static.
        return this.physics == null || this.physics.mass == 0;
    }

    public boolean containedByShapes(GameObject object) {
        // Looks through the children of every shape, whatever its type, and matches the owning
        // object by reference.
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);

            for (int j = 0; j < shape.getChildren().size(); j++) {
                Shape shapeChild = shape.getChildren().get(j);

                if (shapeChild.getGameObject() == object) {
                    return true;
                }
            }

        }
        return false;
    }

    public boolean containedByShapes(Shape containedShape) {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            // Identity match through Shape.containsChild, one level deep only.
            if (shape.containsChild(containedShape)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDistanceSumCalculated() {
        return distanceSumCalculated;
    }

    public void setDistanceSumCalculated(boolean calculated) {
        this.distanceSumCalculated = calculated;
    }

    public double getDistanceSum() {
        // Reading the sum clears the update flag, so hasDistanceSumUpdated returns false until the
        // sum changes again.
        distanceUpdated = false;
        return this.distanceSum;
    }

    public double getPreviousDistanceSum() {
        return this.previousDistanceSum;
    }

    public double getDistanceSumDiff() {
        // Growth since the last storePreviousDistanceSum: with previous 10 and sum 13.5 this
        // returns 3.5.
        return this.distanceSum - this.previousDistanceSum;
    }

    public void setDistanceSum(double distance) {
        // Sets the sum directly, skipping the range check that addToDistance applies.
        this.distanceSum = distance;
        distanceUpdated = true;
    }

    public void storePreviousDistanceSum() {
        this.previousDistanceSum = this.distanceSum;
    }

    public void addToDistance(double amount) {
        // Only steps above 0.01 and at most 10 count: 0.005 and 12 are ignored, 3 is added and
        // raises the flag; zero and negative steps never count.
        if (amount > 0.01 && amount <= MAX_DISTANCE_BETWEEN_UPDATES) {
            distanceUpdated = true;
            this.distanceSum += amount;
        }
    }

    public void addToDistance(double oldX, double oldY, double newX, double newY) {
        // Straight-line distance between the points, so (0,0) to (3,4) gives 5, then filtered by
        // the single-step range check.
        addToDistance(MathLib.sqrt((newX - oldX) * (newX - oldX)
                + (newY - oldY) * (newY - oldY)));

    }

    public void addToDistance(double newX, double newY) {
        // Uses the current location as the start point, so call it before the location is moved to
        // the new point.
        addToDistance(this.getLocation().getX(), this.getLocation().getY(),
                newX, newY);
    }

    public Location getPreviousLocation() {
        return previousLocation;
    }

    public void setPreviousLocation(Location previousLocation) {
        this.previousLocation = previousLocation;
    }

    /**
     * checks if this gameobject contains shape which has parent that is shape
     * of the given gameobject
     * 
     * @param gameObject
     *            gameobject instance
     * @return true if gameobject contains children created from shapes of
     *         parameter gameobject
     */
    public boolean containedBy(GameObject gameObject) {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            // Only BODY shapes are checked; their parents are the shapes this object sits inside.
            if (shape.getType() == ShapeType.BODY) {
                for (int j = 0; j < shape.getParents().size(); j++) {
                    Shape shapeParent = shape.getParents().get(j);
                    // Objects are matched by id value, so the parent's owner and the argument must
                    // both have ids set.
                    if (shapeParent.getGameObject().getId().intValue() == gameObject
                            .getId().intValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * checks if this gameobject contains shape which has parent that is shape
     * which parents gameobject has general value defined in parameter
     * 
     * @param gameObjectType
     *            int gameobject generictype
     * @return true if gameobject contains children created from shapes of
     *         parameter gameobject
     */
    public boolean containedBy(int gameObjectType) {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            if (shape.getType() == ShapeType.BODY) {
                for (int j = 0; j < shape.getParents().size(); j++) {
                    Shape shapeParent = shape.getParents().get(j);
                    // Matches any parent shape whose owning object reports the given getType
                    // value.
                    if (shapeParent.getGameObjectType() == gameObjectType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * checks if this gameobject contains shape which has parent that is shape
     * which parents gameobject has the specific value of parameter
     * 
     * @param gameObjectType
     *            int gameobject generictype
     * @param shapeSubType
     *            int shape specific type
     * @return true if gameobject contains child that has parent that is
     *         specific shape that parent gameobject is the first parameter
     */
    public boolean containedBy(int gameObjectType, int shapeSubType) {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            if (shape.getType() == ShapeType.BODY) {
                for (int j = 0; j < shape.getParents().size(); j++) {
                    Shape shapeParent = shape.getParents().get(j);
                    // Both the owner's type and the parent shape's own subtype must match.
                    if (shapeParent.getGameObjectType() == gameObjectType
                            && shapeParent.getSubType() == shapeSubType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasParents() {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            // True as soon as one BODY shape has at least one parent shape.
            if (shape.getType() == ShapeType.BODY) {
                if (shape.getParents().size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public abstract int getType();

    public boolean hasChildren() {
        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            // Only CONTAINER shapes count here, unlike getChildCount, which also scans any shape
            // that has children.
            if (shape.getType() == ShapeType.CONTAINER) {
                if (shape.getChildren().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getChildCount() {
        // Children are keyed by game object id so an object linked through several shapes counts
        // once: children owned by objects 7, 7 and 9 give 2.
        HashMap children = new HashMap();

        for (int i = 0; i < shapes.size(); i++) {
            Shape shape = shapes.elementAt(i);
            if (shape.getType() == ShapeType.CONTAINER
                    || shape.getChildren().size() >= 1) {
                for (int j = 0; j < shape.getChildren().size(); j++) {
                    Shape childShape = shape.getChildren().get(j);
                    Integer gameObjectId = childShape.getGameObject().getId();
                    if (children.containsKey(gameObjectId) == false) {
                        children.put(gameObjectId, childShape.getGameObject());
                    }

                }
            }
        }
        return children.size();
    }

    public void accept(GameObjectVisitor visitor) {
        // Double dispatch: the visitor receives this object.
        visitor.visit(this);

    }

    public void setAiLogic(AILogic aiLogic) {
        // Passing null detaches the current logic by clearing its object and engine links before
        // it is dropped.
        if (aiLogic == null) {
            if (this.aiLogic != null) {
                this.aiLogic.setGameObject(null);
                this.aiLogic.setGameEngine(null);
            }
        }
        else {
            // A new logic is linked back to this object and to the current engine, which stays
            // null until setGameEngine is called.
            aiLogic.setGameObject(this);
            aiLogic.setGameEngine(gameEngine);
        }
        this.aiLogic = aiLogic;
    }

    AILogic getAiLogic() {
        return aiLogic;
    }

    public boolean isAIObject() {
        return this.aiLogic != null;
    }

    public boolean isInsideGameArea() {
        return insideGameArea;
    }

    /**
     * Package-private so only engine code changes this flag.
     */
    void setInsideGameArea(boolean insideGameArea) {
        this.insideGameArea = insideGameArea;
    }

    public boolean hasDistanceSumUpdated() {
        return distanceUpdated;
    }

}
