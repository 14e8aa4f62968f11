/*
 * Axis-aligned rectangle stored already widened by a margin on every side: the plain getters
 * return the widened bounds, while the Game-prefixed getters subtract the margin back out to give
 * the playable area.
 */
package fi.pridetra.taz.android.platform.engine;

public class GameBoundaries {

	private double minX;
	private double minY;
	private double maxX;
	private double maxY;
	private double margin;

	public GameBoundaries(double minX, double minY, double maxX, double maxY) {
		this(minX, minY, maxX, maxY, 0);
	}

	/**
	 * Example: minX 0, maxX 100, margin 10 stores -10 and 110, so getWidth is 120 while
	 * getGameWidth and getGameMinX give 100 and 0.
	 */
	public GameBoundaries(double minX, double minY, double maxX, double maxY, double margin) {
		this.minX = minX - margin;
		this.minY = minY - margin;
		this.maxX = maxX + margin;
		this.maxY = maxY + margin;
		this.margin = margin;
	}

	public double getGameWidth() {
		return this.maxX - this.minX - (this.margin * 2);
	}

	public double getWidth() {
		return this.maxX - this.minX;
	}

	public double getGameHeight() {
		return this.maxY - this.minY - (this.margin * 2);
	}

	public double getHeight() {
		return this.maxY - this.minY;
	}

	public double getGameMinX() {
		return this.minX + margin;
	}

	public double getMinX() {
		return this.minX;
	}

	public double getGameMaxX() {
		return this.maxX - margin;
	}

	public double getMaxX() {
		return this.maxX;
	}

	public double getGameMinY() {
		return this.minY + margin;
	}

	public double getMinY() {
		return this.minY;
	}

	public double getGameMaxY() {
		return this.maxY - margin;
	}

	public double getMaxY() {
		return this.maxY;
	}
	
	public double getMargin() {
		return this.margin;
	}
	
	/**
	 * Only the margin changes, not the stored widened bounds, so the game getters shift: after
	 * setMargin(5) on the example above, getGameMinX is -5 and getGameWidth 110.
	 */
	public void setMargin(double margin) {
		this.margin = margin;
	}
}
