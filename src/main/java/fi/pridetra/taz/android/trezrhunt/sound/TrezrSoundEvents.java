/*
 * Gives each game sound event an int ID and pairs it with a sound file path; the ID doubles as the
 * index of its path in the paths array.
 */
package fi.pridetra.taz.android.trezrhunt.sound;

public class TrezrSoundEvents {
    
    public static final int MENU_BG_SOUND = 0;
    public static final int GEM_COLLECTED = 1;
    public static final int OUT_OF_GAMEAREA = 2;
    public static final int BANDIT_DIGGED = 3;
    public static final int TREASURE_DIGGED = 4;
    public static final int MINE_HIT = 5;
    public static final int MINE_SET = 6;
    public static final int GPS_FOUND = 7;
    public static final int GHOST_HIT = 8;
    public static final int GAME_OVER_FAIL = 9;
    public static final int GAME_OVER_WIN = 10;
    public static final int NEW_CHALLENGE = 11;
    public static final int CHALLENGE_SUCCEEDED = 12;
    public static final int GAME_START = 13;
    public static final int TREASURE_OPEN = 14;
    public static final int GAME_ENDING = 15;

    
    /**
     * Entry i must belong to the event constant with value i, so MINE_HIT (5) maps to
     * /mine_hit.wav. A new event therefore needs its constant and its path added at the same
     * index.
     */
    public static final String[] paths = new String[]{
        "/menu_bg.mp3",
        "/jewel_collected.wav",
        "/out_of_gamearea.wav",
        "/bandit_digged.wav",
        "/treasure_digged.wav",
        "/mine_hit.wav",
        "/mine_set.wav",
        "/gps_found.wav",
        "/ghost_hit.wav",
        "/game_over_fail.mp3",
        "/game_over_win.mp3",
        "/new_mission.wav",
        "/mission_success.wav",
        "/game_start.wav",
        "/trezr_open.wav",
        "/final_seconds.mp3"
        
        
    };

}
