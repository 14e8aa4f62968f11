/*
 * Int codes for the game lifecycle, which Game keeps in its gameState field. A name table is
 * handed to NamedEnum, and instances can be built from an int or a name.
 */
package fi.pridetra.taz.android.platform;

import fi.pridetra.taz.android.platform.engine.util.NamedEnum;

public class GameState extends NamedEnum {

    public final static int UNDEFINED = -1;

    public final static int WAITING_FOR_PLAYERS = 0;

    public final static int GAME_RUNNING = 1;

    public final static int GAME_PAUSED = 2;

    public final static int GAME_ENDED = 3;

    public final static int GAME_STOPPED = 4;

    public final static int GAME_STARTING = 5;

    public final static int GAME_CLOSED = 6;

    /**
     * Entry i names code i for codes 0 to 6, so the order must match the constants; UNDEFINED (-1)
     * has no entry.
     */
    private final static String stringTable[] = {
            "GameWaitingForPlayers",
            "GameRunning",
            "GamePaused",
            "GameEnded",
            "GameStopped",
            "GameStarting",
            "GameClosed"
    };

    @Override
    public String[] getStringTable() {
        return stringTable;
    }

    public GameState(String stringValue) {
        super(stringValue);
    }

    public GameState(int intValue) {
        super(intValue);
    }

    @Override
    public NamedEnum createNewEnumInstance(String stringValue) {
        return new GameState(stringValue);
    }


}
