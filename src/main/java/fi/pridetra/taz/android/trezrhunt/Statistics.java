/*
 * Holds the summary of one game: descriptive strings for name, size, difficulty, time, team and
 * result, a length in milliseconds, and three StatValue lists for player, player total and team
 * statistics. Every field is stored and returned as given; nothing is computed or checked here.
 */
package fi.pridetra.taz.android.trezrhunt;

import java.util.ArrayList;

public class Statistics {

	private String gameName;
	private String size;
	private String difficulty;
	private String gameTime;
	private String teamName;
	private String result;
	/**
	 * An int of milliseconds tops out at 2147483647, roughly 24.8 days; it is 0 until set.
	 */
	private int gameLengthMillis;
	/**
	 * The three lists are package-visible and stay null until their setters run.
	 */
	ArrayList<StatValue> playerStats;
	ArrayList<StatValue> playerTotalStats;
	ArrayList<StatValue> teamStats;

	public String getTeamName() {
		return teamName;
	}

	public String getResult() {
		return result;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setDifficulty(String difficulty) {
		this.difficulty = difficulty;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public void setGameTime(String gameTime) {
		this.gameTime = gameTime;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * through the getter; the other two list setters behave the same.
	 */
	public void setPlayerStats(ArrayList<StatValue> playerStats) {
		this.playerStats = playerStats;
	}

	public void setPlayerTotalStats(ArrayList<StatValue> playerTotalStats) {
		this.playerTotalStats = playerTotalStats;
	}

	public void setTeamStats(ArrayList<StatValue> teamStats) {
		this.teamStats = teamStats;
	}

	public String getGameTime() {
		return gameTime;
	}

	public ArrayList<StatValue> getPlayerStats() {
		return playerStats;
	}

	public ArrayList<StatValue> getPlayerTotalStats() {
		return playerTotalStats;
	}

	public ArrayList<StatValue> getTeamStats() {
		return teamStats;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getSize() {
		return size;
	}

	public String getGameName() {
		return gameName;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public void setResult(String resultString) {
		this.result = resultString;
	}

	public int getGameLengthMillis() {
		return gameLengthMillis;
	}

	public void setGameLengthMillis(int gameLengthMillis) {
		this.gameLengthMillis = gameLengthMillis;
	}

}
