/*
 * Describes a ghost touching a player in one of two forms: with the objects themselves, read by
 * SinglePlayerHandler, or with their ids, read by MultiplayerHandler; the unused pair stays null.
 */
package fi.pridetra.taz.android.trezrhunt.events;

import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Player;

public class GhostHitEvent extends GameEvent {

	private Player player;
	private Ghost ghost;
	private Integer playerId = null;
	private Integer ghostId = null;
	
	public GhostHitEvent(Ghost ghost, Player player) {
		this.ghost = ghost;
		this.player = player;
	}

	/**
	 * Leaves the Ghost and Player fields null until they are set through the setters.
	 */
	public GhostHitEvent(Integer ghostId, Integer playerId) {
		this.ghostId = ghostId;
		this.playerId = playerId;
	}
	
	public Integer getPlayerId() {
		return playerId;
	}

	public Integer getGhostId() {
		return ghostId;
	}
	
	public void setGhost(Ghost ghost) {
		this.ghost = ghost;
	}
	
	public Ghost getGhost() {
		return ghost;
	}
	
	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}
}
