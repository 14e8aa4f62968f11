/*
 * Reports a treasure outcome for one player, typed by a TreasureEventType code; the bandit flag,
 * total score and stats are attached later by setters, before the handlers turn the event into
 * messages or shared gems.
 */
package fi.pridetra.taz.android.trezrhunt.events;

import fi.pridetra.taz.android.trezrhunt.StatValue;

import java.util.List;

public class TreasureEvent extends GameEvent {

	private Integer playerId;
	/**
	 * Stays 0.0 until setTotalScore is called; MultiplayerHandler prints it straight into the
	 * message text.
	 */
	private double totalScore;
	/**
	 * Null until setStats is called, and handed to the game as it is.
	 */
	private List<StatValue> stats;
	private Integer treasureId;
	private int type;
	private boolean bandit = false;
	
	public TreasureEvent(Integer treasureId, Integer playerId, int type) {
		this.treasureId = treasureId;
		this.playerId = playerId;
		this.type = type;
	}
	
	public boolean isBandit() {
		return bandit;
	}

	public void setBandit(boolean bandit) {
		this.bandit = bandit;
	}

	public double getTotalScore() {
		return totalScore;
	}

	public List<StatValue> getStats() {
		return stats;
	}

	public Integer getPlayerId() {
		return playerId;
	}

	public void setPlayerId(Integer playerId) {
		this.playerId = playerId;
	}
	
	public Integer getTreasureId() {
		return treasureId;
	}

	public void setTreasureId(Integer treasureId) {
		this.treasureId = treasureId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStats(List<StatValue> stats) {
		this.stats = stats;
	}
	
	public void setTotalScore(double totalScore) {
		this.totalScore = totalScore;
	}

}
