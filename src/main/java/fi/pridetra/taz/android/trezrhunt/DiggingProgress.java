/*
 * Tracks which players of one team are digging one treasure and when that treasure was found. Each
 * record is identified by a key built from the team id and treasure id. Players are stored in a
 * map keyed by player id, so adding the same id twice keeps the first object.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;

import j2me.util.Collection;
import j2me.util.HashMap;

public class DiggingProgress {
	private int teamId;
	private HashMap players;
	private Treasure treasure;
	private long foundTimestamp;

	public DiggingProgress(int teamId, Treasure treasure, long foundTimestamp) {
		players = new HashMap();
		this.teamId = teamId;
		this.treasure = treasure;
		this.foundTimestamp = foundTimestamp;

	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public Collection getPlayers() {
		return players.values();
	}

	public void addPlayer(Player player) {
		if (!players.containsKey(player.getId())) {
			players.put(player.getId(), player);
		}
	}

	public void removePlayer(Player player) {
		if (players.containsKey(player.getId())) {
			players.remove(player.getId());
		}
	}

	public long getFoundTimestamp() {
		return foundTimestamp;
	}

	public void setFoundTimestamp(long foundTimestamp) {
		this.foundTimestamp = foundTimestamp;
	}

	public Treasure getTreasure() {
		return treasure;
	}

	public void setTreasure(Treasure treasure) {
		this.treasure = treasure;
	}

	/**
	 * treasure must be set; e.g. team 3 with treasure 17 gives "3_17".
	 */
	public String getKey() {
		return generateDiggingKey(teamId, treasure.getId());
	}

	/**
	 * Static so callers can build the same key for a lookup without holding an instance.
	 */
	public static String generateDiggingKey(int teamId, int treasureId) {
		return new StringBuilder(String.valueOf(teamId)).append("_")
				.append(treasureId).toString();
	}

}
