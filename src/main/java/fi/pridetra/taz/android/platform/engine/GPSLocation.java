package fi.pridetra.taz.android.platform.engine;

/**
 * A point on the earth, taken from an absolute Location (latitude in x, longitude in y).
 */
public class GPSLocation {
    private final double latitude;
    private final double longitude;

    public GPSLocation(Location absolute) {
        this.latitude = absolute.getX();
        this.longitude = absolute.getY();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
