package fi.pridetra.taz.android.platform.location;

import fi.pridetra.taz.android.platform.engine.Location;

/**
 * Interface to take care GPS events
 */
public interface LocationHandler
{
	/**
	 * Called when status of provider switches between operational, out of
	 * service and temporarily unavailable
	 */
	void onProviderStateChanged(Object state);

	/**
	 * Called when android device location changes
	 */
	void onLocationUpdated(Location location);
}
