/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.contacts.ContactPoint: own small replacement
 * (JBox2D 2.0 is not available); only the two shapes the engine reads.
 */
package org.jbox2d.dynamics.contacts;

import org.jbox2d.collision.shapes.Shape;

/**
 * The pair of shapes a contact callback is about.
 */
public class ContactPoint {
    public Shape shape1;
    public Shape shape2;
}
