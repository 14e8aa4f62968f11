/*
 * Holds every tunable value for one game, mostly as public fields filled by
 * TrezrSettingsFactory.getSettings. toBytes and fromBytes carry only size, difficulty and game
 * type, so a receiver takes those three and keeps its own values for the rest. getGameBoundaries
 * derives the play area from gameWidth.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.GameSettings;
import fi.pridetra.taz.android.platform.engine.GameBoundaries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrezrhuntSettings extends GameSettings {
	public final static long INFO_OBJECT_TTL = 3000;

	//ghost settings
	public int ghosts = 3; 
	public double ghostRadius = 3;
	public double ghostMinSpeed = 0d;
	public double ghostMaxSpeed = 1d;
	
	public double treasures = 2d; //Number of treasures
	public double fences = 2d; //number of fences
	public double gems = 5d; //number of the gems

	public double gemSpeed = 0.5d;
	public double gemRadius = 1d;
	public double treasureRadius = 1d;
	public double treasureWarnRadius = 1d;
	public double mineRadius = 1d; 
	public double mineWarnRadius = 1d; 
	/**
	 * Stays 0 until the factory computes it as gameWidth / 6 + mineRadius.
	 */
	public double mineDistance;
	public double trapSpeed = 0.5d;
	public double centerMargin = 10d;
	public double gameWidth; //entire width of the game
	
	public double fenceLength = 5d;

	public double playerRadius;
	
	//challenge specific
	public int challengeMinGemCount = 2;
	public int challengeMaxGemCount = 2; 
	public long challengeLengthSeconds = 60L;
	/**
	 * Package-private, so only classes in this package, such as the factory, can set it.
	 */
	boolean useCollisionListener;
	
	public int gameType;
	public int visibility;
	
	public double deadlyGhostIntervalSeconds = 60d;
	public double ghostPenaltyIntervalMillis = 2000d;
	public int startingDeadlyGhosts;
	public int minesPerPlayer = 2;
	
	public int sizeConstant; //S M L
	public int difficulty; //Easy, Normal, Hard
	public double diggersNeeded = 1d;
	public double diggingTime = 2000d;
	public double diggingTimeout = 30000d;
	
	private Integer recordStoreID = null;

	public String getRecordStoreName() {
		return "Settings";
	}

	public Integer getRecordStoreID() {
		return recordStoreID;
	}

	public void setRecordStoreID(Integer recordStoreID) {
		this.recordStoreID = recordStoreID;
	}

	/**
	 * Serializes size, difficulty and game type only
	 */
	public byte[] toBytes() {
		byte[] sessionBytes = null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			// Writes three big-endian ints, 12 bytes in all, in the order fromBytes reads them; on
			// an IOException the method returns null.
			dout.writeInt(sizeConstant);		//S M L
			dout.writeInt(difficulty);			//Easy Normal Hard
			dout.writeInt(gameType);
			sessionBytes = baos.toByteArray();
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return sessionBytes;
	}

	/**
	 * Reads size, difficulty and game type written by toBytes()
	 */
	public boolean fromBytes(byte[] data) {
		boolean succeeded = false;
		try{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// Fields are assigned as they are read, so input shorter than 12 bytes throws
			// EOFException partway through, leaves the earlier fields changed and returns false.
			sizeConstant = dis.readInt();
			difficulty = dis.readInt();
			gameType = dis.readInt();
			
			succeeded = true;
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		return succeeded;
	}

	public GameBoundaries getGameBoundaries() {
		// Passes -w/2 twice, w/2 twice and w; for the M width of 300 that is -150, -150, 150, 150
		// and 300.
		double halfWidth = (gameWidth/2.0d);
		GameBoundaries boundaries = new GameBoundaries(
				-halfWidth,
				-halfWidth,
				halfWidth,
				halfWidth,
				gameWidth
		);
		return boundaries;
	}
}
