/*
 * Integer tags that shapes return from getGameObjectType; the values must stay distinct, and GEM
 * sits out of order at 104.
 */
package fi.pridetra.taz.android.trezrhunt;

public class ObjectTypes {
	public static final int GAME_AREA = 100;
	public static final int PLAYER = 101;
	public static final int TREASURE = 102;
	public static final int MINE = 103;
	public static final int GHOST = 106;
	public static final int GEM = 104;

}
