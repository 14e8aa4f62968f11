/*
 * Base for all shapes: holds a type, an optional subtype, physics and the game object that owns
 * it, plus parent and child shape lists. addChild and removeChild keep both lists in step, so when
 * shape A holds B, B lists A as a parent. Containment queries here and in GameObject read these
 * links.
 */
package fi.pridetra.taz.android.platform.engine.shapes;

import fi.pridetra.taz.android.platform.engine.GameObject;

import java.util.ArrayList;
import java.util.List;

public abstract class Shape {
    
    private int type;
    private int subType;
    private final List<Shape> children;
    private final List<Shape> parents;
    public final ShapePhysics physics;
    private GameObject gameObject;

    public Shape (final ShapeType shapeType,final GameObject gameObject) {
        this.physics = new ShapePhysics();
        this.children = new ArrayList<Shape>();
        this.parents = new ArrayList<Shape>();
        // Only the int value of the ShapeType is kept; setShapeType replaces it.
        this.type = shapeType.getIntValue();
        this.gameObject =  gameObject;
    }

    public GameObject getGameObject() {
        return gameObject;
    }

    public int getGameObjectType() {
        // Needs an owning game object; the constructor stores whatever it was given.
        return gameObject.getType();
    }

    public int getSubType () {
        return this.subType;
    }

    public List<Shape> getChildren () {
        return this.children;
    }

    public void setSubType (final int subType) {
        this.subType = subType;
    }

    public void addChild (Shape shape) {
        // Duplicates are skipped by identity, and the parent link is added on the child before the
        // child is listed here.
        if (containsChild(shape) == false) {
            shape.getParents().add(this);
            this.children.add(shape);
        }
    }

    public void removeChild (Shape shape) {
        // Unlinks both directions; removing a shape that is not a child leaves both lists
        // unchanged.
        this.children.remove(shape);
        shape.parents.remove(this);
    }

    public void removeAllChildren () {
        // iterate backwards, removeChild shrinks the list
        for (int i=children.size()-1; i>=0; i--) {
            Shape shape = children.get(i);
            this.removeChild(shape);
        }
    }

    public void removeAllParents () {
        // iterate backwards, removeChild shrinks the list
        for (int i=parents.size()-1; i>=0; i--) {
            final Shape parent = parents.get(i);
            // removeChild also deletes this entry from parents, which is why the loop runs
            // backwards.
            parent.removeChild(this);
        }
        parents.clear();            
    }

    public boolean containsChild (Shape shape) {
        for (int i=0; i<this.children.size(); i++) {
            Shape child = this.children.get(i);
            if (child == shape) {
                return true;
            }
        }
        return false;
    }

    public List<Shape> getParents () {
        return this.parents;
    }

    public boolean containedBy (final int gameObjectType) {
        // True when any direct parent belongs to an object of the given type; a shape with no
        // parents gives false.
        if (this.parents.size() >= 1) {
            for (int i = 0; i<this.parents.size(); i++) {
                final Shape parentShape = this.parents.get(i);
                if (parentShape.getGameObjectType() == gameObjectType) {
                    return true;
                }
            }
        }
        else {
            return false;
        }
        return false;
    }

    public boolean containedBy (final int gameObjectType,
            final int shapeSubType) {
        if (this.parents.size() >= 1) {
            for (int i = 0; i<this.parents.size(); i++) {
                final Shape parentShape = this.parents.get(i);
                // The type of the parent's owner and the parent's own subtype must both match.
                if (parentShape.getGameObjectType() == gameObjectType) {
                    if (parentShape.getSubType() == shapeSubType) {
                        return true;
                    }
                }
            }
        }
        else {
            return false;
        }
        return false;
    }

    public int getType () {
        return type;
    }

    public void setShapeType(ShapeType shapeType) {
        this.type = shapeType.getIntValue();
    }

    public String toString() {
        return "Shape: " + this.getClass().getName() + " " + this.physics.toString() + " Type: " + this.getType();
    }
    
    public abstract int getShapeForm ();

}
