package fi.pridetra.taz.android.platform.location;

import android.location.LocationManager;

/**
 * Location source contract: takes a LocationManager, a handler to notify and a game object id.
 */
public interface TazLocationProvider
{
	void setLocationHandler(LocationHandler locationHandler);
	void init(LocationManager locationManager);
	void setGameObjectId(Integer gameObjectId);
}
