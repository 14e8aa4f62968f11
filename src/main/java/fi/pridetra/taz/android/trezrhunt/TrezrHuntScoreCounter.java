/*
 * Turns the per-type point counts kept by GameScoreCounter into game scores. getScorePerPoint
 * gives the value of one point of each TrezrHuntScoreType constant, with challenge values scaled
 * by the board size given to the constructor. getStats multiplies counts by those values to build
 * five summary rows: gems, traps, challenges, distance and penalty. The game type chosen at
 * construction decides which co-op, versus or single-player mine types feed the trap and penalty
 * rows. The stats list is built on the first getStats call and then reused, so it reflects the
 * counts as they stood at that call.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.GameScoreCounter;

import java.util.ArrayList;

public class TrezrHuntScoreCounter extends GameScoreCounter {
	/**
	 * Built lazily by getStats; stays null until its first call.
	 */
	private ArrayList<StatValue> statistics; 
	/**
	 * One of the TrezrSettingsFactory SIZE_ constants; getScorePerPoint throws for challenge types
	 * if it is anything else.
	 */
	private int size;
	/**
	 * One of the TrezrSettingsFactory TYPE_ constants; picks which mine score types feed the Traps
	 * and Penalty rows.
	 */
	private int gameType;
	public TrezrHuntScoreCounter(TrezrHuntScoreType gameScoreType,
			Integer playerId, int difficulty, int size, int gameType) {
		super(gameScoreType, playerId);
		this.size = size;
		this.gameType = gameType;
	}
	
	/**
	 * Returns the inherited score array itself, so writes by the caller change this counter's
	 * counts.
	 */
	public double[] getPointCounts() {
		return score;
	}	
	
	/**
	 * Rows come out in the fixed order Gems, Traps, Chall., Distance, Penalty, each holding a
	 * count and a score truncated to int. Later calls return the same list even if points were
	 * added or removed in between.
	 */
	public ArrayList<StatValue> getStats(boolean joystickMode) {
		if(statistics==null){
			statistics = new ArrayList<StatValue>();
			
			double diamondCount = getPoints(TrezrHuntScoreType.GEM_DIAMOND);
			double emeraldCount = getPoints(TrezrHuntScoreType.GEM_EMERALD);
			double rubyCount = getPoints(TrezrHuntScoreType.GEM_RUBY);

			double dScore = diamondCount * getScorePerPoint(TrezrHuntScoreType.GEM_DIAMOND);
			double eScore = emeraldCount * getScorePerPoint(TrezrHuntScoreType.GEM_EMERALD);
			double rScore = rubyCount * getScorePerPoint(TrezrHuntScoreType.GEM_RUBY);

			// Example: 2 diamonds and 3 rubies give count 5 and score 2*200 + 3*50 = 550.
			StatValue v = new StatValue("Gems", (int)(diamondCount + emeraldCount + rubyCount), (int)(dScore + eScore + rScore));
			statistics.add(v);
			
			double mineCount = getPoints(TrezrHuntScoreType.MINE_SUCCESS) + getPoints(TrezrHuntScoreType.MINE_SUCCESS_W_DELAY);
			double mineScore = getPoints(TrezrHuntScoreType.MINE_SUCCESS) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS);
			
			mineScore += getPoints(TrezrHuntScoreType.MINE_SUCCESS_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_W_DELAY);
			// Every game type counts the plain mine successes, and co-op or versus add their own
			// kinds on top. A single game with one MINE_SUCCESS and one MINE_SUCCESS_W_DELAY gives
			// count 2 and score 500 + 200 = 700.
			switch(gameType){
				case TrezrSettingsFactory.TYPE_COOP:
					mineCount += getPoints(TrezrHuntScoreType.MINE_SUCCESS_COOP) + 
					getPoints(TrezrHuntScoreType.MINE_SUCCESS_COOP_W_DELAY);
					mineScore += getPoints(TrezrHuntScoreType.MINE_SUCCESS_COOP) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_COOP);
					mineScore += getPoints(TrezrHuntScoreType.MINE_SUCCESS_COOP_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_COOP_W_DELAY);
					break;
				case TrezrSettingsFactory.TYPE_VERSUS:
					mineCount += getPoints(TrezrHuntScoreType.MINE_SUCCESS_VERSUS) + 
					getPoints(TrezrHuntScoreType.MINE_SUCCESS_VERSUS_W_DELAY);
					mineScore += getPoints(TrezrHuntScoreType.MINE_SUCCESS_VERSUS) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_VERSUS);
					mineScore += getPoints(TrezrHuntScoreType.MINE_SUCCESS_VERSUS_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_VERSUS_W_DELAY);
					break;
				case TrezrSettingsFactory.TYPE_SINGLE:
				default:
					break;
			}
			
			StatValue v1 = new StatValue("Traps", (int)mineCount, (int)mineScore);
			statistics.add(v1);
			
			double m_25 = getPoints(TrezrHuntScoreType.CHALLENGE_25);
			double m_50 = getPoints(TrezrHuntScoreType.CHALLENGE_50);
			double m_75 = getPoints(TrezrHuntScoreType.CHALLENGE_75);
			double m_100 = getPoints(TrezrHuntScoreType.CHALLENGE_100);
			
			// Each challenge tier is valued by board size and a tier factor; on an M board one
			// CHALLENGE_25 is worth 400 * 5 = 2000, while one CHALLENGE_100 is worth 400.
			double challengeTotalScore = m_25 * getScorePerPoint(TrezrHuntScoreType.CHALLENGE_25);
			challengeTotalScore += getScorePerPoint(TrezrHuntScoreType.CHALLENGE_50) * m_50;
			challengeTotalScore += getScorePerPoint(TrezrHuntScoreType.CHALLENGE_75) * m_75;
			challengeTotalScore += getScorePerPoint(TrezrHuntScoreType.CHALLENGE_100) * m_100;
			
			StatValue v2 = new StatValue("Chall.", (int)(m_25 + m_50 + m_75 + m_100), (int)challengeTotalScore);
			statistics.add(v2);

			double distance = getPoints(TrezrHuntScoreType.WALK_POINTS);
			
			StatValue v3 = new StatValue("Distance", (int)distance, (int)(getScorePerPoint(TrezrHuntScoreType.WALK_POINTS) * distance));
			statistics.add(v3);
			
			double areaPCnt = getPoints(TrezrHuntScoreType.AREA_PENALTY);
			double ghostPCnt = getPoints(TrezrHuntScoreType.GHOST);
			double minePenalty = 0;
			int minesHit = 0;
			// Unlike the trap row, each game type here reads only its own mine-hit types, so
			// single-player hits are not counted in co-op or versus games.
			switch(gameType){
				case TrezrSettingsFactory.TYPE_SINGLE:
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT);
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT_W_DELAY);
					minePenalty = getPoints(TrezrHuntScoreType.MINE_HIT) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT);
					minePenalty += getPoints(TrezrHuntScoreType.MINE_HIT_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT_W_DELAY);
					break;
				case TrezrSettingsFactory.TYPE_COOP:
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT_COOP);
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT_COOP_W_DELAY);
					minePenalty = getPoints(TrezrHuntScoreType.MINE_HIT_COOP) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT_COOP);
					minePenalty += getPoints(TrezrHuntScoreType.MINE_HIT_COOP_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT_COOP_W_DELAY);
					break;
				case TrezrSettingsFactory.TYPE_VERSUS:
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT_VERSUS);
					minesHit += getPoints(TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY);
					minePenalty = getPoints(TrezrHuntScoreType.MINE_HIT_VERSUS) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT_VERSUS);
					minePenalty += getPoints(TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY) * getScorePerPoint(TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY);
					break;
				default:
					break;
			}
			
			//Penalties are summed as absolute values and shown negative
			
			double penaltyScore = Math.abs(getScorePerPoint(TrezrHuntScoreType.AREA_PENALTY) * areaPCnt);
			penaltyScore += Math.abs(minePenalty);
			penaltyScore += Math.abs(getScorePerPoint(TrezrHuntScoreType.GHOST) * ghostPCnt);
			penaltyScore *= -1;
			// Example in a single game: 3 area penalties, 2 ghosts and 1 mine hit give count 6 and
			// score -(30 + 200 + 50) = -280.
			StatValue v4 = new StatValue("Penalty", (int)(areaPCnt + ghostPCnt + minesHit), (int)penaltyScore);
			statistics.add(v4);
		}
		return statistics;
	}

	/**
	 * @param type one of the TrezrHuntScoreType constants
	 * @return score for one point of the given type
	 */
	@Override
	public double getScorePerPoint(int type){
		// Unknown types fall to the default and throw, so a new TrezrHuntScoreType constant needs
		// a case here before it can be priced.
		double points = 0.0d;
		switch(type){
			case TrezrHuntScoreType.GEM_DIAMOND:
			case TrezrHuntScoreType.MINE_SUCCESS_W_DELAY:
				points = 200;
				break;
			case TrezrHuntScoreType.GEM_RUBY:
				points = 50;
				break;
			case TrezrHuntScoreType.GEM_EMERALD:
				points = 25;
				break;
			case TrezrHuntScoreType.MINE_SUCCESS:
				points = 500;
				break;
			case TrezrHuntScoreType.MINE_HIT:
			case TrezrHuntScoreType.MINE_HIT_W_DELAY:
				points = -200;
				break;
			case TrezrHuntScoreType.MINE_HIT_COOP:
			case TrezrHuntScoreType.MINE_HIT_COOP_W_DELAY:
			case TrezrHuntScoreType.MINE_HIT_VERSUS:
				points = -100;
				break;
			case TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY:
				points = -25;
				break;
			case TrezrHuntScoreType.MINE_SUCCESS_COOP:
			case TrezrHuntScoreType.MINE_SUCCESS_COOP_W_DELAY:
				points = 100;
				break;
			case TrezrHuntScoreType.MINE_SUCCESS_VERSUS:
				points = 100;
				break;
			case TrezrHuntScoreType.MINE_SUCCESS_VERSUS_W_DELAY:
				points = 25;
				break;
			case TrezrHuntScoreType.WALK_POINTS:
				points = 1;
				break;
			case TrezrHuntScoreType.GHOST:
				points = -25;
				break;
			case TrezrHuntScoreType.CHALLENGE_25:
			case TrezrHuntScoreType.CHALLENGE_50:
			case TrezrHuntScoreType.CHALLENGE_75:
			case TrezrHuntScoreType.CHALLENGE_100:
				// Smaller challenge tiers are worth more per point: factor 5, 3, 2 and 1 for the
				// 25, 50, 75 and 100 tiers, multiplied by 200, 400 or 600 for S, M or L.
				double factor = 1.0d;
				switch (type) {
				case TrezrHuntScoreType.CHALLENGE_25 : factor = 5.0d; break;
				case TrezrHuntScoreType.CHALLENGE_50 : factor = 3.0d; break;
				case TrezrHuntScoreType.CHALLENGE_75 : factor = 2.0d; break;
				default: factor = 1.0d;
				}
				switch(size){
					case TrezrSettingsFactory.SIZE_S :
						points = 200 * factor; break;
					case TrezrSettingsFactory.SIZE_M :
						points = 400 * factor; break;
					case TrezrSettingsFactory.SIZE_L :
						points = 600 * factor; break;
					default:
						throw new RuntimeException("size type " + size + " is not defined in TrezrScoreCounter.getScorePerPoint(CHALLENGE)");
				}
				break;
			case TrezrHuntScoreType.AREA_PENALTY:
				points = -10;
				break;
			// Bandit points are recognised but worth nothing, so they never change a total.
			case TrezrHuntScoreType.BANDIT:
				points = 0;
				break;
			default:
				throw new RuntimeException("Score type " + type + " is not defined in TrezrScoreCounter.getScorePerPoint");
		}
		return points;
	}

	public void removePoints() {
		// Zeroes every count in place; the cached statistics list is not rebuilt by this.
		for(int i = 0; i < score.length ; i++){
			score[i] = 0;
		}
	}

}
