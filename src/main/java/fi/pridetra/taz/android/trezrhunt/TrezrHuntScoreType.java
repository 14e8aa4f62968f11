/*
 * Names the 23 score categories as consecutive int codes 0 through 22, which TrezrHuntScoreCounter
 * uses when reading counts and pricing them; getScoreTypeCount reports how many there are.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.GameScoreType;

public class TrezrHuntScoreType extends GameScoreType {
	public static final int GEM_DIAMOND = 0;
	public static final int GEM_RUBY = 1;
	public static final int GEM_EMERALD = 2;
	public static final int MINE_HIT = 3;
	public static final int BANDIT = 4;
	public static final int WALK_POINTS = 5;
	public static final int GHOST = 6;
	public static final int MINE_SUCCESS = 7;
	public static final int MINE_SUCCESS_W_DELAY = 8;
	public static final int AREA_PENALTY = 9;
	public static final int CHALLENGE_25 = 10;
	public static final int CHALLENGE_50 = 11;
	public static final int CHALLENGE_75 = 12;
	public static final int CHALLENGE_100 = 13;
	public static final int MINE_HIT_VERSUS = 14;
	public static final int MINE_HIT_VERSUS_W_DELAY = 15;
	public static final int MINE_SUCCESS_VERSUS = 16;
	public static final int MINE_SUCCESS_VERSUS_W_DELAY = 17;
	public static final int MINE_HIT_COOP = 18;
	public static final int MINE_HIT_COOP_W_DELAY = 19;
	public static final int MINE_SUCCESS_COOP = 20;
	public static final int MINE_SUCCESS_COOP_W_DELAY = 21;
	public static final int MINE_HIT_W_DELAY = 22;
	
	@Override
	public int getScoreTypeCount() {
		// Equals the highest code, MINE_HIT_W_DELAY = 22, plus one; a new constant needs the next
		// code and this count raised with it.
		return 23;
	}
}
