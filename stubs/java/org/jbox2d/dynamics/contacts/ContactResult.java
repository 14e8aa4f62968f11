/*
 * Stand-in for JBox2D 2.0's org.jbox2d.dynamics.contacts.ContactResult: own small replacement
 * (JBox2D 2.0 is not available). The engine only names the type (CollisionDetector.result, which
 * does nothing); this stand-in never reports solver results.
 */
package org.jbox2d.dynamics.contacts;

public class ContactResult {
}
