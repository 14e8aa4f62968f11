/*
 * Client event carrying a text message, always reported as GAME_SPECIFIC, with the game's own
 * subtype kept separately in gameSpecificType using the constants below.
 */
package fi.pridetra.taz.android.trezrhunt.events;

import fi.pridetra.taz.android.platform.ClientEventTypes;
import fi.pridetra.taz.android.platform.events.ClientEvent;

public class TrezrStringEvent extends ClientEvent {

	private String stringValue;
	/**
	 * Defaults to 0, which equals SCORE_UPDATED, when setGameSpecificType is never called.
	 */
	private int gameSpecificType;
	
	public static final int SCORE_UPDATED = 0;
	public static final int TREASURE_DIGGED = 1;
	public static final int TREASURE_WARNING = 2;
	public static final int TREASURE_BANDIT = 3;
	public static final int MISSION_SUCCESS = 4;
	
	public TrezrStringEvent(String value) {
		this.stringValue = value;
	}

	public void setStringValue(String value) {
		this.stringValue = value;
	}
	
	public String getStringValue() {
		return this.stringValue;
	}

	public void setGameSpecificType(int value) {
		this.gameSpecificType = value;
	}
	
	public int getGameSpecificType() {
		return this.gameSpecificType;
	}
	
	/**
	 * Receivers tell these events apart by getGameSpecificType, since this value never changes.
	 */
	@Override
	public int getType() {
		return ClientEventTypes.GAME_SPECIFIC;
	}
}
