package fi.pridetra.taz.android.platform.engine;

import android.util.Log;

import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.platform.engine.util.MathUtil;
import fi.pridetra.taz.android.platform.engine.util.ShapeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BoundaryListener;
import org.jbox2d.dynamics.ContactFilter;
import org.jbox2d.dynamics.World;
import org.jbox2d.pooling.SingletonPool;

/**
 * GameEngine class provides an access to the physics engine.
 */
public class GameEngine {
  
    // Game Area settings
    private GameEngineSettings settings = null;
    // Converter between GPS and internal game coordinates
    private CoordinateConverter coordinateConverter = null;
    
    // Physics engine (JBox2d)
    private World world = null;
    // Hashmap to search associated bodies according to game object id
    private final HashMap<Integer, Body> gameObjectBodies = new HashMap<Integer, Body>();
    private final ArrayList<GameObjectListener> gameObjectListeners = new ArrayList<GameObjectListener>();
    private final ArrayList<Body> bodiesOutsideBoundaries = new ArrayList<Body>();
    // Used by the location filter
    private static final float MAX_ANGLE_DIF = 1.0f;  // change of heading (radians) above this value requires an update
    
    private CollisionDetector collisionDetector = null;
    
    // Create Vector2 objects only when necessary 
    private Vec2Pool vec2Pool = new Vec2Pool();
    
    /**
     * Constructor
     * 
     * @param gameEngineSettings GameEngineSettings settings of the game area and the physics engine
     */
    public GameEngine(GameEngineSettings gameEngineSettings) {
        this.settings = gameEngineSettings;
        
        // settings.gameBoundaries must be non-null here; the no-argument GameEngineSettings leaves
        // it null.
        this.coordinateConverter = new CoordinateConverter(settings.gameBoundaries);

        if (gameEngineSettings.gameAreaOrigo != null) {
            coordinateConverter.setOrigo(gameEngineSettings.gameAreaOrigo);
        }
        
        float gameMinX = (float) gameEngineSettings.gameBoundaries.getMinX();
        float gameMinY = (float) gameEngineSettings.gameBoundaries.getMinY();
        float gameMaxX = (float) gameEngineSettings.gameBoundaries.getMaxX();
        float gameMaxY = (float) gameEngineSettings.gameBoundaries.getMaxY();
        AABB gameBoundaries = new AABB(new Vec2(gameMinX, gameMinY), new Vec2(gameMaxX, gameMaxY));
         
        // Zero gravity, and bodies are allowed to sleep. The world AABB uses getMinX/getMaxX-style
        // bounds, while isInsideGameArea uses the getGameMinX-style ones.
        world = new World(gameBoundaries, new Vec2(0,0), true);
        world.setWarmStarting(gameEngineSettings.enableWarmStarting);
        // TODO: Check should we use settings.enablePositionCorrection
        world.setPositionCorrection(gameEngineSettings.enablePositionCorrection);  
        // TODO: Check performance differences with settings.enableContinuousPhysics
        world.setContinuousPhysics(gameEngineSettings.enableContinuousPhysics);
       
        // Listen to objects going out of boundaries
        world.setBoundaryListener(new BoundaryListenerImpl());
        
        // Fixed time step
        timeStep = 0.016f;
    }
    
    /**
     * Sets the game area origo coordinates.
     * 
     * @param gpsOrigo GPSLocation
     */
    public final void setGameAreaOrigo(GPSLocation gpsOrigo) {
        coordinateConverter.setOrigo(gpsOrigo);
    }
    
    /**
     * Returns game area origo coordinates
     * 
     * @return GPSLocation
     */
    public final GPSLocation getGameAreaOrigo() {
        return coordinateConverter.getOrigo();
    }
    
    /**
     * Return true if game area origo coordinates have been set
     * 
     * @return boolean
     */
    public final boolean isGameAreaOrigoSet() {
        return coordinateConverter.isOrigoSet();
    }
    
    /**
     * Adds new collision listener. If a new collision happens between two game objects, CollisionListener will be called.
     * 
     * @param collisionListener CollisionListener
     */
    public void addCollisionListener(CollisionListener collisionListener) {
        // The detector is created with the first listener and dropped again in
        // removeCollisionListener once none remain, so step() skips contact processing when nobody
        // listens.
        if (collisionDetector == null) {
            collisionDetector = new CollisionDetector();
            world.setContactListener(collisionDetector);
        }
        
        collisionDetector.addCollisionListener(collisionListener);
    }
    
    /**
     * Removes the CollisionListener from engine. CollisionListener won't be informed any more about collisions.
     * 
     * @param collisionListener CollisionListener
     */
    public void removeCollisionListener(CollisionListener collisionListener) {
        if (collisionDetector != null) {
            collisionDetector.removeCollisionListener(collisionListener);
            
            // Disable contact listener if there is no collision listeners
            if (collisionDetector.getCollisionListenersSize() == 0) {
                world.setContactListener(null);
                collisionDetector = null;
            }
        }
    }
    
    /**
     * Adds a new game object listener. GameObjectListener will be called when a game object e.g. leaves 
     * game arena or returns back to the game arena.
     * 
     * @param gameObjectListener GameObjectListener
     */
    public void addGameObjectListener(GameObjectListener gameObjectListener) {
        gameObjectListeners.add(gameObjectListener);
    }
    
    /**
     * Removes GameObjectListener from engine. GameObjectListener won't be called any more.
     * 
     * @param gameObjectListener GameObjectListener
     */
    public void removeGameObjectListener(GameObjectListener gameObjectListener) {
        gameObjectListeners.remove(gameObjectListener);
    }
    
    /**
     * Add a new collision filter. If no collision filter is set, all collisions will happen.
     * 
     * @param collisionFilter CollisionFilter filter that allow a collision to happen.
     */
    public void setCollisionFilter(CollisionFilter collisionFilter) {
        // This replaces any earlier filter. The filter must not be null, because shouldCollide
        // calls it for every contact.
        world.setContactFilter(new ContactFilterImpl(collisionFilter));
    }
    
    /**
     * Checks if the update is needed. 
     * 
     * @param location Location
     * @return true if the update is needed.
     */
    public boolean updateNeeded(Location location) {
        // The result defaults to true in several cases: the filter is disabled, the velocity is
        // zero or negative, the object is unknown, or it has no previous location.
        boolean updateNeeded = true;
        
        // Update is always done if the filter is disabled
        if (false == settings.disableLocationFilter) {
            // For a moving object with a known previous location, update only
            // if the heading changed enough
            if (0.0 < location.getVelocity()) {
                double currX = location.getX();
                double currY = location.getY();
            
                // Besides the lookup, getGameObject copies the body's position, angle and velocity
                // into the object's Location. For distance-summing objects it also adds to the
                // distance. The "previous" location compared below is therefore the physics
                // position.
                GameObject gameObject = getGameObject(location.getGameObjectId());
            
                if ((gameObject != null) && (null != gameObject.getPreviousLocation())) {
            
                    Location prevLoc = gameObject.getLocation();
                    Location oldLoc = gameObject.getPreviousLocation();

                    double prevX = prevLoc.getX();
                    double prevY = prevLoc.getY();
                    double oldX = oldLoc.getX();
                    double oldY = oldLoc.getY();
            
                    // prevAngle is the heading from the older stored location to the current one.
                    // currAngle is the heading from the current one to the incoming location. Each
                    // comes from atan2 in [-pi, pi]; their difference is taken the short way round,
                    // in [0, pi].
                    double deltaY1 = prevY - oldY;
                    double deltaX1 = prevX - oldX;
                    double prevAngle = Math.atan2(deltaY1, deltaX1);
            
                    double deltaY2 = currY - prevY;
                    double deltaX2 = currX - prevX;
                    double currAngle = Math.atan2(deltaY2, deltaX2);
            
                    double deltaAngle = 0.0;
            
                    // Example: a previous move due east (0 rad) and a new move due north (about
                    // 1.571 rad) differ by 1.571. That is above MAX_ANGLE_DIF, so the update is
                    // needed. A 0.5 rad turn is filtered out.
                    if (currAngle > prevAngle) {
                        deltaAngle = currAngle - prevAngle;
                    } else {
                        deltaAngle = prevAngle - currAngle;
                    }
                    if (deltaAngle > Math.PI) {
                        deltaAngle = 2 * Math.PI - deltaAngle;
                    }

                    // Check if the difference in location is enough to update
                    updateNeeded = (deltaAngle > MAX_ANGLE_DIF);
                }
            }
        }
        
        return updateNeeded;
    }

    /**
     * Sets the game object location.
     * 
     * @param gameObjectId Integer
     * @param newLocation Location
     */
    public void setGameObjectLocation(Integer gameObjectId, Location newLocation) {
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            setGameObjectLocation(gameObjectBody, newLocation);           
        }
    }
    
    /**
     * Sets the game object location.
     * 
     * @param gameObjectId Integer
     * @param newLocationX double
     * @param newLocationY double
     * @param isAbsolute If true, coodinates are absolute
     */
    public void setGameObjectLocation(Integer gameObjectId, double newLocationX, double newLocationY, boolean isAbsolute) {
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            setGameObjectLocation(gameObjectBody, newLocationX, newLocationY, isAbsolute);    
        }
    }
       
    /** 
     * Sets the location of the the game object.
     * 
     * @param gameObjectBody Body
     * @param newLocation Location
     */
    private void setGameObjectLocation(Body gameObjectBody, Location newLocation) {
        setGameObjectLocation(gameObjectBody, newLocation.getX(), newLocation.getY(), newLocation.isAbsolute());
    }
    
    /** 
     * Sets the location of the the game object. 
     * 
     * @param gameObjectBody Body
     * @param newLocationX double
     * @param newLocationY double
     * @param isAbsolute If true, coordinates are absolute   
     */
    private void setGameObjectLocation(Body gameObjectBody, double newLocationX, double newLocationY, boolean isAbsolute) {
        GameObject gameObject = (GameObject) gameObjectBody.getUserData();
        
        // If no set but can do it, set automatically
        if ((null == coordinateConverter.getOrigo()) && (null != getSettings().gameAreaOrigo)) {
            coordinateConverter.setOrigo(getSettings().gameAreaOrigo);
        }
         
        // This runs before the object's Location is overwritten below. A GPS position is converted
        // into a separate Location so the current one stays intact until then.
        if (gameObject.isDistanceSumCalculated()) {
          if (isAbsolute) {
            Location internalLocation = new Location();
            coordinateConverter.gpsLocationToInternal(newLocationX,  newLocationY,  internalLocation);
            gameObject.addToDistance(internalLocation.getX(), internalLocation.getY());
          } else {
            gameObject.addToDistance(newLocationX, newLocationY);
          }
        }

        // This is the object's own Location, so the conversion below writes the new position
        // straight into the game object.
        Location xFormLocation = gameObject.getLocation();
        if ((true == isAbsolute) && (null != coordinateConverter)) {
            coordinateConverter.gpsLocationToInternal(newLocationX,  newLocationY,  xFormLocation);
        } else {
            xFormLocation.setX(newLocationX);
            xFormLocation.setY(newLocationY);
        }
        
        // The body's own transform position serves as scratch space for the new coordinates before
        // setXForm. wakeUp lets a sleeping body react to the move.
        Vec2 xFormPosition = gameObjectBody.getMemberXForm().position;
        locationToVec2(xFormLocation, xFormPosition);
        gameObjectBody.setXForm(xFormPosition, gameObjectBody.getAngle());     
        gameObjectBody.wakeUp();
    }
    
    /**
     * Converts a GPS location into the game coordinates.
     * 
     * @param location Location location to be converted.
     */
    public void gpsLocationToInternal(Location location) {
        coordinateConverter.gpsLocationToInternal(location.getX(), location.getY(), location);
    }

    /**
     * Update the game object shape (size) information to the physics engine, e.g. Polygon vertices.
     * 
     * @param gameObject GameObject game object that has had update to the shape.
     */
    public void updateGameObjectShapes(GameObject gameObject) {
        Body body = gameObjectBodies.get(gameObject.getId());
        ArrayList<Shape> shapesToDestroy = new ArrayList<Shape>();
        // Remove the original shape(s)
        Shape s = body.getShapeList();
        // All shapes are collected before any is destroyed, so the walk never follows the
        // next-link of a shape already removed. The object must have been added first, otherwise
        // the body is null.
        while (s != null) {
            shapesToDestroy.add(s);
            s = s.getNext();
        }
        for (int i = 0; i < shapesToDestroy.size(); ++i) {
            Shape toDestroy = shapesToDestroy.get(i);
            body.destroyShape(toDestroy);
        }
        // Add new one(s)
        ArrayList<ShapeDef> shapeDefs = ShapeUtil.createShapeDefs(gameObject);
        for (int i = 0; i < shapeDefs.size(); ++i) {
            ShapeDef shapeDef = shapeDefs.get(i);
            body.createShape(shapeDef);
        }
    }   

    /**
     * Sets the angle of the game object.
     * 
     * @param gameObjectId Integer identity of the physics object which is updated.
     * @param angleInRadians float new angle in radians. 
     */    
    public void setGameObjectAngle(Integer gameObjectId, float angleInRadians) {
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            
            gameObjectBody.setXForm(gameObjectBody.getPosition(), angleInRadians);

            GameObject gameObject = (GameObject) gameObjectBody.getUserData();
            gameObject.getLocation().setAngle(angleInRadians);

            gameObjectBody.wakeUp();
        }
    }
   
    /**
     * Sets the velocity of the game object, keeping its current direction.
     * 
     * @param gameObjectId Integer identity of the physics object which is updated.
     * @param velocityInMetersPerSecond float new velocity. 
     */
    public void setGameObjectVelocity(Integer gameObjectId, float velocityInMetersPerSecond) {
        if (gameObjectBodies.containsKey(gameObjectId)) {
            // The current direction is first refreshed from the body's actual velocity, unless the
            // body is at rest and keeps its stored direction, then reapplied with the new speed.
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            GameObject gameObject = (GameObject)gameObjectBody.getUserData();
            if (gameObjectBody.getLinearVelocity().x != 0 || gameObjectBody.getLinearVelocity().y != 0) {
                setGameObjectDirectionToLocation(gameObjectId, gameObject.getLocation());
            }
            setGameObjectDirection(gameObjectId, (float)gameObject.getLocation().getDirection(), velocityInMetersPerSecond);
        }
    }
    
    /** 
     * Sets the new direction of the game object in degrees. The direction of move
     * will be changed but velocity remains constant. 
     * 
     * NOTE! The direction is X-Y plane. Direction 0 points along the positive Y-axis and
     *       90 degrees along the positive X-axis.
     * 
     * @param gameObjectId Integer identity of the object to be moved.
     * @param directionInDegrees float direction in degrees (see above)
     * @throws RuntimeException if the game object is not found
     */
    public void setGameObjectDirection(Integer gameObjectId, float directionInDegrees) {
        // The speed is refreshed from the body before the new heading is applied. An unknown id
        // throws here, while most other setters ignore it.
        if (gameObjectBodies.containsKey(gameObjectId)) {
        	Body gameObjectBody = gameObjectBodies.get(gameObjectId);
        	GameObject gameObject = (GameObject)gameObjectBody.getUserData();
        	setGameObjectDirectionToLocation(gameObjectId, gameObject.getLocation());
        	setGameObjectDirection(gameObjectId, directionInDegrees, (float)gameObject.getLocation().getVelocity());
        }
        else {
        	StringBuilder errorMessage = new StringBuilder();
        	errorMessage.append("Game object ").append(gameObjectId).append(" not found in setGameObjectDirection");
        	throw new RuntimeException(errorMessage.toString());
        }
    }
    
    /** 
     * Sets the new direction of the game object in degrees and velocity in m/s. See also setGameObjectDirection()
     * without another velocity parameter for more info.          
     *    
     * @param gameObjectId Integer identity of the object to be moved.
     * @param directionInDegrees float direction in degrees (see above)
     * @param velocity float velocity in m/s
     */
    public void setGameObjectDirection(Integer gameObjectId, float directionInDegrees, float velocity) {
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            GameObject gameObject = (GameObject)gameObjectBody.getUserData();
                 
            gameObject.getLocation().setDirection(directionInDegrees);
            gameObject.getLocation().setVelocity(velocity);

            // Do not calculate sin, cos on heading 0 degrees, exact zero X velocity is more accurate
            float sinVelocity = 0f;
            // With a heading of exactly 0 the velocity is (0, velocity), with no rounding from
            // trig.
            float cosVelocity = velocity;
        
            double directionInRadians = Math.toRadians(directionInDegrees);
            if (0 != directionInDegrees) {
                sinVelocity = velocity * (float)Math.sin(directionInRadians);
                cosVelocity = velocity * (float)Math.cos(directionInRadians);
            }             
             
            // Velocity is written into the vector returned by getLinearVelocity, not through a
            // setter. This relies on that vector being the body's own, so replacing it with a copy
            // would leave the body's motion unchanged. The x component comes from sin and y from
            // cos, so 0 degrees points along +Y. Example: 90 degrees at 2 m/s gives about (2, 0).
            gameObjectBody.getLinearVelocity().set(sinVelocity, cosVelocity);
            gameObjectBody.wakeUp();
        }
    }
    
    /**
     * Sets the direction and velocity of the game object's location from the current
     * linear velocity of its physics body.
     *    
     * @param gameObjectId Integer identity of the game object
     * @param target Location not used
     */
    public void setGameObjectDirectionToLocation(Integer gameObjectId, Location target) {
        // The target parameter is not read. Direction and speed are derived from the body's linear
        // velocity alone.
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body gameObjectBody = gameObjectBodies.get(gameObjectId);
            GameObject gameObject = (GameObject)gameObjectBody.getUserData();
         
            Vec2 currentVelocity = gameObjectBody.getLinearVelocity();
            
            float velocity = MathUtil.getDistanceToOrigo(currentVelocity);
            double angle = MathUtil.calculateAngle(currentVelocity, velocity);
            
            gameObject.getLocation().setDirection(angle);
            gameObject.getLocation().setVelocity(velocity);
        }
        else {
            System.out.println("No body for object "  + gameObjectId);
        }
    }
    
    /** 
     * Sets the new angular velocity in rad/s.
     *        
     * @param gameObjectId Body object id to be moved.
     * @param angularVelocity float new angular velocity
     */
    public void setAngularVelocity(Integer gameObjectId, float angularVelocity) {
        // The id must exist, otherwise gameObjectBody is null and a NullPointerException follows.
        Body gameObjectBody = gameObjectBodies.get(gameObjectId);
        
        GameObject gameObject = (GameObject) gameObjectBody.getUserData();
        gameObject.getLocation().setAngularVelocity(angularVelocity);
        
        gameObjectBody.setAngularVelocity(angularVelocity);
    }
    
    /**
     * Creates a new physics object, adds it into the physics engine (world) and does the necessary 
     * settings.
     * 
     * @param gameObject New game object  
     */
    public void addGameObject(GameObject gameObject) { 
    	// Let the game object know its engine
        gameObject.setGameEngine(this);
        
        // AI logic listens to collisions
        if (gameObject.isAIObject()) {
            // Each AI object registers its logic as a collision listener; removeGameObject
            // unregisters it.
            addCollisionListener(gameObject.getAiLogic());
        }
        
         // Create the new body
        BodyDef objectBodyDef = new BodyDef();
        
        // Set the correct initial location to the body
        locationToVec2(gameObject.getLocation(), objectBodyDef.position);
            
        objectBodyDef.userData = gameObject;
        objectBodyDef.angle = gameObject.getLocation().getAngle();

        objectBodyDef.isBullet = gameObject.physics.isBullet;
        objectBodyDef.allowSleep = gameObject.physics.allowSleep;
        objectBodyDef.angularDamping = gameObject.physics.angularDamping;
        objectBodyDef.fixedRotation = gameObject.physics.fixedRotation;
        objectBodyDef.linearDamping = gameObject.physics.linearDamping;
        objectBodyDef.massData.mass = gameObject.physics.mass;
        objectBodyDef.massData.I = gameObject.physics.rotationalInertia;
        
        Body objectBody = world.createBody(objectBodyDef); 
              
        ArrayList<ShapeDef> shapeDefs = ShapeUtil.createShapeDefs(gameObject);
       
        for (ShapeDef shapeDef : shapeDefs) {
            // A shape that fails to build is logged and skipped. The body is still registered,
            // possibly with fewer shapes or none.
            try {
                objectBody.createShape(shapeDef);
            } catch (Exception ex) {        	
                Log.d("AddObject", "Error while creating shape in Game Engine addGameObject");
                ex.printStackTrace();
            }
            
        }
        
        // The map entry must exist before the calls below, because they look the body up by id. If
        // the id is already present its entry is replaced, and the earlier body stays in the
        // world.
        gameObjectBodies.put(gameObject.getId(), objectBody);
        // Set the correct velocity to the body
        setGameObjectDirection(gameObject.getId(), (float)gameObject.getLocation().getDirection(), (float)gameObject.getLocation().getVelocity());
        setAngularVelocity(gameObject.getId(), gameObject.getLocation().getAngularVelocity());
        
        // Check if object at world
        gameObject.setInsideGameArea(isInsideGameArea(gameObject));
    }
    
    /**
     * Creates new physics objects, adds them into the physics engine (world) and does the necessary 
     * settings.
     * 
     * @param gameObjects New game objects  
     */
    public void addGameObjects(ArrayList<?> gameObjects) {
        for (int i=0; i < gameObjects.size(); i++) {
            GameObject gameObject = (GameObject)gameObjects.get(i);
            addGameObject(gameObject);
        }
    }
    
    /**
     * Removes physics object from the physics engine (world).
     * 
     * @param gameObjectId Integer physics object to be removed.
     * @return true if the object was found and removed
     */
    public boolean removeGameObject(Integer gameObjectId) {
        boolean removed = false;
        
        Body objectBody = gameObjectBodies.get(gameObjectId);
        
        if (null != objectBody) {
            GameObject gameObject = ((GameObject)objectBody.getUserData());

            // Stop monitoring 
            if (gameObject.isAIObject()) {
                removeCollisionListener(gameObject.getAiLogic());
            }
        
            // If there was parent-child hiearchy, break it
            for (int i=0; i < gameObject.getShapes().size(); i++) {
                fi.pridetra.taz.android.platform.engine.shapes.Shape shape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)gameObject.getShapes().elementAt(i);
                shape.removeAllParents();
                shape.removeAllChildren();
            }
            
            world.destroyBody(objectBody);
            gameObjectBodies.remove(gameObjectId);
            
            removed = true;
        }
        
        return removed;
    }
    
   /**
     * Collects all the physics engine objects into the given list. GameObject's location is updated
     * from the physics object position and angle only, the user object is not re-created.  
     *   
     * @param objects Output parameter for physics objects.
     */  
    public void getGameObjectsToList(ArrayList<GameObject> objects) {
        objects.clear();
        
        Body body = world.getBodyList();
        
        while (body != null) {
            if (body.getUserData() != null) {
                GameObject gameObject = (GameObject)body.getUserData();
                if (!gameObject.isStatic()) {
                    setValuesFromBodyToGameObject(body, gameObject);
                }
                objects.add(gameObject);
            } else {
                // Every body added by addGameObject carries its GameObject as user data, so the
                // walk stops at the first body without it. Static objects are returned with their
                // stored location unchanged.
                break;
            }
            body = body.getNext();
        }
    }
    
    /**
     * Returns all the physics engine objects as an array. See also {@link #getGameObjectsToList(ArrayList)}
     * for more info.        
     * 
     * @return All the physics engine objects as an array
     */
    public GameObject[] getGameObjects() {
        ArrayList<GameObject> objects = new ArrayList<GameObject>();
        
        getGameObjectsToList(objects);
        GameObject[] gameObjectsArray = new GameObject[objects.size()];
        
        for (int i=0; i < objects.size(); i++) {
            gameObjectsArray[i] = objects.get(i);
        }
        
        return gameObjectsArray; 
    }
    
    /**
     * Takes the values from physics engine object and stores them into GameObject user data.  
     * 
     * @param body Physics engine object holding the old values to be updated into GameObject.
     * @param gameObject User data to be updated. 
     */
    private void setValuesFromBodyToGameObject(Body body, GameObject gameObject) {
    	if(gameObject.isDistanceSumCalculated()) {
    	  gameObject.addToDistance(body.getMemberWorldCenter().x, body.getMemberWorldCenter().y);
    	}
    	
        gameObject.getLocation().setX(body.getMemberWorldCenter().x);
        gameObject.getLocation().setY(body.getMemberWorldCenter().y);
        gameObject.getLocation().setAngle(body.getAngle());        
        gameObject.getLocation().setAngularVelocity(body.getAngularVelocity());
        
        // Set velocity and direction by using velocity of the physics engine
        setGameObjectDirectionToLocation(gameObject.getId(),gameObject.getLocation());
    }
    
    /**
     * Finds physics object by the game object identity (gameObjectId).
     * 
     * @param gameObjectId Integer identifying unique game object
     * @return Physics object
     */
    public GameObject getGameObject(Integer gameObjectId) {
        GameObject gameObject = null;
        
        if (gameObjectBodies.containsKey(gameObjectId)) {
            Body body = gameObjectBodies.get(gameObjectId);
            gameObject = (GameObject)body.getUserData();
                              
            if (!body.isStatic()) {       
                setValuesFromBodyToGameObject(body, gameObject);
            }
        }
        return gameObject;
    }
    
    /** 
     * Gets the direction from game object 1 to game object 2, measured between the closest points
     * of their body shapes.
     *
     * @param gameObjectId1 identifying unique game object 
     * @param gameObjectId2 identifying unique game object
     * @return the direction in degrees, Cartesian coordinate system, or -1.0 if it can't be calculated.
     */
    public double getDirection(Integer gameObjectId1, Integer gameObjectId2) { 
        Body b1 = gameObjectBodies.get(gameObjectId1);
        if (null == b1) {
            return -1.0; // shouldn't happen -- throw an exception perhaps?
        }
        
        Body b2 = gameObjectBodies.get(gameObjectId2);
        if (null == b2) {
            return -1.0; // shouldn't happen -- throw an exception perhaps?
        }

        Shape ourShape = null;
        Shape theirShape = null;
        
        // First find body (shape type 0)
        for (Shape s2 = b1.getShapeList(); s2 != null; s2 = s2.getNext()) {
            // Every Box2D shape's user data must be an engine Shape, and the first one of type 0
            // is used. If none is found, -1.0 is returned.
            fi.pridetra.taz.android.platform.engine.shapes.Shape gameShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)s2.getUserData();
            if (gameShape.getType() == ShapeType.BODY) {
            	ourShape = s2;
            	break;
            }
        }
        
        if (null == ourShape) {
        	return -1.0;
        }
        
        for (Shape s2 = b2.getShapeList(); s2 != null; s2 = s2.getNext()) {
            fi.pridetra.taz.android.platform.engine.shapes.Shape gameShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)s2.getUserData();
            if (gameShape.getType() == ShapeType.BODY) {
            	theirShape = s2;
            	break;
            }
        }
        
        if (null == theirShape) {
        	return -1.0;
        }
        // Pooled vectors, released on every step
        Vec2 v1 = vec2Pool.get();
    	Vec2 v2 = vec2Pool.get();

        SingletonPool.getDistance().distance(v1, v2, ourShape, b1.getXForm(), theirShape, b2.getXForm());
        
        double deltax = v2.x - v1.x;
        double deltay = v2.y - v1.y;
        
        // Unlike setGameObjectDirection, this returns a Cartesian angle. 0 points along +X and 90
        // along +Y, and the range is (-180, 180]. Example: closest points (0,0) and (1,1) give 45.
        // The -1.0 results above fall inside this range.
        return (180 * (Math.atan2(deltay, deltax))) / Math.PI;
    }
    
    /** 
     * Gets the distance between the closest points of the body shapes of two game objects,
     * presented in game coordinates.
     *
     * @param gameObjectId1 GameObject identifying unique game object
     * @param gameObjectId2 GameObject identifying unique game object
     * @return the distance in game coordinate system
     */
    public double getDistance(Integer gameObjectId1, Integer gameObjectId2) {
    	return getDistance(gameObjectId1, gameObjectId2, -1,  -1);
    }
    
    /** 
     * Gets the distance from the one game object' shape to another game object's shape, presented in 
     * game coordinates.
     *
     * @param gameObjectId1 GameObject id of the first game object.
     * @param gameObjectId2 GameObject id of the second game object.
     * @param shape1SubType Application specific subtype of the first shape, -1 for none.
     * @param shape2SubType Application specific subtype of the second shape, -1 for none.
     * @return the distance in game coordinate system, -1.0 if no suitable shape is found
     *         or -2147483647 if either game object is unknown.
     */
    public double getDistance(Integer gameObjectId1, Integer gameObjectId2, int shape1SubType,  int shape2SubType) {
    	// Returns -Integer.MAX_VALUE for an unknown id and -1.0 when a shape is missing. Otherwise
    	// it is the closest-point distance, e.g. dx 3 and dy 4 give 5.
    	if (gameObjectBodies.containsKey(gameObjectId1) && gameObjectBodies.containsKey(gameObjectId2)) {
            Body b1 = gameObjectBodies.get(gameObjectId1);
            if (null == b1) {
                return -1.0;
            }
            
            Body b2 = gameObjectBodies.get(gameObjectId2);
            if (null == b2) {
                return -1.0;
            }

            Shape ourShape = null;
            Shape theirShape = null;
            
            // First find body
            for (Shape s2 = b1.getShapeList(); s2 != null; s2 = s2.getNext()) {
                fi.pridetra.taz.android.platform.engine.shapes.Shape gameShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)s2.getUserData();
                // Select body (type 0) to be considered as a own shape, or the application specific sub type when one is given
                if ((shape1SubType == -1) ? (gameShape.getType() == ShapeType.BODY) : (gameShape.getSubType() == shape1SubType)) {  
                	ourShape = s2;
                	break;
                }
            }
            
            if (null == ourShape) {
            	return -1.0;
            }
            
            // Then find the other body
            for (Shape s2 = b2.getShapeList(); s2 != null; s2 = s2.getNext()) {
                fi.pridetra.taz.android.platform.engine.shapes.Shape gameShape = (fi.pridetra.taz.android.platform.engine.shapes.Shape)s2.getUserData();
                // Select body (type 0) to be considered as a own shape, or the application specific sub type when one is given
                if ((shape2SubType == -1) ? (gameShape.getType() == ShapeType.BODY) : (gameShape.getSubType() == shape2SubType)) {  
                	theirShape = s2;
                	break;
                }
            }
            
            if (null == theirShape) {
            	return -1.0;
            }
            
            // Pooled vectors, released on every step
            Vec2 v1 = vec2Pool.get();
        	Vec2 v2 = vec2Pool.get();

            SingletonPool.getDistance().distance(v1, v2, ourShape, b1.getXForm(), theirShape, b2.getXForm());

            float dx = v2.x-v1.x;
            float dy = v2.y-v1.y;
            
            return Math.sqrt(dx*dx + dy*dy);  
    	}
    	else {
    		return -Integer.MAX_VALUE;
    	}
    }
    
    /**
     * Helper method converting Location class internal coordinates into JBox2D Vec2.
     * 
     * @param location Location to be converted
     * @param vec2 Vec2 converted location
     */
    private void locationToVec2(Location location, Vec2 vec2) {
    	vec2.set((float)location.getX(), (float)location.getY());
    }

    /**
     * Time budget that the physics engine have for the next update.
     */ 
	float timeStep;
	
	 /**
     * Makes one update in game world. After that, the properties of physics objects have been updated
     * in physics engine and must be updated also to application layer (e.g. move a ball).
     */
    public void step() {
        // Release pooled vectors
        vec2Pool.reset();
        
        // The step is always 0.016 s, set in the constructor. Boundary violations are gathered by
        // BoundaryListenerImpl during this call and contacts by the CollisionDetector, then both
        // are handled below in this order.
        world.step(timeStep, settings.iterationCount);
     
        processBodiesOutsideGameArea();
        
        processBodiesOutOfBoundaries();
        
        // Only if monitoring collisions
        if (null != collisionDetector) {
            // Send collected collision events to listeners
            collisionDetector.processContactEvents();
        }
        
        // Let AI objects to sense nearby collisions and do behaviour function
        stepAIObjects();
    }
    
    private void processBodiesOutOfBoundaries() {
        // With no listeners the violations are still cleared, so the list does not grow from step
        // to step.
        if (gameObjectListeners.size() == 0) {
            bodiesOutsideBoundaries.clear();
            return;
        }
        for (int objInd = 0; objInd < bodiesOutsideBoundaries.size(); objInd++) {
            
            Body body = bodiesOutsideBoundaries.get(objInd);
            GameObject gameObject = (GameObject)body.getUserData();
            
            for (int listenerInd = 0; listenerInd < gameObjectListeners.size(); listenerInd++) {
                GameObjectListener listener = gameObjectListeners.get(listenerInd);
                
                listener.outsideBoundaries(gameObject, body.getMemberWorldCenter().x, body.getMemberWorldCenter().y);  
            }
        }
        bodiesOutsideBoundaries.clear();
    }
    /**
     * Sense moving objects and do the behaviour logic itself.
     */
    private void stepAIObjects() { 
        // loop through bodies and activate AI/GameLogic
        Body body = world.getBodyList();
        while (body != null) {
            if (body.getUserData() != null) {
                GameObject gameObject = (GameObject)body.getUserData();
                if (gameObject.isAIObject()) {
                	gameObject.getAiLogic().step();
                }
            } else {
                break;
            }
            body = body.getNext();
        }
    }
    
    /**
     * Listeners hear only transitions, leaving or returning, not every step outside. The check
     * uses the GameObject's stored Location, not the body. That Location changes only through the
     * setters and getters of this class, so the status follows the last synced position.
     */
    private void processBodiesOutsideGameArea() {
        // Now update in/out status
        Body body = world.getBodyList();
        while (body != null) {
            if (body.getUserData() != null) {
                GameObject gameObject = (GameObject)body.getUserData();
                if (!isInsideGameArea(gameObject)) {
                    if (gameObject.isInsideGameArea()) {
                        gameObject.setInsideGameArea(false);
                        // Inform listener
                        for (int listenerInd = 0; listenerInd < gameObjectListeners.size(); listenerInd++) {
                            GameObjectListener listener = gameObjectListeners.get(listenerInd);
                            listener.leftGameArea(gameObject, body.getMemberWorldCenter().x, body.getMemberWorldCenter().y);  
                        }
                    }
                } else {
                    if (!gameObject.isInsideGameArea()) {
                        gameObject.setInsideGameArea(true);
                        // Inform listener
                        for (int listenerInd = 0; listenerInd < gameObjectListeners.size(); listenerInd++) {
                            GameObjectListener listener = gameObjectListeners.get(listenerInd);
                            listener.returnedToGameArea(gameObject, body.getMemberWorldCenter().x, body.getMemberWorldCenter().y);  
                        }
                    }
                }
            } else {
                break;
            }
            body = body.getNext();
        }      
    }
    
    /**
     * Checks if the GameObject is inside game area.
     *
     * @param gameObject GameObject to be checked.
     * @return true if inside game area
     */
    public boolean isInsideGameArea(GameObject gameObject) {       
        GameBoundaries gameBoundaries = settings.gameBoundaries;
        
        // Bounds are inclusive: a position exactly on a min or max value counts as inside.
        return !((gameObject.getLocation().getX() < gameBoundaries.getGameMinX()) ||
                (gameObject.getLocation().getX() > gameBoundaries.getGameMaxX()) ||
                (gameObject.getLocation().getY() < gameBoundaries.getGameMinY()) ||
                (gameObject.getLocation().getY() > gameBoundaries.getGameMaxY()));
    }
    
    public GameEngineSettings getSettings() {
        return settings;
    }
    
    /**
     * Decides whether two shapes collide by delegating to the given CollisionFilter.
     */
    private class ContactFilterImpl implements ContactFilter {
        private CollisionFilter collisionFilter = null;
        
        public ContactFilterImpl(CollisionFilter collisionFilter) {
            this.collisionFilter = collisionFilter;
        }
        
        @Override
        public boolean shouldCollide(Shape shape1, Shape shape2) {
            return collisionFilter.shouldCollide((fi.pridetra.taz.android.platform.engine.shapes.Shape)shape1.getUserData(), 
                    (fi.pridetra.taz.android.platform.engine.shapes.Shape)shape2.getUserData());
            
        }

        @Override
        public boolean rayCollide(Object userData, Shape shape) {
            // Ray queries are not handled, and this throws if called.
            throw new RuntimeException("ContactFilterImpl.rayCollide Not supported yet.");
        }
    }
    
    private class BoundaryListenerImpl implements BoundaryListener {
        @Override
        public void violation(Body body) {
            bodiesOutsideBoundaries.add(body);  
        }
    }
    
    private class Vec2Pool {
        private int objectIndex = 0;
        private ArrayList<Vec2> pool = new ArrayList<Vec2>();
        
        /**
         * Each vector is zeroed before it is handed out, and the pool only grows. reset() rewinds
         * the index without freeing anything.
         */
        public Vec2 get() {
            if (objectIndex == pool.size()) {
                pool.add(new Vec2());
            }
            Vec2 object = pool.get(objectIndex);
            object.set(0, 0);
            objectIndex++;
            
            return object;
        }
        
        /* To indicate that all the objects can be re-used */
        public void reset() {
            objectIndex = 0;
        }
    }
}
