/*
 * Mutable record of a player joining or leaving, queued through
 * TrezrEventSource.addPlayerJoinEvent.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling.events;

public class PlayerJoinEvent {
	/**
	 * type holds JOINED or LEFT. The empty constructor leaves type at 0, which is JOINED, and
	 * player null.
	 */
	public static final int JOINED = 0, LEFT = 1;
	private int type;
	private String player;

	public PlayerJoinEvent() {

	}
	
	public PlayerJoinEvent(int type, String player) {
		this.type = type;
		this.player = player;
	}
	
	public String getPlayer() {
		return player;
	}

	public int getType() {
		return type;
	}
	
	public void setPlayer(String player) {
		this.player = player;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
