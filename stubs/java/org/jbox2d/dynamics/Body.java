/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.Body: own small replacement (JBox2D 2.0 is not
 * available), with the members the engine calls.
 */
package org.jbox2d.dynamics;

import java.util.ArrayList;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.common.XForm;

/**
 * A rigid body. Mass 0 makes it static: it never moves by itself. A dynamic body moves by its
 * linear (and angular) velocity in World.step. Its centre of mass is its origin, so the world
 * centre is the transform's position. Bodies never sleep here, so wakeUp does nothing.
 */
public class Body {
    private final World world;
    Body prev;
    Body next;
    private final ArrayList<Shape> shapes = new ArrayList<Shape>(); // newest first
    private final XForm xf = new XForm();
    private final Vec2 linearVelocity = new Vec2();
    private float angularVelocity;
    final float invMass;
    private final float linearDamping;
    private final float angularDamping;
    private final Object userData;
    boolean outsideWorld;

    Body(BodyDef def, World world) {
        this.world = world;
        xf.position.set(def.position.x, def.position.y);
        xf.angle = def.angle;
        invMass = def.massData.mass > 0 ? 1.0f / def.massData.mass : 0;
        linearDamping = def.linearDamping;
        angularDamping = def.angularDamping;
        userData = def.userData;
    }

    public Object getUserData() {
        return userData;
    }

    /** The next (older) body in the world's list, or null. */
    public Body getNext() {
        return next;
    }

    /** The newest shape of this body, or null; the others follow through Shape.getNext(). */
    public Shape getShapeList() {
        return shapes.isEmpty() ? null : shapes.get(0);
    }

    /** The shape after the given one in this body's list (used by Shape.getNext). */
    public Shape getShapeAfter(Shape shape) {
        int index = shapes.indexOf(shape);
        return (index >= 0 && index + 1 < shapes.size()) ? shapes.get(index + 1) : null;
    }

    public Shape createShape(ShapeDef def) {
        Shape shape = Shape.create(def, this);
        shapes.add(0, shape);
        return shape;
    }

    /** Removes the shape; its contacts end with ContactListener.remove. */
    public void destroyShape(Shape shape) {
        if (shapes.remove(shape)) {
            world.shapeDestroyed(shape);
            shape.detachFromBody();
        }
    }

    public XForm getMemberXForm() {
        return xf;
    }

    /** The body's own transform (not a copy); callers only read it. */
    public XForm getXForm() {
        return xf;
    }

    /** Moves the body: the values are copied, so position may be the body's own vector. */
    public void setXForm(Vec2 position, float angle) {
        xf.position.set(position.x, position.y);
        xf.angle = angle;
    }

    /** A copy of the body's position. */
    public Vec2 getPosition() {
        return new Vec2(xf.position.x, xf.position.y);
    }

    public Vec2 getMemberWorldCenter() {
        return xf.position;
    }

    public float getAngle() {
        return xf.angle;
    }

    /** The body's own velocity vector: setting its components changes the body's velocity. */
    public Vec2 getLinearVelocity() {
        return linearVelocity;
    }

    public float getAngularVelocity() {
        return angularVelocity;
    }

    public void setAngularVelocity(float angularVelocity) {
        this.angularVelocity = angularVelocity;
    }

    public boolean isStatic() {
        return invMass == 0;
    }

    public void wakeUp() {
    }

    /** One time step of motion for a dynamic body. */
    void advance(float dt, Vec2 gravity) {
        float linearFactor = Math.max(0, 1 - dt * linearDamping);
        linearVelocity.set((linearVelocity.x + gravity.x * dt) * linearFactor,
                (linearVelocity.y + gravity.y * dt) * linearFactor);
        angularVelocity *= Math.max(0, 1 - dt * angularDamping);
        xf.position.set(xf.position.x + linearVelocity.x * dt, xf.position.y + linearVelocity.y * dt);
        xf.angle += angularVelocity * dt;
    }
}
