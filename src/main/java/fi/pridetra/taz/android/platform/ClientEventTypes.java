/*
 * Integer codes for client event kinds: game lifecycle codes start at 1, object, score and info
 * codes at 20, and game-specific codes at 100.
 */
package fi.pridetra.taz.android.platform;

public class ClientEventTypes {
    public static final int START_GAME = 1;
    public static final int END_GAME = 2;
    public static final int RESET_GAME = 3;
    public static final int OBJECT_NEW = 20;
    public static final int OBJECT_REMOVED = 21;
    public static final int SCORE_UPDATE = 22;
    public static final int INFO = 23;
    public static final int GAME_BOUNDS = 24;
    public static final int GAME_SPECIFIC = 100;
}
