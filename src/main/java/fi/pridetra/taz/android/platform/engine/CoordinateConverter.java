/*
 * Converts GPS latitude and longitude into local planar coordinates in meters relative to an origo
 * point, with x growing east and y growing north.
 */
package fi.pridetra.taz.android.platform.engine;

public class CoordinateConverter {

	private GameBoundaries gameBoundaries;

	private static final double globeInMeters = 40008000;

	private GPSLocation origo = null;

	public CoordinateConverter(GameBoundaries gameBoundaries) {
		this.gameBoundaries = gameBoundaries;
	}

	public CoordinateConverter(GameBoundaries gameBoundaries, GPSLocation origo) {
		this(gameBoundaries);
		this.setOrigo(origo);
	}

	public final void setOrigo(GPSLocation origo) {

		this.origo = origo;
	}

	public final boolean isOrigoSet() {
		return this.origo != null;
	}

	/**
	 * Writes into the caller's location rather than returning one, and throws if boundaries or
	 * origo is missing. Example: a point 0.001° north of origo gives y = 0.001 / 8.9982E-6 ≈ 111.1
	 * m; at origo latitude 60° the longitude step doubles, so 0.001° east gives x ≈ 55.6 m.
	 */
	public final void gpsLocationToInternal(double latitude, double longitude, Location location) {
		if (this.gameBoundaries != null && origo != null) {

			// Degrees per meter (360 / globe circumference); longitude scaled by cos(latitude).
			double divider_w = (8.998200359928014E-6 / Math.cos(Math.toRadians(origo.getLatitude())));
			double divider_h = (8.998200359928014E-6);

			location.setX(-1 * (origo.getLongitude() - longitude) / divider_w);
			location.setY(-1 * (origo.getLatitude() - latitude) / divider_h);
		}
		else {
			throw new RuntimeException("No origo set");
		}
	}

	public GPSLocation getOrigo() {
		return this.origo;
	}
}
