/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.World: own small replacement (JBox2D 2.0 is not
 * available). It keeps only what the engine relies on: bodies move by their velocity, contacts
 * between shapes of different bodies are reported (add / persist / remove) after the contact
 * filter allowed them, two solid shapes bounce apart, and leaving the world box is reported.
 * Contacts need a circle on at least one side (the game has circle-circle, circle-polygon and
 * circle-edge chain pairs).
 */
package org.jbox2d.dynamics;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Distance;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.ContactPoint;

public class World {
    private final AABB worldBox;
    private final Vec2 gravity;
    private Body bodyList;
    private ContactListener contactListener;
    private ContactFilter contactFilter;
    private BoundaryListener boundaryListener;
    private final LinkedHashMap<Pair, Contact> contacts = new LinkedHashMap<Pair, Contact>();

    /**
     * @param worldAABB the world box; a moving body whose position leaves it is reported to the
     *        BoundaryListener (and keeps moving)
     * @param gravity acceleration of dynamic bodies
     * @param doSleep ignored: bodies never sleep
     */
    public World(AABB worldAABB, Vec2 gravity, boolean doSleep) {
        this.worldBox = worldAABB;
        this.gravity = new Vec2(gravity.x, gravity.y);
        // The ground body: static, no user data, always last in the body list.
        createBody(new BodyDef());
    }

    /** Tuning only; no effect here. */
    public void setWarmStarting(boolean flag) {
    }

    /** Tuning only; overlapping solid shapes are always pushed apart here. */
    public void setPositionCorrection(boolean flag) {
    }

    /** Tuning only; no effect here. */
    public void setContinuousPhysics(boolean flag) {
    }

    public void setBoundaryListener(BoundaryListener listener) {
        this.boundaryListener = listener;
    }

    public void setContactListener(ContactListener listener) {
        this.contactListener = listener;
    }

    /** Without a filter every pair of shapes may collide. */
    public void setContactFilter(ContactFilter filter) {
        this.contactFilter = filter;
    }

    /** Bodies newest first; the last one is the ground body. */
    public Body getBodyList() {
        return bodyList;
    }

    public Body createBody(BodyDef def) {
        Body body = new Body(def, this);
        body.next = bodyList;
        if (bodyList != null) {
            bodyList.prev = body;
        }
        bodyList = body;
        return body;
    }

    /** Removes the body; contacts of its shapes end with ContactListener.remove. */
    public void destroyBody(Body body) {
        Shape shape = body.getShapeList();
        while (shape != null) {
            Shape next = shape.getNext();
            body.destroyShape(shape);
            shape = next;
        }
        if (body.prev != null) {
            body.prev.next = body.next;
        } else if (bodyList == body) {
            bodyList = body.next;
        }
        if (body.next != null) {
            body.next.prev = body.prev;
        }
        body.prev = null;
        body.next = null;
    }

    /**
     * Moves the dynamic bodies by their velocities over dt seconds, reports bodies that left the
     * world box, then finds the overlapping shape pairs: new ones are offered to the contact
     * filter and reported with add, continuing ones with persist, parted ones with remove. Two
     * overlapping solid (non-sensor) shapes bounce apart (restitution is the larger of the two)
     * and are pushed out of each other.
     *
     * @param iterations ignored
     */
    public void step(float dt, int iterations) {
        for (Body body = bodyList; body != null; body = body.next) {
            if (!body.isStatic()) {
                body.advance(dt, gravity);
                boolean outside = !worldBox.contains(body.getMemberWorldCenter());
                if (outside && !body.outsideWorld && boundaryListener != null) {
                    boundaryListener.violation(body);
                }
                body.outsideWorld = outside;
            }
        }
        collide();
    }

    private void collide() {
        for (Contact contact : contacts.values()) {
            contact.touching = false;
        }
        Vec2 normal = new Vec2();
        for (Body a = bodyList; a != null; a = a.next) {
            for (Body b = a.next; b != null; b = b.next) {
                if (a.isStatic() && b.isStatic()) {
                    continue;
                }
                for (Shape sa = a.getShapeList(); sa != null; sa = sa.getNext()) {
                    for (Shape sb = b.getShapeList(); sb != null; sb = sb.getNext()) {
                        float depth = overlap(sa, sb, normal);
                        if (depth > 0) {
                            touch(sa, sb, normal, depth);
                        }
                    }
                }
            }
        }
        Iterator<Contact> it = contacts.values().iterator();
        while (it.hasNext()) {
            Contact contact = it.next();
            if (!contact.touching) {
                it.remove();
                if (contact.enabled) {
                    report(contact, REMOVE);
                }
            }
        }
    }

    private void touch(Shape sa, Shape sb, Vec2 normal, float depth) {
        Pair key = new Pair(sa, sb);
        Contact contact = contacts.get(key);
        if (contact == null) {
            contact = new Contact(sa, sb, contactFilter == null || contactFilter.shouldCollide(sa, sb));
            contacts.put(key, contact);
            if (contact.enabled) {
                report(contact, ADD);
            }
        } else if (contact.enabled) {
            report(contact, PERSIST);
        }
        contact.touching = true;
        if (contact.enabled && !sa.isSensor() && !sb.isSensor()) {
            bounce(sa, sb, normal, depth);
        }
    }

    /**
     * Overlap depth of two shapes (positive when they overlap), with normal set to the direction
     * from sb towards sa. 0 for pairs without a circle.
     */
    private static float overlap(Shape sa, Shape sb, Vec2 normal) {
        if (sa instanceof CircleShape) {
            CircleShape circle = (CircleShape) sa;
            Vec2 centre = new Vec2();
            Vec2 closest = new Vec2();
            float d = Distance.centreToShape(circle, sa.getBody().getMemberXForm(), sb,
                    sb.getBody().getMemberXForm(), centre, closest);
            if (d != 0) {
                // outside: from the outline towards the centre; inside: the other way
                normal.set((centre.x - closest.x) / d, (centre.y - closest.y) / d);
            } else {
                normal.set(0, 1);
            }
            return circle.getRadius() - d;
        } else if (sb instanceof CircleShape) {
            float depth = overlap(sb, sa, normal);
            normal.set(-normal.x, -normal.y);
            return depth;
        }
        return 0;
    }

    /** Reflects the approaching velocities along the normal and separates the bodies. */
    private static void bounce(Shape sa, Shape sb, Vec2 normal, float depth) {
        Body a = sa.getBody();
        Body b = sb.getBody();
        float inverseMasses = a.invMass + b.invMass;
        if (inverseMasses == 0) {
            return;
        }
        Vec2 va = a.getLinearVelocity();
        Vec2 vb = b.getLinearVelocity();
        float approach = (va.x - vb.x) * normal.x + (va.y - vb.y) * normal.y;
        if (approach < 0) {
            float restitution = Math.max(sa.getRestitution(), sb.getRestitution());
            float impulse = -(1 + restitution) * approach / inverseMasses;
            va.set(va.x + impulse * a.invMass * normal.x, va.y + impulse * a.invMass * normal.y);
            vb.set(vb.x - impulse * b.invMass * normal.x, vb.y - impulse * b.invMass * normal.y);
        }
        Vec2 pa = a.getMemberXForm().position;
        Vec2 pb = b.getMemberXForm().position;
        float shareA = depth * a.invMass / inverseMasses;
        float shareB = depth * b.invMass / inverseMasses;
        pa.set(pa.x + shareA * normal.x, pa.y + shareA * normal.y);
        pb.set(pb.x - shareB * normal.x, pb.y - shareB * normal.y);
    }

    /** Ends the contacts of a shape being destroyed. */
    void shapeDestroyed(Shape shape) {
        Iterator<Contact> it = contacts.values().iterator();
        while (it.hasNext()) {
            Contact contact = it.next();
            if (contact.shape1 == shape || contact.shape2 == shape) {
                it.remove();
                if (contact.enabled) {
                    report(contact, REMOVE);
                }
            }
        }
    }

    private static final int ADD = 0;
    private static final int PERSIST = 1;
    private static final int REMOVE = 2;

    private void report(Contact contact, int kind) {
        if (contactListener == null) {
            return;
        }
        ContactPoint point = new ContactPoint();
        point.shape1 = contact.shape1;
        point.shape2 = contact.shape2;
        if (kind == ADD) {
            contactListener.add(point);
        } else if (kind == PERSIST) {
            contactListener.persist(point);
        } else {
            contactListener.remove(point);
        }
    }

    /** An overlapping pair; enabled when the contact filter allowed it. */
    private static final class Contact {
        final Shape shape1;
        final Shape shape2;
        final boolean enabled;
        boolean touching;

        Contact(Shape shape1, Shape shape2, boolean enabled) {
            this.shape1 = shape1;
            this.shape2 = shape2;
            this.enabled = enabled;
        }
    }

    /** Unordered pair of shapes, compared by identity. */
    private static final class Pair {
        private final Shape s1;
        private final Shape s2;

        Pair(Shape s1, Shape s2) {
            this.s1 = s1;
            this.s2 = s2;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pair)) {
                return false;
            }
            Pair p = (Pair) o;
            return (s1 == p.s1 && s2 == p.s2) || (s1 == p.s2 && s2 == p.s1);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(s1) ^ System.identityHashCode(s2);
        }
    }
}
