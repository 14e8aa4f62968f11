/*
 * Abstract base that runs one game round around a GameEngine, a volatile state code and three
 * buffers: location updates, client events and queued objects. Each buffer is guarded by its own
 * synchronized block, so other threads can add to it while step() drains it. The engine settings
 * can be created and given an origo before initEngine() builds the engine from them. startGame()
 * sets the state to running, and step() then applies location updates, steps the engine and runs
 * afterStep(). step() ends the round on the time limit or on request, and endGame() drops the
 * engine and notifies listeners. Subclasses supply scoring, players, engine settings,
 * queued-object handling and per-step object updates.
 */
package fi.pridetra.taz.android.platform;

import android.util.Log;

import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.GameBoundaries;
import fi.pridetra.taz.android.platform.engine.GameEngine;
import fi.pridetra.taz.android.platform.engine.GameEngineSettings;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.events.ClientEvent;

import java.util.ArrayList;

public abstract class Game {
    protected static boolean DEV_MODE = false;
    protected static boolean LOCK_CLIENT_Y = false;

    protected GameEngine gameEngine;
    /**
     * Holds GameState codes and is volatile, so getGameState() on another thread sees the latest
     * value; step() does work only while it is GAME_RUNNING.
     */
    private volatile int gameState = GameState.WAITING_FOR_PLAYERS;

    private ArrayList<GameEventListener> gameEventListeners = new ArrayList<>();
    /**
     * Filled by addClientEvent() and handed to the listener, then cleared, in afterStep().
     */
    private final ArrayList<ClientEvent> clientEvents = new ArrayList<>();

    private ClientEventListener clientEventListener = null;

    /**
     * Entries are unique by id value and are not removed here; each step passes the whole list to
     * handleQueueObjects() while it is non-empty.
     */
    private final ArrayList<GameObject> queuedObjects = new ArrayList<>();
    /**
     * Scratch list refilled from the engine on every afterStep() and cleared again, so it is empty
     * between steps.
     */
    private final ArrayList<GameObject> gameObjects = new ArrayList<>();

    /**
     * Filled by handleLocationUpdate(), then applied and cleared in beforeStep().
     */
    protected final ArrayList<Location> locationUpdates = new ArrayList<>();

    private GameSettings gameSettings = null;
    private GameEngineSettings gameEngineSettings = null;

    /**
     * Stays -1 until startGame() or restartGame() stamps it; it is the base for the time limit and
     * the game length.
     */
    private long gameStartedOn = -1;

    /**
     * Stays -1 until endGame(), which getGameLengthInMillis() relies on.
     */
    protected long gameEndedOn = -1;

    /**
     * Stop request that is checked only at the end of a running step; restartGame() clears it and
     * startGame() does not.
     */
    private boolean stopGame = false;

    /**
     * When set, the next running step ends the game after afterStep() has finished.
     */
    private boolean endAfterAfterStep = false;

    protected boolean activityInBackground = false;

    public Game(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    public void setGameSettings(GameSettings gameSettings) {
        this.gameSettings = gameSettings;
    }

    public void setEndAfterAfterStep(boolean endAfterAfterStep) {
        this.endAfterAfterStep = endAfterAfterStep;
    }

    /**
     * The origo is always written to the settings as well, so an engine rebuilt from the same
     * settings by restartGame() keeps it; a null origo fails in the log call.
     */
    public final void setGameAreaOrigo(GPSLocation origo) {
        Log.d("LocationUpdate", "origo set: " + origo.getLatitude() + ", "+origo.getLongitude());
        if (gameEngine != null) {
            gameEngine.setGameAreaOrigo(origo);
            getGameEngineSettings().gameAreaOrigo = origo;
        } else {
            getGameEngineSettings().gameAreaOrigo = origo;
        }
    }

    public final boolean isGameAreaOrigoSet() {
        return gameEngine != null ? gameEngine.isGameAreaOrigoSet() : getGameEngineSettings().gameAreaOrigo != null;
    }

    public void addGameEventListener(GameEventListener listener) {
        gameEventListeners.add(listener);
    }

    /**
     * Elapsed time is cut to whole seconds, e.g. a 600 s limit with 90,500 ms elapsed gives 600 -
     * 90 = 510; -1 is returned only for a negative length.
     */
    public long getGameTimeLeftInSeconds() {
        if (gameSettings.gameLengthInSeconds > -1) {
            return gameSettings.gameLengthInSeconds - ((System.currentTimeMillis() - gameStartedOn) / 1000L);
        }
        return -1L;
    }

    public void removeGameEventListener(GameEventListener listener) {
        gameEventListeners.remove(listener);
    }

    public long getGameEndedOn() {
        return gameEndedOn;
    }

    public long getGameLengthInMillis() {
        // Only valid after endGame() has stamped gameEndedOn.
        if (gameEndedOn <= -1) {
            throw new RuntimeException("Game has not ended");
        }
        return gameEndedOn - gameStartedOn;
    }

    public void setClientEventListener(ClientEventListener clientEventListener) {
        this.clientEventListener = clientEventListener;
    }

    public abstract double addPoints(Integer playerGameObjectId, int scoreType, double points);

    public abstract double getPointCount(Integer playerGameObjectId, int scoreType);

    public abstract double getScore(Integer playerGameObjectId);

    public abstract GameObject addPlayer();

    public abstract double setPoints(Integer playerGameObjectId, int scoreType, double points);

    /**
     * Before initEngine() the settings are created on the first call and kept, so initEngine()
     * builds the engine from them.
     */
    public GameEngineSettings getGameEngineSettings() {
        if (gameEngineSettings == null) {
            gameEngineSettings = createGameEngineSettings();
        }
        return gameEngineSettings;
    }

    /**
     * Resets the state to WAITING_FOR_PLAYERS, so step() does nothing until startGame() runs; the
     * cached settings, including any origo set earlier, go to the new engine.
     */
    public void initEngine() {
        gameEngineSettings = getGameEngineSettings();
        gameState = GameState.WAITING_FOR_PLAYERS;
        gameEngine = new GameEngine(gameEngineSettings);
        setupGameEngine(gameEngine);
    }

    /**
     * The state is set to GAME_ENDED while listeners run and the engine is rebuilt, so a
     * concurrent step() skips its work. The stop flags are cleared so the new round does not end
     * on its first step. startGame() then stamps the start time again and sets the state to
     * GAME_RUNNING; queued objects are kept and get that start time.
     */
    public void restartGame() {
        gameStartedOn = System.currentTimeMillis();
        gameState = GameState.GAME_ENDED;
        stopGame = false;
        endAfterAfterStep = false;
        for (int i = 0; i < gameEventListeners.size(); i++) {
            GameEventListener listener = gameEventListeners.get(i);
            listener.gameRestarted(this);
        }

        gameEngineSettings = getGameEngineSettings();
        gameEngine = new GameEngine(gameEngineSettings);
        setupGameEngine(gameEngine);
        startGame();
    }

    protected void beforeAddPlayerInRestart(GameObject gameObject) {

    }


    /**
     * Returns the live list, so callers that change it should lock on it as addQueuedObject()
     * does.
     */
    public ArrayList<GameObject> getQueuedObjects() {
        // TODO: Don't return the real queuedObjects
        return queuedObjects;
    }

    /**
     * Objects queued before the start are restamped, so their queue time counts from the game
     * start. Listeners run before the state becomes GAME_RUNNING.
     */
    public void startGame() {
        gameStartedOn = System.currentTimeMillis();
        for (int i = 0; i < queuedObjects.size(); i++) {
            GameObject go = queuedObjects.get(i);
            go.setObjectQueuedTimestamp(gameStartedOn);
        }
        for (int i = 0; i < gameEventListeners.size(); i++) {
            GameEventListener listener = gameEventListeners.get(i);
            listener.gameStarted(this);
        }
        gameState = GameState.GAME_RUNNING;
    }

    public void pauseGame() {
        gameState = GameState.GAME_PAUSED;
    }

    public void unPauseGame() {
        gameState = GameState.GAME_RUNNING;
    }

    /**
     * After this, gameEngine is null: getters return -1 or null, while methods that call the
     * engine directly need initEngine() or restartGame() first. Listeners get gameStopped() if
     * stopGame() was requested, otherwise gameEnded().
     */
    public void endGame() {
        gameEngine = null;
        gameEndedOn = System.currentTimeMillis();
        System.gc();
        gameState = stopGame ? GameState.GAME_STOPPED : GameState.GAME_ENDED;

        for (int i = 0; i < gameEventListeners.size(); i++) {
            GameEventListener listener = gameEventListeners.get(i);

            if (!stopGame) {
                listener.gameEnded(this);
            } else {
                listener.gameStopped(this);
            }

        }
    }

    public void stopGame() {
        stopGame = true;
    }

    /**
     * Each end check below requires GAME_RUNNING again, so endGame() runs at most once per step
     * even if several conditions hold.
     */
    public void step() {

        if (gameState == GameState.GAME_RUNNING) {
            beforeStep(); // process location updates etc
            if(gameEngine != null) {
                gameEngine.step();
            }
            afterStep(); // Pass client events to the listener, handle queued objects and update object states.

            // gameLengthInSeconds is optional.
            if (gameSettings.gameLengthInSeconds > 0) {


                if (gameStartedOn > -1 && ((System.currentTimeMillis() - gameStartedOn) / 1000L) >= gameSettings.gameLengthInSeconds) {
                    endGame();
                }
            }

            if (endAfterAfterStep && gameState == GameState.GAME_RUNNING) {
                endGame();
            }

            if (stopGame && gameState == GameState.GAME_RUNNING) {
                endGame();
            }
        }

    }

    // LocationUpdates
    protected void beforeStep() {

        // Each update is applied inside its own try, so a failing one is logged and skipped
        // without blocking the rest; the list is cleared afterwards, so failed updates are
        // dropped.
        synchronized (locationUpdates){
            if (locationUpdates.size() > 0) {

                for (int i = 0; i < locationUpdates.size(); i++) {
                    try {
                        Location location = locationUpdates.get(i);
                        gameEngine.setGameObjectLocation(location.getGameObjectId(), location);
                        gameEngine.setGameObjectDirection(location.getGameObjectId(), location.getAngle(), (float)location.getVelocity());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                locationUpdates.clear();
            }
        }
    }


    protected void afterStep() {

        // The listener gets the same list that is cleared right after it returns, so it must copy
        // events it keeps; addClientEvent() blocks while the callback runs.
        synchronized (clientEvents) {
            if (clientEventListener != null && clientEvents.size() > 0) {
                clientEventListener.handleClientEvents(clientEvents);
                clientEvents.clear();
            }
        }

        synchronized (queuedObjects) {
            if (queuedObjects.size() > 0) {
                // Runs under the queue lock, so addQueuedObject() waits until the subclass has
                // finished with the queue.
                handleQueueObjects(queuedObjects);
            }
        }

        synchronized (gameObjects) {
            // With no engine the list stays empty and updateGameObjectStates() is skipped.
            getGameObjectsToList(gameObjects);

            if (gameObjects.size() > 0) {
                updateGameObjectStates(gameObjects);
            }

            gameObjects.clear();
        }


    }

    /**
     * Needs a live engine; after endGame() this throws a NullPointerException.
     */
    public GameBoundaries getGameBoundaries() {
        return gameEngine.getSettings().gameBoundaries;
    }


    protected abstract void handleQueueObjects(ArrayList<GameObject> queuedObjects);

    protected abstract void updateGameObjectStates(ArrayList<GameObject> gameObjects);

    public void getGameObjectsToList(ArrayList<GameObject> list) {
        if (gameEngine != null) {
            gameEngine.getGameObjectsToList(list);
        }
    }

    public void addGameObject(GameObject gameObject) {
        gameEngine.addGameObject(gameObject);
    }

    /**
     * An object whose id value matches one already queued is ignored, so its earlier timestamp is
     * kept.
     */
    public void addQueuedObject(GameObject gameObject) {
        synchronized (queuedObjects) {
            for (int i = 0; i < queuedObjects.size(); i++) {
                GameObject go = queuedObjects.get(i);
                if (gameObject.getId().intValue() == go.getId().intValue()) {
                    System.out.println("Skipping re add of object " + go.getId().intValue());
                    return;
                }
            }
            gameObject.setObjectQueuedTimestamp(System.currentTimeMillis());
            queuedObjects.add(gameObject);
        }
    }

    public void removeGameObject(Integer id) {
        gameEngine.removeGameObject(id);
    }

    public void setGameObjectVelocity(Integer id, float velocity) {
        gameEngine.setGameObjectVelocity(id, velocity);
    }


    public void setGameObjectDirection(Integer id, float direction, float speed) {
        gameEngine.setGameObjectDirection(id, direction, speed);
    }


    public void setGameObjectDirection(Integer id, float direction) {
        gameEngine.setGameObjectDirection(id, direction);
    }


    public void setGameObjectAngle(Integer id, float angle) {
        gameEngine.setGameObjectAngle(id, angle);
    }


    public void setGameObjectLocation(Integer id, Location location) {
        gameEngine.setGameObjectLocation(id, location);
    }


    public void setGameObjectLocation(Integer id, double x, double y, boolean isAbsolute) {
        gameEngine.setGameObjectLocation(id, x, y, isAbsolute);
    }

    /**
     * -1 is returned when there is no engine, e.g. before initEngine() or after endGame().
     */
    public double getDirection(Integer o1, Integer o2) {
        return gameEngine != null ? gameEngine.getDirection(o1, o2) : -1;
    }


    public double getDistance(Integer o1, Integer o2) {
        return gameEngine != null ? gameEngine.getDistance(o1, o2) : -1;
    }


    public double getDistance(Integer o1, Integer o2, int shape1Type, int shape2Type) {
        return gameEngine != null ? gameEngine.getDistance(o1, o2, shape1Type, shape2Type) : -1;
    }

    public GameObject getGameObject(Integer id) {
        return gameEngine != null ?  gameEngine.getGameObject(id) : null;
    }

    public void setGameEngine(GameEngine gameEngine) {
        this.gameEngine = gameEngine;
    }

    public void addClientEvent(ClientEvent newClientEvent) {
        synchronized (clientEvents) {
            clientEvents.add(newClientEvent);
        }


    }

    public void handleLocationUpdate(Location l) {
        synchronized (locationUpdates) {
            locationUpdates.add(l);
        }
    }




    /**
     * Returns false and leaves the location unchanged when there is no engine; otherwise passes it
     * to the engine and returns true.
     */
    public boolean gpsLocationToInternal(Location gpsLocation) {
        if(gameEngine != null) {
            gameEngine.gpsLocationToInternal(gpsLocation);
            return true;
        } else {
            return false;
        }
    }

    public int getGameState() {
        return gameState;
    }


    public GameSettings getGameSettings() {
        return gameSettings;
    }

    /**
     * Called at most once while the cached settings are null, through getGameEngineSettings().
     */
    public abstract GameEngineSettings createGameEngineSettings();

    /**
     * Called with each new engine, by both initEngine() and restartGame().
     */
    public abstract void setupGameEngine(GameEngine gameEngine);

    /**
     * Without an engine, this reads the origo from getGameEngineSettings().
     */
    public GPSLocation getGameOrigo() {
        return gameEngine != null ? gameEngine.getGameAreaOrigo() : getGameEngineSettings().gameAreaOrigo;
    }
}
