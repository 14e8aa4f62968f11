/*
 * Describes a triggered mine, identified by its mine id; the trapped player or ghost, the setter
 * and whether the hit was instant are filled in afterwards through setters.
 */
package fi.pridetra.taz.android.trezrhunt.events;

public class MineHitEvent extends GameEvent {

	private Integer mineId;
	private Integer playerId;
	private Integer ghostId;
	/**
	 * Package-private, and false unless given to the two-argument constructor or to setInstantHit.
	 */
	boolean instantHit = false;
	/**
	 * Stays null unless set; MultiplayerHandler looks the setter up by this id.
	 */
	private Integer setterId = null;
	
	public MineHitEvent(Integer mineId) {
		this.mineId = mineId;
	}
	
	public MineHitEvent(Integer mineId, boolean isInstant) {
		this.mineId = mineId;
		this.instantHit = isInstant;
	}

	public Integer getSetterId() {
		return setterId;
	}

	public void setSetterId(Integer setterId) {
		this.setterId = setterId;
	}
	
	public Integer getGhostId() {
		return ghostId;
	}
	
	public Integer getMineId() {
		return mineId;
	}
	
	public Integer getPlayerId() {
		return playerId;
	}
	
	public void setGhostId(Integer ghostId) {
		this.ghostId = ghostId;
	}
	
	public void setInstantHit(boolean instantHit) {
		this.instantHit = instantHit;
	}
	
	public void setMineId(Integer mineId) {
		this.mineId = mineId;
	}
	
	
	public void setPlayerId(Integer playerId) {
		this.playerId = playerId;
	}



	public boolean wasInstantHit() {
		return this.instantHit;
	}
}
