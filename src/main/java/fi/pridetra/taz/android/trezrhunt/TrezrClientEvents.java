/*
 * Distinct integer codes, 0 to 5, for client game events such as ball and item hits and score or
 * energy updates.
 */
package fi.pridetra.taz.android.trezrhunt;

public abstract class TrezrClientEvents {
	public static final int BALL_OUT_EVENT = 0;
	public static final int BALL_HIT_EVENT = 1;
	public static final int DELICACY_HIT_EVENT = 2;
	public static final int POISON_HIT_EVENT = 3;
	public static final int SCORE_UPDATED = 4;
	public static final int ENERGY_UPDATED = 5;

}
