/*
 * Holds one on-screen message: its text, the id of the object it belongs to, a timestamp, a
 * position, and whether it should be centred on screen.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

public class InfoObject
{
	private boolean alignToCenter=false;
	private long timestamp;
	private String value;
	Integer objectId;
	private double x;
	private double y;
	
	public InfoObject(Integer playerId, String value, long timestamp, double x, double y) {
		// Without an explicit flag, the message defaults to being centred.
		this(playerId, value, timestamp, x, y, true);
	}
	
	public InfoObject(Integer playerId, String value, long timestamp, double x, double y, boolean align) {
		this.timestamp=timestamp;
		this.value=value;
		this.x = x;
		this.y = y;
		this.objectId=playerId;
		this.alignToCenter=align;
	}
	
	/**
	 * Show infoObject in center of screen
	 * @param value
	 * @param timestamp
	 */
	public InfoObject(Integer playerId, String value, long timestamp) {
			this.timestamp=timestamp;
			this.value=value;
			this.objectId=playerId;
			// Centred messages get position (0,0), since alignment decides where they appear.
			this.alignToCenter=true;
			this.x=0;
			this.y=0;
	}
	 
	public boolean alignToCenter() {
		return alignToCenter;
	}

	
	public void setAlignToCenter(boolean alignToCenter) {
		this.alignToCenter = alignToCenter;
	}
	

	public Integer getObjectId() {
		return objectId;
	}

	public double getY() {
		return y;
	}

	public double getX() {
		return x;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getValue() {
		return value;
	}
}
