/*
 * Plain data holder with one getter and setter per field and no other logic. Every field keeps
 * Java's default (null, 0 or 0f) until it is set, so a row that never sets a field reads that
 * default back. Which fields a row fills depends on the layout that shows it.
 */
package fi.pridetra.taz.android.trezrhunt;

/**
 * One row of an InteractiveArrayAdapter list: a game, a player, a game code, a high score or a
 * statistics row; each layout shows its own fields.
 */
public class ListModel {

	private String name;
	private int id;
	private String gameCode;
	private int type;
	private int rank;
	private int points;
	/**
	 * This is a float, unlike the int counters around it, so a score row can hold a fractional
	 * value.
	 */
	private float scoreCount;
	private String scoreKey;
	private int size;
	private int difficulty;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public float getScoreCount() {
		return scoreCount;
	}

	public void setScoreCount(float scoreCount) {
		this.scoreCount = scoreCount;
	}

	public String getScoreKey() {
		return scoreKey;
	}

	public void setScoreKey(String scoreKey) {
		this.scoreKey = scoreKey;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}
}
