package fi.pridetra.taz.android.platform.engine;

/**
 * Interface for listening for gameobject boundaries changes
 * 
 */
public interface GameObjectListener {
    /**
     * Each callback passes the affected game object together with an x, y position.
     */
    public void leftGameArea(GameObject gameObject, float x, float y);

    public void outsideBoundaries(GameObject gameObject, float x, float y);

    public void returnedToGameArea(GameObject gameObject, float x, float y);
}
