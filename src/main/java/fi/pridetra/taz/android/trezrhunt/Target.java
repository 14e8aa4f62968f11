/*
 * Pairs a game object with an integer distance and direction; for gem objects the constructor also
 * builds a display name from the object's id.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.engine.GameObject;

/*
 * A game object together with its distance and direction
 */
public class Target {
	private int dist;
	private int dir;
	private String name;
	private GameObject object;

	public Target(GameObject object, int dist, int dir) {
		this.object = object;
		// Only the gem type gets a name, so for any other type getName returns null; a gem with id
		// 7 becomes "Gem 7".
		switch (object.getType()) {
		case ObjectTypes.GEM:
			name = "Gem " + object.getId();
		}
		this.dist = dist;
		this.dir = dir;
	}

	public GameObject getObject() {
		return object;
	}

	public int getDir() {
		return dir;
	}

	public int getDist() {
		return dist;
	}

	public String getName() {
		return name;
	}

}
