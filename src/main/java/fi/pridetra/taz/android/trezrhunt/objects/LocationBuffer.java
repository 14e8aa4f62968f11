/*
 * Keeps a fixed-size ring of location samples and reports averages over them. Slots are filled up
 * front and updated in place, at most once per push interval. Only the fields switched on by the
 * setUse flags are copied. The average and direction methods always read every slot, including
 * slots that still hold their starting values.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import fi.pridetra.taz.android.platform.engine.Location;

public class LocationBuffer {

	private Location[] locations;
	private int locationIndex = 0;
	private boolean full = false;
	private boolean useCoordinates = false;
	private boolean useVelocity = false;
	private boolean useDirection = false;
	private boolean useAngle = false;
	private long lastPush = -1;
	private long pushInterval = 1000;
	
	public LocationBuffer(int size) {
		this.locations = new Location[size];
		for (int i = 0; i < locations.length; i++) {
			// Slots are filled up front, so every slot is non-null from construction. Their
			// directions start spread out at 0, 70, 140 and so on.
			locations[i] = new Location();
			
			// Spread initial directions
			locations[i].setDirection(i * 70);
			this.full = true;
		}
		this.lastPush = System.currentTimeMillis();
	}
	
	public void setPushInterval(long pushInterval) {
		this.pushInterval = pushInterval;
	}
	
	public void setUseAngle(boolean useAngle) {
		this.useAngle = useAngle;
	}
	
	public void setUseCoordinates(boolean useCoordinates) {
		this.useCoordinates = useCoordinates;
	}
	
	public void setUseDirection(boolean useDirection) {
		this.useDirection = useDirection;
	}
	
	public void setUseVelocity(boolean useVelocity) {
		this.useVelocity = useVelocity;
	}
	
	public Location[] getPositions() {
		// This returns the backing array itself, so callers see the live slots and any changes
		// they make.
		return locations;
	}
	
	public boolean isFull() {
		return full;
	}
	
	public void push(Location l) {
		long now = System.currentTimeMillis();
		// Pushes are throttled. A sample is stored only when more than pushInterval ms (1000 by
		// default) have passed since the last stored one. Others are dropped.
		if (now - lastPush > pushInterval) {
			if (useAngle) {
				locations[locationIndex].setAngle(l.getAngle());
			}
			if (useCoordinates) {
				locations[locationIndex].setX(l.getX());
				locations[locationIndex].setY(l.getY());
			}
			if (useDirection) {
				locations[locationIndex].setDirection(l.getDirection());
			}
			if (useVelocity) {
				locations[locationIndex].setVelocity(l.getVelocity());
			}
			// The index wraps to 0 after the last slot, so the oldest sample is overwritten next.
			locationIndex++;
			if (locationIndex == locations.length) {
				locationIndex = 0;
				this.full = true;
			}
			lastPush = System.currentTimeMillis();
		}
	}
	
	public double getVelocityAvg() {
		double avg = 0;
		int cnt = 0;
		// This averages across all slots, not only pushed samples.
		for (int i = 0; i < locations.length; i++) {
			final Location location = locations[i];
			avg += location.getVelocity();
			cnt++;
		}
		if (cnt > 0) {
			avg = avg / (double) cnt;
		}
		return avg;
	}
	
	/**
	 * Get the direction with the smallest sum of differences to the other
	 * directions, and that sum
	 * @return int[0] sum of differences, int[1] direction
	 */
	public int[] getDirectionData() {
		// For each slot, it sums the shortest angular distance to every other slot and keeps the
		// slot with the smallest sum. This needs at least one slot to index. For example, with
		// directions 10, 20 and 350, the sums are 30, 40 and 50, so the result is {30, 10}.
		int minSumIndex = -1;
		double minSum = Double.MAX_VALUE;
		for (int i = 0; i < locations.length; i++) {
			// Location l[i]
			final Location l = locations[i];
			double sum = 0;
			for (int j = 0; j < locations.length; j++) {
				if (i == j) {
					continue;
				}
				// other location l[j]
				final Location l2 = locations[j];
				// Difference between directions
				double dir = Math.abs(l.getDirection()-l2.getDirection());
				if (dir > 180) {
					// There's always two direction paths between two directions, choose the
					// shortest one (must substract from 360 not 180)
					//CHECKSTYLE:OFF
					dir = 360 - dir;
					//CHECKSTYLE:ON
				}
				sum += dir;
				
			}
			// A strict less-than means ties keep the earliest slot.
			if (sum < minSum) {
				minSum = sum;
				minSumIndex = i;
			}
		}
		final Location l = locations[minSumIndex];
		return new int[] {(int)minSum, (int)l.getDirection()};
	}
	
	/**
	 * This uses the same minimum-sum search as getDirectionData but returns only the chosen slot's
	 * direction, not an arithmetic mean. Directions 10 and 350 give 10, not 180.
	 */
	public double getDirectionAvg() {
		int minSumIndex = -1;
		double minSum = Double.MAX_VALUE;
		for (int i = 0; i < locations.length; i++) {
			// Location l[i]
			final Location l = locations[i];
			double sum = 0;
			for (int j = 0; j < locations.length; j++) {
				if (i == j) {
					continue;
				}
				// other location l[j]
				final Location l2 = locations[j];
				// Difference between directions
				double dir = Math.abs(l.getDirection()-l2.getDirection());
				if (dir > 180) {
					// There's always two direction paths between two directions, choose the
					// shortest one (must substract from 360 not 180)
					//CHECKSTYLE:OFF
					dir = 360 - dir;
					//CHECKSTYLE:ON
				}
				sum += dir;	
			}
			if (sum < minSum) {
				minSum = sum;
				minSumIndex = i;
			}
		}
		final Location l = locations[minSumIndex];
		return l.getDirection();
	}
	
	public double getAngleAvg() {
		double avg = 0;
		int cnt = 0;
		for (int i = 0; i < locations.length; i++) {
			final Location location = locations[i];
			avg += location.getAngle();
			cnt++;
		}
		if (cnt > 0) {
			avg = avg / (double) cnt;
		}
		return avg;
	}
	
	/**
	 * X and Y are summed into a new Location and divided by the slot count.
	 */
	public Location getAvgCoordinates() {
		Location avg = new Location();
		int cnt = 0;
		for (int i = 0; i < locations.length; i++) {
			final Location location = locations[i];
			avg.setX(avg.getX() + location.getX());
			avg.setY(avg.getY() + location.getY());
			cnt++;
		}
		if (cnt > 0) {
			avg.setX(avg.getX() / cnt);
			avg.setY(avg.getY() / cnt);
		}
		return avg;
	}
	
	@Override
	public String toString() {
		String str = "LocationBuffer [";
		for (int i = 0; i < locations.length; i++) {
			final Location l = locations[i];
			str += "\n" + i + ":" + l;
		}
		str += "\n]";
		return str;
	}
}
