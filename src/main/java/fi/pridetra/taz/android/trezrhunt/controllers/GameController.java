/*
 * Abstract base for the controllers that drive a TrezrhuntGame: it holds the current game and
 * delegates state, object, statistics and profile queries to it. Subclasses create the game in
 * startGame, implement the multiplayer and timing hooks, and run the step loop as a Runnable,
 * using the protected loop fields declared here. The game origin is cached so that a game created
 * later can receive it. While a game runs, asking for the nearest treasure distance also vibrates
 * the device, throttled, when a treasure is close.
 */
package fi.pridetra.taz.android.trezrhunt.controllers;

import android.content.Context;
import android.os.Vibrator;

import fi.pridetra.taz.android.platform.ClientEventListener;
import fi.pridetra.taz.android.platform.GameEventListener;
import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.Statistics;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.eventhandling.ChallengeStateListener;
import fi.pridetra.taz.android.trezrhunt.eventhandling.MobileEventParser;
import fi.pridetra.taz.android.trezrhunt.eventhandling.StatisticsListener;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.util.ArrayList;
import java.util.List;

public abstract class GameController implements Runnable, GameEventListener, ClientEventListener, MobileEventParser.PlayerJoinListener {

    protected Context context;
    protected GameHandler gameHandler;
    /** Volatile so that the step loop's thread, started before startGame, sees the new game. */
    protected volatile TrezrhuntGame game;
    protected DbManager dbManager;
    /**
     * Last origin passed to setGameAreaOrigo, kept so that startGame can apply it to a game
     * created afterwards; null until set.
     */
    protected GPSLocation gameOrigo;
    /**
     * Set by subclasses to ask their step loop to stop the game on the next tick.
     */
    protected boolean stopGameAfterStep;
    /**
     * Target period of one step-loop tick in milliseconds; the loop sleeps for whatever remains of
     * it after stepping.
     */
    protected long maxSleepTime = 50;
    protected boolean runController = true;
    protected boolean gameEnded = false;
    /**
     * Time of the last vibration in epoch milliseconds; -1 makes the first throttle check pass at
     * once.
     */
    private long lastVibrate = -1;
    private StatisticsListener statisticsListener;
    private Vibrator vibrator;
    private static final int TREASURE_VIBRATE_INTERVAL_MS = 1500;
    private static final int TREASURE_VIBRATE_LENGTH_MS = 300;
    private static final double TREASURE_WARN_DIST_M = 15D;
    protected ChallengeStateListener challengeStateListener;

    protected static final double MAX_DISTANCE_PER_UPDATE = 10D;

    public GameController(Context context, GameHandler gameHandler) {
        this.context = context;
        this.gameHandler = gameHandler;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Requires a game to have been started; the same holds for the other methods here that use
     * game without a null check.
     */
    public Integer getOwnPlayerId() {
        return game.getOwnPlayerId();
    }

    /**
     * Applies the origin to the current game if there is one, and always caches it for a game
     * started later.
     */
    public void setGameAreaOrigo(GPSLocation loc) {
        if (game != null) {
            game.setGameAreaOrigo(loc);
        }
        this.gameOrigo = loc;
    }

    public Statistics getPreviousGameStatistics() {
        return (game.getPreviousGameStatistics(game.getOwnPlayerId()));
    }

    public int getGameState() {
        // Returns -1 when no game exists yet.
        return (game != null) ? game.getGameState() : -1;
    }

    public List<StatValue> getPreviousTreasureStats() {
        return game.getPreviousTreasureStats();
    }

    public void stopGame() {
        game.stopGame();
        sendQuitGame();
    }

    public void endGame() {
        game.endGame();
    }

    /**
     * Fills the caller's list from the game; exceptions are printed and not rethrown.
     */
    public void updateGameObjects(ArrayList<GameObject> objs) {
        try {
            if (game != null) {
                game.getGameObjectsToList(objs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChallengeListener(ChallengeStateListener listener) {
        challengeStateListener = listener;
    }

    public void updateInfoObjects(ArrayList<InfoObject> objs) {
        if (game != null) {
            game.getInfoObjectsToList(objs);
        }
    }

    /**
     * Returns an empty string when there is no game or it is not running, and a single space when
     * the distance is -1 or lower.
     */
    public String getNearestTreasureDistance() {
        String msg = "";
        if (game != null) {
            if (game.getGameState() == GameState.GAME_RUNNING) {
                double d = game.getNearestTreasureDistance(game.getOwnPlayerId());
                // Integer division truncates to whole metres, e.g. 12.7 gives (int) 127 / 10 = 12,
                // so the later Math.ceil leaves 12.
                d = (int) (10D * d) / 10;
                // Vibrates for 300 ms when a treasure is within 0 to 15 m and more than 1500 ms
                // have passed since the last vibration.
                if (d >= 0 && d <= TREASURE_WARN_DIST_M && System.currentTimeMillis() - lastVibrate > TREASURE_VIBRATE_INTERVAL_MS) {
                    vibrator.vibrate(TREASURE_VIBRATE_LENGTH_MS);
                    lastVibrate = System.currentTimeMillis();
                }
                // Distances truncated to 0 are shown as 1 m.
                if (d == 0D) {
                    d = 1D;
                }
                msg = (d > -1D) ? "Hidden trezr: " + (int) Math.ceil(d) + " m" : " ";
            }
        }
        return msg;
    }

    public void setStatisticsListener(StatisticsListener listener) {
        this.statisticsListener = listener;
    }

    public void statisticsReady(Statistics stats) {
        if (statisticsListener != null) {
            statisticsListener.statisticsReady(stats);
        }
    }

    public abstract void startGame(TrezrhuntSettings ts, String p);

    public abstract String getTimeLeft();

    public abstract void setTimeLeft(String timeLeft);

    public abstract String getCurrentScore();

    public abstract void sendCancelGame();

    public abstract void setMine();

    public abstract void sendQuitGame();

    public abstract void calibrationReady(GPSLocation gpsLocation);

    public abstract void locationUpdated(Location l);

    public abstract boolean stopGameOnNextStep();

    public boolean isGameRunning() {
        return game != null && game.getGameState() == GameState.GAME_RUNNING;
    }

    public Player getOwnPlayer() {
        // Returns null until a game exists and has an own player id.
        if (game != null && game.getOwnPlayerId() != null) {
            return (Player) game.getGameObject(game.getOwnPlayerId());
        } else {
            return null;
        }
    }

    /**
     * Reports false, not out of area, when there is no own player.
     */
    public boolean isOwnPlayerOutOfGameArea() {
        Player ownPlayer = getOwnPlayer();
        if (ownPlayer == null) {
            return false;
        } else {
            return !getOwnPlayer().isInsideGameArea();
        }
    }

    public String getPreviousGameResult() {
        return game.checkHighScore(false);
    }

    public abstract boolean isOwnGame();

    public abstract void stop();

    public void saveProfile() {
        game.saveProfile();
    }
}
