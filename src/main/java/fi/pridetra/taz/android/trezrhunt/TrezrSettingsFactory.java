/*
 * getSettings fills a fresh TrezrhuntSettings in layers. It sets shared defaults and player limits
 * by game type, then board width, game length and counts by size, then radii by size. Next it sets
 * ghost, gem, fence and challenge values by size and difficulty, and last the values derived from
 * what the earlier layers set. Each private helper changes the object it is given and returns that
 * same object. The string arrays hold display labels in the same order as the int constants, so a
 * constant can index its label.
 */
package fi.pridetra.taz.android.trezrhunt;

/**
 * Builds TrezrhuntSettings from difficulty, size and game type.
 */
public class TrezrSettingsFactory {
	//Difficulty constants
	public final static int DIFFICULTY_EASY = 0;
	public final static int DIFFICULTY_NORMAL = 1;
	public final static int DIFFICULTY_HARD = 2;
	
	//Size constants
	public final static int SIZE_S = 0;
	public final static int SIZE_M = 1;
	public final static int SIZE_L = 2;
	
	//Game type constants
	public final static int TYPE_SINGLE = 0;
	public final static int TYPE_COOP = 1;
	public final static int TYPE_VERSUS = 2;
	
	//Visibility constants
	public final static int VISIBILITY_LOCAL = 0;
	public final static int VISIBILITY_GLOBAL = 1;

	/**
	 * Indexed by the matching constants, e.g. SIZE_ITEMS[SIZE_M] is "M (300m)"; the metre figures
	 * match the gameWidth set for each size.
	 */
	public final static String[] DIFFICULTY_ITEMS = {"Easy", "Normal", "Hard" };
	public final static String[] SIZE_ITEMS = {"S (100m)", "M (300m)", "L (1000m)"};
	public final static String[] TYPE_ITEMS = {"Single", "Co-op", "Versus" };
	public final static String[] VISIBILITY_ITEMS = {"Local", "Global"};

	public final static String[] SHORT_SIZE_ITEMS = {"S", "M", "L"};


	/**
	 * 
	 * @param difficulty  DIFFICULTY_EASY, DIFFICULTY_NORMAL, DIFFICULTY_HARD
	 * @param size SIZE_S, SIZE_M, SIZE_L
	 * @param type TYPE_SINGLE, TYPE_COOP, TYPE_VERSUS
	 * @return TrezrhuntSettings for parameters
	 */
	public TrezrhuntSettings getSettings(int difficulty, int size, int type){
		// Only difficulty and size are range checked; a type outside 0 to 2 passes, matches no
		// player-count case and is then treated as multi-player for ghost speed.
		if(difficulty > DIFFICULTY_HARD || difficulty < DIFFICULTY_EASY 
				|| size > SIZE_L || size < SIZE_S){
			throw new RuntimeException("Invalid difficulty or size in " +
					"TrezrhuntSettingsFactory.getSettings, difficulty: " + difficulty + 
					", size: " + size);
		}
		TrezrhuntSettings ts = new TrezrhuntSettings();
		//Distances are given in meters
		
		//common
		ts.sizeConstant = size;
		ts.difficulty = difficulty;
		ts.gameType = type;
		ts.startingDeadlyGhosts = 0;
		ts.fences = 0d;
		// These speeds are always overwritten by the difficulty helpers reached through the size
		// switch, since the range check guarantees one of them runs.
		ts.ghostMinSpeed = 0.5d; ts.ghostMaxSpeed = 3.0d;
				
		// Single play is fixed at one player with the collision listener on; co-op and versus take
		// 2 to 6 players with it off.
		switch(ts.gameType){
		case TYPE_SINGLE: 
			ts.setMinNumOfPlayers(1);
			ts.setMaxNumOfPlayers(1);
			ts.useCollisionListener = true;
			break;
		case TYPE_COOP:
		case TYPE_VERSUS:
			ts.setMinNumOfPlayers(2);
			ts.setMaxNumOfPlayers(6);
			ts.useCollisionListener = false;
			break;
	}
		
		// size
		switch(size){
			case SIZE_S: 
				ts.gameWidth = 100d;
				// Game length is 5, 15 or 30 minutes for S, M and L.
				ts.setGameLengthInSeconds(60 * 5);
				ts.gems = 6d;
				ts.treasures = 2d;
				
				ts.ghostPenaltyIntervalMillis = 2000;
				ts.deadlyGhostIntervalSeconds = 60;
				ts.challengeLengthSeconds = 120L;
				
				getSSettings(difficulty, ts);
				break;
			case SIZE_M: 
				ts.gameWidth = 300d;
				ts.setGameLengthInSeconds(60 * 15);
				ts.gems = 8d;
				ts.treasures = 3d;
				
				ts.ghostPenaltyIntervalMillis = 5000;
				ts.deadlyGhostIntervalSeconds = 120;
				ts.challengeLengthSeconds = 240L;
				
				getMSettings(difficulty, ts);
				break;
			case SIZE_L: 
				ts.gameWidth = 1000d;
				ts.setGameLengthInSeconds(60 * 30);
				ts.gems = 10d;
				ts.treasures = 4d;
				
				ts.ghostPenaltyIntervalMillis = 15000;
				ts.deadlyGhostIntervalSeconds = 240;
				ts.challengeLengthSeconds = 360L;
				
				getLSettings(difficulty, ts);
				break;
		}
		
		//common values, partly derived from the size
		ts.centerMargin = ts.gameWidth * 0.12d;
		
		ts.mineDistance = (ts.gameWidth / 6) + ts.mineRadius;
		// Multi-player ghosts move at one fifth of the difficulty's speed.
		if(type != TYPE_SINGLE){
			// Example: normal S ends at 4.5 to 9 after its 1.5 modifier, so co-op or versus ghosts
			// move between 0.9 and 1.8.
			ts.ghostMinSpeed /= 5.0d;
			ts.ghostMaxSpeed /= 5.0d;
		}
		return ts;
	}

	/**
	 * Sets the small-board radii before the difficulty helper runs; the mine radius is 1.5 gem
	 * radii, 7.5 here, and the mine warning radius equals it.
	 */
	private TrezrhuntSettings getSSettings(int difficulty, TrezrhuntSettings ts) {
		ts.gemRadius = 5d;
		ts.treasureRadius = 5d;
		ts.treasureWarnRadius = 15d;
		ts.mineRadius = ts.gemRadius * 1.5d;
		ts.mineWarnRadius = ts.mineRadius;
		ts.fenceLength = ts.gemRadius;
		ts.ghostRadius = 4d;
		ts.playerRadius = 5d;
		
		switch(difficulty){
			case DIFFICULTY_EASY: 
				ts = getEasySSettings(ts); 
				break;
			case DIFFICULTY_NORMAL: 
				ts = getNormalSSettings(ts); 
				break;
			case DIFFICULTY_HARD: 
				ts = getHardSSettings(ts); 
				break;
		}
		return ts;
	}
	
	/**
	 * Easy leaves startingDeadlyGhosts at the 0 set in getSettings and minesPerPlayer at the
	 * settings default of 2.
	 */
	private TrezrhuntSettings getEasySSettings(TrezrhuntSettings ts) {
		ts.ghosts = 2;  ts.ghostMaxSpeed = 4.0d;  ts.ghostMinSpeed = 2.0d;
		ts.gemSpeed = 0.5d; ts.fences = 0d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 2;
		return ts;
	}

	private TrezrhuntSettings getNormalSSettings(TrezrhuntSettings ts) {
		ts.ghosts = 3; ts.ghostMaxSpeed = 6d; ts.ghostMinSpeed = 3d;
		ts.gemSpeed = 0.5d; ts.fences = 3d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 3;
		
		//Special modifiers
		ts.ghostMaxSpeed *= 1.5d; ts.ghostMinSpeed *= 1.5d; 
		// The modifier is applied after the base speeds, so the effective range is 4.5 to 9.
		ts.startingDeadlyGhosts = 1;
		return ts;
	}

	private TrezrhuntSettings getHardSSettings(TrezrhuntSettings ts) {
		ts.ghosts = 4;
		ts.fences = 6;
		ts.ghostMaxSpeed = 9d; ts.ghostMinSpeed = 4d;
		ts.gemSpeed = 0.5d; ts.fences = 6d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 4;

			//Special modifiers
			ts.ghostMaxSpeed *= 2; ts.ghostMinSpeed *= 2; 
			// Effective hard S range is 8 to 18 after doubling; the hard helpers at every size are
			// the only ones that lower minesPerPlayer to 1.
			ts.startingDeadlyGhosts = 2;
			ts.minesPerPlayer = 1;
		return ts;
	}
	
	/****************************************************************************
	 * MEDIUM SETTINGS
	 ***************************************************************************/
	private TrezrhuntSettings getMSettings(int difficulty, TrezrhuntSettings ts) {
		// Medium gem, mine, ghost and player radii are three times the small ones: 15, 22.5, 12
		// and 15.
		ts.gemRadius = 15d;
		ts.treasureRadius = 15d;
		ts.treasureWarnRadius = 9d;
		ts.mineRadius = ts.gemRadius * 1.5d;
		ts.mineWarnRadius = ts.mineRadius;
		ts.fenceLength = ts.gemRadius;
		ts.ghostRadius = 12d;
		ts.playerRadius = 15d;
		
		switch(difficulty){
			case DIFFICULTY_EASY: 
				ts = getEasyMSettings(ts); 
				break;
			case DIFFICULTY_NORMAL: 
				ts = getNormalMSettings(ts); 
				break;
			case DIFFICULTY_HARD: 
				ts = getHardMSettings(ts); 
				break;
		}
		return ts;
	}

	private TrezrhuntSettings getEasyMSettings(TrezrhuntSettings ts) {
			ts.ghosts = 3;  ts.ghostMaxSpeed = 1.8d;  ts.ghostMinSpeed = 1.2d;
			ts.gemSpeed = 0.3d; ts.fences = 0d;
			ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 2;
		return ts;
	}

	private TrezrhuntSettings getNormalMSettings(TrezrhuntSettings ts) {
		ts.ghosts = 4; ts.ghostMaxSpeed = 3.6d; ts.ghostMinSpeed = 1.8d;
		ts.gemSpeed = 0.3d; ts.fences = 3d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 3;
			//Special modifiers
			ts.ghostMaxSpeed *= 1.5d; ts.ghostMinSpeed *= 1.5d; 
			// Effective normal M range is 2.7 to 5.4 in single play, and 0.54 to 1.08 after the
			// multi-player divide.
			ts.startingDeadlyGhosts = 1;
		return ts;
	}

	private TrezrhuntSettings getHardMSettings(TrezrhuntSettings ts) {
		ts.ghosts = 5;
		ts.ghostMaxSpeed = 5.4d; ts.ghostMinSpeed = 2.4d;
		ts.gemSpeed = 0.3d; ts.fences = 6d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 4;
		//Special modifiers
		ts.ghostMaxSpeed *= 2; ts.ghostMinSpeed *= 2; 
		// Doubling gives an effective range of 4.8 to 10.8.
		ts.startingDeadlyGhosts = 2;
		ts.minesPerPlayer = 1;
		return ts;
	}
	
	/****************************************************************************
	 * LARGE SETTINGS
	 ***************************************************************************/
	private TrezrhuntSettings getLSettings(int difficulty, TrezrhuntSettings ts) {
		// Large gem, mine, ghost and player radii are ten times the small ones: 50, 75, 40 and 50.
		ts.gemRadius = 50d;
		ts.treasureRadius = 50d;
		ts.treasureWarnRadius = 15d;
		ts.mineRadius = ts.gemRadius * 1.5d;
		ts.mineWarnRadius = ts.mineRadius;
		ts.fenceLength = ts.gemRadius;
		ts.ghostRadius = 40d;
		ts.playerRadius = 50d;
		
		switch(difficulty){
			case DIFFICULTY_EASY: 
				ts = getEasyLSettings(ts); 
				break;
			case DIFFICULTY_NORMAL: 
				ts = getNormalLSettings(ts); 
				break;
			case DIFFICULTY_HARD: 
				ts = getHardLSettings(ts); 
				break;
		}
		return ts;
	}

	private TrezrhuntSettings getEasyLSettings(TrezrhuntSettings ts) {
			ts.ghosts = 4;  ts.ghostMaxSpeed = 3d;  ts.ghostMinSpeed = 2d;
			ts.gemSpeed = 0.5d; ts.fences = 0d;
			ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 2;
		return ts;
	}

	private TrezrhuntSettings getNormalLSettings(TrezrhuntSettings ts) {
		ts.ghosts = 5; ts.ghostMaxSpeed = 6d; ts.ghostMinSpeed = 3d;
		ts.gemSpeed = 0.5d; ts.fences = 3d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 3;
			//Special modifiers
			ts.ghostMaxSpeed *= 1.5d; ts.ghostMinSpeed *= 1.5d; 
			ts.startingDeadlyGhosts = 1;
		return ts;
	}

	private TrezrhuntSettings getHardLSettings(TrezrhuntSettings ts) {
		ts.ghosts = 6;
		ts.ghostMaxSpeed = 9d; ts.ghostMinSpeed = 4d;
		ts.gemSpeed = 0.5d; ts.fences = 6d;
		ts.challengeMinGemCount = 2; ts.challengeMaxGemCount = 4;
		//Special modifiers
		ts.ghostMaxSpeed *= 2; ts.ghostMinSpeed *= 2; 
		// Doubling gives 8 to 18, the same range as hard S.
		ts.startingDeadlyGhosts = 2;
		ts.minesPerPlayer = 1;
		return ts;
	}
}
