/*
 * Records a gem collection: the gem and collector ids, plus the gem type and location in the full
 * form.
 */
package fi.pridetra.taz.android.trezrhunt.events;

import fi.pridetra.taz.android.platform.engine.Location;

public class GemCollectedEvent extends GameEvent {

	private Integer collectorId;
	private Integer gemId;
	private int gemType;
	private Location gemLocation;
	
	public GemCollectedEvent(int gemType, Integer gemId, Integer playerId,
			Location location) {
		this.gemType = gemType;
		this.gemId = gemId;
		this.collectorId = playerId;
		this.gemLocation = location;
	}

	/**
	 * The id-only form leaves the gem type at 0 and the location null; MultiplayerHandler skips
	 * its popup when the location is null.
	 */
	public GemCollectedEvent(Integer gemId, Integer playerId) {
		this.gemId = gemId;
		this.collectorId = playerId;
	}

	public Integer getCollectorId() {
		return collectorId;
	}
	
	public Location getGemLocation() {
		return gemLocation;
	}

	public int getGemType() {
		return gemType;
	}
	
	public Integer getGemId() {
		return gemId;
	}
}
