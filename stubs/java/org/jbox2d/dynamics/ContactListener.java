/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.ContactListener: own small replacement (JBox2D
 * 2.0 is not available).
 */
package org.jbox2d.dynamics;

import org.jbox2d.dynamics.contacts.ContactPoint;

/**
 * Told about contacts between shapes of different bodies: add when they start to overlap, persist
 * on each later step while they overlap, remove when they part or one of them is destroyed.
 */
public interface ContactListener {
    void add(ContactPoint point);

    void persist(ContactPoint point);

    void remove(ContactPoint point);
}
