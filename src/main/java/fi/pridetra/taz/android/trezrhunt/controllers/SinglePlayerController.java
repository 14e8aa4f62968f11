/*
 * Runs a single-player game on the device. startGame replaces the game, registers this controller
 * as its event and client-event listener, applies the cached origin and starts play after a
 * 7-second delay unless introDone starts it first. The run loop steps the game about every
 * maxSleepTime milliseconds and formats the remaining time, while location updates are converted
 * to game coordinates and handed to the game. Client events update the score text or forward
 * treasure and mission events to the GameHandler. When the game ends or stops, the loop is ended,
 * and after an end the statistics go to the statistics listener; multiplayer operations throw
 * UnsupportedOperationException.
 */
package fi.pridetra.taz.android.trezrhunt.controllers;

import android.content.Context;
import android.util.Log;

import fi.pridetra.taz.android.platform.ClientEventTypes;
import fi.pridetra.taz.android.platform.Game;
import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.events.ClientEvent;
import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.GameUtil;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SinglePlayerController extends GameController {

    private SoundLogic soundLogic;
    private String currentScore = "0";
    private String timeLeft = "--:--";

    public SinglePlayerController(Context context, GameHandler gameHandler, SoundLogic soundLogic, DbManager dbManager) {
        super(context, gameHandler);

        this.dbManager = dbManager;
        this.soundLogic = soundLogic;
    }

    @Override
    public void startGame(TrezrhuntSettings ts, String p) {
        // Drops the old game before building the new one so it can be collected; System.gc is only
        // a hint to the runtime.
        game = null;
        System.gc();
        game = new TrezrhuntGame(ts, soundLogic, dbManager);
        gameHandler.setSettings(ts);
        if (p != null) {
            game.setGameName(p);
        }
        game.addGameEventListener(this);
        game.setClientEventListener(this);

        GameUtil.initSinglePlayerGame(game);
        // Uses the origin cached by setGameAreaOrigo, which is null if none was set before this
        // call.
        game.setGameAreaOrigo(gameOrigo);
        // One-shot timer: after 7000 ms the task cancels its own Timer, ending its thread, and
        // then starts the game.
        Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                t.cancel();
                game.startGame();

            }
        }, 7000);
    }

    @Override
    public void calibrationReady(GPSLocation loc) {
        if (game != null) {
            game.setGameAreaOrigo(loc);
        }
    }

    @Override
    public void run() {

        // Runs until runController is cleared by stop, gameStopped or gameEnded.
        while (runController) {
            try {
                if (game != null) {
                    long startTick = System.currentTimeMillis();
                    try {
                        if (stopGameAfterStep) {
                            stopGame();
                        }
                        stepLogic();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Sleeps for the rest of the tick: a step taking 20 ms with maxSleepTime 50
                    // sleeps 30 ms, and one taking 70 ms sleeps 0.
                    Thread.sleep(Math.max(maxSleepTime - (System.currentTimeMillis() - startTick), 0));
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void stepLogic() {
        // Reads the volatile field once so the whole step works on one game even if startGame
        // replaces it meanwhile.
        TrezrhuntGame game = this.game;
        try {
            if (game != null) {
                if (game.getGameState() == GameState.GAME_RUNNING) {
                    game.step();
                    long tl = game.getGameTimeLeftInSeconds();
                    int m = (int) (tl / 60);
                    int s = (int) (tl % 60);
                    // Formats seconds as mm:ss, e.g. 125 gives m = 2, s = 5 and "02:05".
                    timeLeft = ((m < 10) ? "0" : "") + m + ":" + ((s < 10) ? "0" : "") + s;
                }
                // The challenge listener is told on every tick, also while the game is not
                // running.
                if (challengeStateListener != null) {
                    challengeStateListener.onChallengeUpdated(game.getChallenge());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void locationUpdated(Location l) {
        // Updates are ignored until a game and its own player id exist.
        if (game != null && game.getOwnPlayerId() != null) {
            Player p = game.getPlayer(game.getOwnPlayerId());
            if (l.isAbsolute()) {
                // Absolute GPS fixes are converted to internal coordinates by the game; if it
                // returns false the fix is dropped, otherwise it is marked internal.
                if (game.gpsLocationToInternal(l)) {
                    l.setIsAbsolute(false);
                    double distx = Math.pow(l.getX() - p.getLocation().getX(), 2);
                    double disty = Math.pow(l.getY() - p.getLocation().getY(), 2);
                    double distance = Math.abs(Math.sqrt(distx + disty));
                    // The distance from the player's current position is only logged and does not
                    // gate the update.
                    Log.d("Location", "Distance: " + distance);
                    {
                        l.setGameObjectId(game.getOwnPlayerId());
                        game.handleLocationUpdate(l);
                    }
                }
            } else {
                // Non-absolute locations are already in game coordinates and go straight to the
                // game.
                double distx = Math.pow(l.getX() - p.getLocation().getX(), 2);
                double disty = Math.pow(l.getY() - p.getLocation().getY(), 2);
                double distance = Math.abs(Math.sqrt(distx + disty));
                Log.d("Location", "Distance: " + distance);
                {
                    l.setGameObjectId(game.getOwnPlayerId());
                    game.handleLocationUpdate(l);
                }
            }
        }
    }

    @Override
    public void setMine() {
        game.setMine();
    }

    /**
     * Starts the game at once, without waiting for the 7-second timer set in startGame.
     */
    public void introDone() {
        game.startGame();
    }

    public void onPlayerJoined(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void onPlayerQuit(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getCurrentScore() {
        return "Score: " + currentScore;
    }

    @Override
    public void handleClientEvents(ArrayList<ClientEvent> clEvents) {
        // Only GAME_SPECIFIC events are handled, and each is assumed to be a TrezrStringEvent.
        for (int i = 0; i < clEvents.size(); i++) {
            ClientEvent cle = clEvents.get(i);
            switch (cle.getType()) {
                case ClientEventTypes.GAME_SPECIFIC:
                    TrezrStringEvent sEvt = (TrezrStringEvent) cle;
                    switch (sEvt.getGameSpecificType()) {
                        case TrezrStringEvent.SCORE_UPDATED:
                            currentScore = sEvt.getStringValue();
                            break;
                        case TrezrStringEvent.TREASURE_DIGGED:
                            gameHandler.handleTreasureEvent(sEvt);
                            break;
                        case TrezrStringEvent.TREASURE_BANDIT:
                            gameHandler.handleBanditTreasureEvent(sEvt);
                            break;
                        case TrezrStringEvent.MISSION_SUCCESS:
                            // A failing mission handler is printed and swallowed so the remaining
                            // events in the batch are still handled.
                            try {
                                gameHandler.handleChallengeSuccessEvent(sEvt);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public void sendCancelGame() {
        throw new UnsupportedOperationException("Should not be possible in singleplayer game!");
    }

    public void sendQuitGame() {
        throw new UnsupportedOperationException("Should not be possible in singleplayer game!");
    }

    @Override
    public boolean stopGameOnNextStep() {
        // Arms the stop only while the game runs; the returned flag may also be true from an
        // earlier request.
        if (game != null && game.getGameState() == GameState.GAME_RUNNING) {
            stopGameAfterStep = true;
        }
        return stopGameAfterStep;
    }

    // GameEventListener added to the game resides here.
    public void gameStarted(Game g) {
    }

    public void gameRestarted(Game g) {
    }

    public void gameEnded(Game g) {
        // The loop is ended only once, but the GameHandler is told on every call.
        if (!gameEnded) {
            gameEnded = true;
            runController = false;
        }
        gameHandler.gameEnded(context, this);

        try {
            // Waits one second on the calling thread before fetching the finished game's
            // statistics and passing them to the statistics listener.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        statisticsReady(((TrezrhuntGame) g).getPreviousGameStatistics(((TrezrhuntGame) g).getOwnPlayerId()));
    }

    /**
     * Ends the step loop without reporting statistics.
     */
    public void gameStopped(Game g) {
        runController = false;
    }

    @Override
    public String getTimeLeft() {
        return timeLeft;
    }

    public HighScoreValue getPreviousHighscoreValue() {
        return game.getHighScoreValue();
    }

    @Override
    public boolean isOwnGame() {
        return true;
    }

    @Override
    public void stop() {
        runController = false;
    }

    @Override
    public void setTimeLeft(String timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void pauseGame() {
        game.pauseGame();
    }

    public void unpauseGame() {
        game.unPauseGame();
    }
}
