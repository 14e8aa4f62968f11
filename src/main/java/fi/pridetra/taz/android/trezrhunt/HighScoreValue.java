/*
 * Holds the result of one game (score, time, distance, calories, game settings and player data)
 * and persists it through the Storable interface under the record store name "HighScore". toBytes
 * and fromBytes write and read a fixed sequence of fields with Java data streams, so the two must
 * keep the same order. Only ten fields take part: gameLength, gameType, licensorId, dbId and the
 * origo coordinates live only in memory. recordStoreID starts null and changes only through
 * setRecordStoreID, and compareTo orders results by score alone.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.storage.Storable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HighScoreValue implements Storable, Comparable<HighScoreValue>{

	private double score;
    private int size;
    private long gameLength;
    private int gameType;
    private int difficulty;
    private int simultaneousBalls;
    private long time;
    private int distance;
    private double calories;
    private String gameCode;
    private String licensorId;
    private String playerName;
    private int dbId;
	/**
	 * The origin coordinates default to 0.0 and are not written by toBytes, so they last only as
	 * long as this object.
	 */
	private double origoLat = 0.0;
	private double origoLng = 0.0;
	private boolean uploaded = false;
	/**
	 * Stays null until the record store hands an id to setRecordStoreID; nothing else in this
	 * class sets it.
	 */
	private Integer recordStoreID = null;


    public HighScoreValue(){
    	
    }
    
	/**
	 * Sets only the four measured values; settings, codes and names keep their Java defaults (0,
	 * 0.0 or null) until their setters are called.
	 */
	public HighScoreValue(double score, long time, int distance, double calories){
		this.score = score;
		this.time = time;
		this.distance = distance;
		this.calories = calories;
		this.uploaded = false;
	}
	
    public long getGameLength() {
		return gameLength;
	}

    public int getGameType() {
		return gameType;
	}

	public void setGameType(int gameType) {
		this.gameType = gameType;
	}
	
    public void setGameLength(long gameLength) {
		this.gameLength = gameLength;
	}

	public String getLicensorId() {
		return licensorId;
	}

	public void setLicensorId(String licensorId) {
		this.licensorId = licensorId;
	}

	public void setOrigoLng(double origoLng) {
		this.origoLng = origoLng;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setOrigoLat(double origoLat) {
		this.origoLat = origoLat;
	}
	
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getSimultaneousBalls() {
		return simultaneousBalls;
	}

	public int getDifficulty() {
		return difficulty;
	}
	
	public void setSize(int size) {
		this.size = size;
	}

	public void setSimultaneousBalls(int simultaneousBalls) {
		this.simultaneousBalls = simultaneousBalls;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}
	
	public void setTime(long time) {
		this.time = time;
	}

	public void setScore(double score) {
		this.score = score;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setCalories(double calories) {
		this.calories = calories;
	}

	public double getCalories() {
		return calories;
	}

	public int getDistance() {
		return distance;
	}


	public double getScore() {
		return score;
	}
	
	public long getTime() {
		return time;
	}


	@Override
	public String getRecordStoreName() {
		return "HighScore";
	}

	@Override
	public Integer getRecordStoreID() {

		return recordStoreID;
	}


	@Override
	public void setRecordStoreID(Integer id) {
		recordStoreID = id;
	}

	@Override
	public byte[] toBytes() {
		// Layout in order: double score, long time, int distance, double calories, ints size,
		// difficulty and simultaneousBalls, two modified-UTF strings each with a two-byte length
		// prefix, then one boolean byte. That is 40 fixed bytes before the strings, so gameCode
		// "ABC" and player "P1" give 40 + 5 + 4 + 1 = 50 bytes.
		byte[] data = null;
		try{
	       ByteArrayOutputStream outbs = new ByteArrayOutputStream();
	       DataOutputStream dos = new DataOutputStream(outbs);
	       dos.writeDouble(score);
	       dos.writeLong(time);
	       dos.writeInt(distance);
	       dos.writeDouble(calories);
	       dos.writeInt(size);
	       dos.writeInt(difficulty);
	       dos.writeInt(simultaneousBalls);
	       dos.writeUTF(gameCode);
	       dos.writeUTF(playerName);
	       dos.writeBoolean(uploaded);
	       // Closing flushes the DataOutputStream into outbs before its bytes are taken; on an
	       // IOException the method returns null rather than a partial array.
	       dos.close();
	       data = outbs.toByteArray();
		}
		catch(IOException ex){
			data = null;
			ex.printStackTrace();
		}
		
		return data;
	}

	@Override
	public boolean fromBytes(byte[] data){
		// Fields are overwritten one by one as they are read. If the data is shorter than the
		// toBytes layout, a read throws and the method returns false, with the fields read so far
		// already replaced and the rest unchanged.
		boolean succeeded = false;
		try {
			ByteArrayInputStream inbs = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(inbs);
			
			score = dis.readDouble();
			time = dis.readLong();
			distance = dis.readInt();
			calories = dis.readDouble();
			size = dis.readInt();
			difficulty = dis.readInt();
			simultaneousBalls = dis.readInt();
			gameCode = dis.readUTF();
			playerName = dis.readUTF();
			uploaded = dis.readBoolean();
			dis.close();
			inbs.close();
			succeeded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return succeeded;
	}
	
	
	
	@Override
	public int compareTo(HighScoreValue o) {
		// Ascending by score only: 5.0 against 7.5 gives -1, equal scores give 0, and sorting puts
		// the lowest score first; ties are not broken by any other field.
		return (getScore() == o.getScore() ? 0 : (getScore() < o.getScore() ? -1 : 1));
	}

	public String getGameCode() {
		return gameCode;
	}

	public double getOrigoLat() {
		return origoLat;
	}

	public double getOrigoLng() {
		return origoLng;
	}

	public String getPlayerName() {
		return playerName;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
}
