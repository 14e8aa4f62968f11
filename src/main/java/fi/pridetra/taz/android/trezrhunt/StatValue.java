/*
 * Mutable holder for one statistic: a string key paired with a count and a points value, both
 * doubles, each read and replaced through plain getters and setters.
 */
package fi.pridetra.taz.android.trezrhunt;

public class StatValue {

	private String key;
	private double count;
	private double points;

	public StatValue(String key, double count, double points) {
		this.key = key;
		this.count = count;
		this.points = points;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCount(double count) {
		this.count = count;
	}

	public double getCount() {
		return count;
	}

	public String getKey() {
		return key;
	}

	public double getPoints() {
		return points;
	}

}
