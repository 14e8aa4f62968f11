package fi.pridetra.taz.android.platform.location;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import fi.pridetra.taz.android.platform.engine.Location;

/**
 * Class which captures gps coordinates.
 */
public class GPSProvider implements TazLocationProvider
{
	/**
	 * In milliseconds, matching android.location.Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private android.location.Location currentBestLocation = null;
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	private Location location = null;
	private LocationHandler locationHandler;

	/**
	 * Initializes GPS listener
	 * 
	 * @param manager - Location manager used to request GPS updates
	 */
	public void init(LocationManager manager)
	{
		locationManager = manager;
		// A single Location instance is reused, so the handler receives the same object on every
		// update.
		locationListener = new LocationListener()
		{
			public void onProviderEnabled(String provider)
			{
			}

			public void onProviderDisabled(String provider)
			{
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			public void onLocationChanged(android.location.Location l)
			{
				if (isBetterLocation(l, currentBestLocation))
				{
					currentBestLocation = l;
				}

				// Position, speed and bearing come from the best fix so far; it is never null here,
				// because with no previous fix the new one always wins.
				float speed = currentBestLocation.getSpeed();
				float bearing = currentBestLocation.getBearing();

				// Created lazily here or in setGameObjectId, so the two calls may happen in either
				// order without losing the id.
				if (location == null)
				{
					location = new Location(0, 0);
				}

				location.setIsAbsolute(true);
				location.setDirection(bearing);
				location.setVelocity(speed);
				location.setX(currentBestLocation.getLatitude());
				location.setY(currentBestLocation.getLongitude());
				
				// do not send uninitialized locations
				if (!Float.isNaN(bearing) && !Float.isNaN(speed) && locationHandler != null)
				{
					locationHandler.onLocationUpdated(location);
				}
			}
		};
		  
		// A minimum time and distance of 0 request every GPS update.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}
	
	public LocationManager getLocationManager()
	{
		return locationManager;
	}
	
	public void setLocationHandler(LocationHandler locationHandler)
	{
		this.locationHandler = locationHandler;
	}

	public void setGameObjectId(Integer gameObjectId)
	{
		if (location == null)
		{
			location = new Location(0, 0);
		}
		location.setGameObjectId(gameObjectId);
	}
	
	public void stopLocationUpdates()
	{
		// Requires init to have run first; before that, locationManager is null.
		locationManager.removeUpdates(locationListener);
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	 protected boolean isBetterLocation(android.location.Location location, android.location.Location currentBestLocation)
	 {
		 boolean result = false;
		 if (currentBestLocation == null)
		 {
		     // A new location is always better than no location
			 result = true;
		 }
		 else
		 {
			 // Check whether the new location fix is newer or older
			 final long timeDelta = location.getTime() - currentBestLocation.getTime();
			 final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			 final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			 final boolean isNewer = timeDelta > 0;

			 if (isSignificantlyNewer)
			 {
			     // If it's been more than two minutes since the current location, use the new location
			     // because the user has likely moved
				 result = true;
			 }
			 else if (isSignificantlyOlder)
			 {
			     // If the new location is more than two minutes older, it must be worse
				 result = false;
			 }
			 else
			 {
				 // Check whether the new location fix is more or less accurate
				 final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				 final boolean isLessAccurate = accuracyDelta > 0;
				 final boolean isMoreAccurate = accuracyDelta < 0;
				 // With the current fix at 30 m, a newer fix from the same provider is accepted at
				 // 100 m (delta 70) but rejected at 250 m (delta 220).
				 final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
				// Check if the old and new location are from the same provider
				final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
			
				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate)
				{
					result = true;
				}
				else if (isNewer && !isLessAccurate)
				{
					result = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				{
					result = true;
				}
			}
		}
		return result;
	}
	 
	/** Checks whether two providers are the same */
	 private boolean isSameProvider(String provider1, String provider2)
	 {
	     // Null-safe: two null providers count as the same.
	     if (provider1 == null)
	     {
	         return provider2 == null;
	     }
	     return provider1.equals(provider2);
	 }
}
