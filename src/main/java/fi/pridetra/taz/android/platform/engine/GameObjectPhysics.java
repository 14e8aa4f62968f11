/*
 * Mutable physics settings for a game object, read through public fields; the default mass of 0
 * makes GameObject.isStatic return true.
 */
package fi.pridetra.taz.android.platform.engine;

/**
 * 2d physics that can be defined to gameobject
 * 
 */
public class GameObjectPhysics {
	public float mass = 0.0f;
	public float rotationalInertia = 0.0f;
	public float linearDamping = 0.0f;
	public float angularDamping = 0.0f;
	public boolean fixedRotation = true;
	public boolean allowSleep = true;
	public boolean isBullet;

	public String toString() {
		return "Physics: Mass: " + mass
				+ ",\n Ri: " + rotationalInertia
				+ ",\n Ld:  " + linearDamping
				+ ", \n Ad: " + angularDamping
				+ ", \n Fr: " + fixedRotation;
	}
	
	


}
