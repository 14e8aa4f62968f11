/*
 * Callbacks for an object leaving the game area, being outside the boundaries and returning to the
 * area, each with the coordinates involved.
 */
package fi.pridetra.taz.android.platform.engine;

/**
 * Interface for listening for gameobject boundaries changes
 * 
 */
public interface GameObjectListener {
    public void leftGameArea(GameObject gameObject, double x, double y);

    public void outsideBoundaries(GameObject gameObject, double x, double y);

    public void returnedToGameArea(GameObject gameObject, double x, double y);
}
