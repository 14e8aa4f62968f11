/*
 * Runs one treasure-hunt game on top of the platform Game class. It sets up engine settings and
 * collision filtering, and before each engine step it applies queued location updates. After each
 * step it updates the local player's state, deadly ghosts and challenges, then passes the gem,
 * mine, ghost and treasure events collected since the last step to a handler chosen by game type.
 * Players are kept in two lists, active and lost, and score, statistics and profile lookups search
 * both. When the game ends, checkHighScore compares the result with stored scores of the same
 * difficulty and size, and saveProfile adds distance and calories to the stored profile.
 */
package fi.pridetra.taz.android.trezrhunt;

import android.util.Log;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.Game;
import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GameEngine;
import fi.pridetra.taz.android.platform.engine.GameEngineSettings;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.gameeventhandlers.GameEventHandler;
import fi.pridetra.taz.android.trezrhunt.gameeventhandlers.MultiplayerHandler;
import fi.pridetra.taz.android.trezrhunt.gameeventhandlers.SinglePlayerHandler;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;
import fi.pridetra.taz.android.trezrhunt.util.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TrezrhuntGame extends Game {
	/**
	 * Milliseconds that updateChallenge waits after a challenge ends before it starts the next one
	 * in single player.
	 */
	private static final long CHALLENGE_INTERVAL = 10000L;
	/**
	 * Milliseconds after the last challenge-end timestamp before an existing but unstarted
	 * challenge is first started. startGame sets that timestamp, so the first challenge comes
	 * about 1.5 s after the start.
	 */
	private static final long FIRST_CHALLENGE_DELAY = 1500L;
	/**
	 * Largest number of stored single-player scores per difficulty and size pair. When an insert
	 * would go past it, checkHighScore deletes the lowest stored score.
	 */
	public static final int HIGHSCORES_TO_KEEP = 5;
	/** Delay queued objects for 7500ms.*/
	private static final long QUEUE_DELAY = 7500L;
	private CollisionFilter collisionFilter;
	private CollisionListener collisionListener;
	private GameEngineSettings gameEngineSettings;
	/**
	 * Assigned by checkHighScore only for single-player games; it stays null in other game types.
	 */
	private HighScoreValue gameHSV;
	private String gameResult;
	private MultiPlayerCollisionFilter multiplayerCollisionFilter;
	private ArrayList<StatValue> multiplayerHighScores;
	private GameManipulator gameManipulator = null;
	/**
	 * Keyed by gem id. Only the first event for a gem is kept until handleGameEvents drains the
	 * map.
	 */
	private final Hashtable<Integer, GemCollectedEvent> gemsCollectedEvents = new Hashtable<Integer, GemCollectedEvent>();
	/**
	 * Keyed by the ghost id when the event has one, otherwise by the player id. The first event
	 * per key is kept until the next drain.
	 */
	private final Hashtable<Integer, MineHitEvent> mineHitEvents = new Hashtable<Integer, MineHitEvent>();
	private final List<GhostHitEvent> ghostHitEvents = new ArrayList<GhostHitEvent>();
	private final List<TreasureEvent> treasureEvents = new ArrayList<TreasureEvent>();
	/**
	 * Active players, filled by addGameObject. playerLost moves entries from here to lostPlayers
	 * so that their score counters stay reachable.
	 */
	private List<Player> players = new ArrayList<Player>();
	/**
	 * Id of the local player. Many methods unbox it with intValue(), so it must be set before
	 * points, mines or scores are handled.
	 */
	private Integer ownPlayerId = null;
	/**
	 * Next id given to a mine set through setMine. It starts at 4000 and goes up by one for each
	 * mine.
	 */
	private int mineId = 4000;
	private Challenge challenge = null;
	/**
	 * Passed to the Challenge that processChallengeStateUpdate creates on demand.
	 */
	private final MersenneTwisterFast randomGen = new MersenneTwisterFast();
	/**
	 * Set by endWithFail so that endGame plays the fail sound instead of the win sound.
	 */
	private boolean endWithFail = false;
	private ArrayList<InfoObject> infoObjects;
	private String challengeSeed;
	private String gameName;
	/**
	 * -1 until the first updateDeadlyGhosts call, which starts the deadly-ghost timer.
	 */
	private long previousDeadlyGhostAdded;
	/**
	 * -1 until startGame. After that it holds the time the last challenge ended, which drives both
	 * challenge delays.
	 */
	private long previousChallengeEndedOn;
	private List<StatValue> treasureStats;
	/**
	 * Reusable buffer that getGameObjectsToList refills with all game objects.
	 */
	private ArrayList<GameObject> tempObjectList;
	/**
	 * Cached treasure objects, rebuilt by getNearestTreasureDistance only when treasuresUpdated is
	 * true.
	 */
	private ArrayList<GameObject> treasureList;
	/**
	 * Marks the treasure cache stale. It is set when a treasure is added, when one is removed
	 * through the GameObject overload of removeGameObject, and when treasure events are drained.
	 */
	private boolean treasuresUpdated;
	private boolean playerInTreasureWarningArea;
	/**
	 * Counts beforeStep calls.
	 */
	private int tick;
	private final ArrayList<Player> lostPlayers;
	private String teamName;

	private SoundLogic soundlogic;
	private TrezrhuntSettings settings;
	private DbManager dbManager;
	private TrezrStringEvent treasureWarningEvent;
	private GameEventHandler gameEventHandler;

	public TrezrhuntGame(final TrezrhuntSettings settings, final SoundLogic sl, final DbManager dbManager) {
		super(settings);
		DEV_MODE = false;
		infoObjects = new ArrayList<InfoObject>();
		challengeSeed = null;
		gameName = null;
		previousDeadlyGhostAdded = -1L;
		previousChallengeEndedOn = -1L;
		treasureStats = null;
		tempObjectList = new ArrayList<GameObject>();
		treasureList = new ArrayList<GameObject>();
		treasuresUpdated = true;
		playerInTreasureWarningArea = false;
		tick = 0;
		lostPlayers = new ArrayList<Player>();
		teamName = null;

		soundlogic = sl;
		this.settings = settings;
		this.dbManager = dbManager;
		this.treasureWarningEvent = new TrezrStringEvent(null);
		this.treasureWarningEvent.setGameSpecificType(TrezrStringEvent.TREASURE_WARNING);

		// Single player gets SinglePlayerHandler; coop and versus share MultiplayerHandler. Any
		// other gameType leaves gameEventHandler null.
		switch (settings.gameType) {
			case TrezrSettingsFactory.TYPE_SINGLE:
				gameEventHandler = new SinglePlayerHandler(this);
				break;
			case TrezrSettingsFactory.TYPE_COOP:
			case TrezrSettingsFactory.TYPE_VERSUS:
				gameEventHandler = new MultiplayerHandler(this, sl);
				break;
		}
	}

	/** @return Whether the player was within the treasure warning radius at the last distance check. */
	public boolean isPlayerInTreasureWarningArea() {
		return playerInTreasureWarningArea;
	}

	/** Set a game manipulator to this game to modify the game state at certain points. */
	public void setGameManipulator(final GameManipulator gameManipulator) {
		this.gameManipulator = gameManipulator;
	}

	/** @return Whether the game has a game manipulator.*/
	private boolean hasGameManipulator() {
		return gameManipulator != null;
	}

	public SoundLogic getSoundlogic() {
		return soundlogic;
	}

	public Integer getOwnPlayerId() {
		return ownPlayerId;
	}

	@Override
	public void startGame() {
		super.startGame();
		if (soundlogic != null) soundlogic.playSound(TrezrSoundEvents.GAME_START);
		// Sets the challenge clock to the start time, so the first single-player challenge waits
		// FIRST_CHALLENGE_DELAY from here.
		previousChallengeEndedOn = System.currentTimeMillis();
	}

	@Override
	public GameEngineSettings getGameEngineSettings() {
		// Created lazily on first request. Later calls return the same instance unless
		// createGameEngineSettings is called again.
		if (gameEngineSettings == null) {
			createGameEngineSettings();
		}
		return gameEngineSettings;
	}

	public String getGameResult() {
		return gameResult;
	}

	public TrezrhuntSettings getSettings() {
		return settings;
	}

	public void setMine() {
		// Only acts while the game is running and the local player id is known; other calls do
		// nothing.
		if (getGameState() == GameState.GAME_RUNNING && ownPlayerId != null) setMine(ownPlayerId);
	}

	private void setMine(final Integer playerId) {
		if (playerId != null) {
			final Player player = getPlayer(playerId);
			// Silently does nothing for an unknown player or one with no mines left.
			if (player != null && player.minesAvailable() > 0) {
				// The set sound plays only for the local player's own mine.
				if (soundlogic != null && playerId.intValue() == ownPlayerId.intValue()) soundlogic.playSound(TrezrSoundEvents.MINE_SET);
				final Mine t = player.getMine(getSettings().gameWidth);
				t.setId(mineId++);
				// The queue timestamp decides when handleQueueObjects moves the mine into the
				// engine. With no custom delay, that happens once more than QUEUE_DELAY (7500 ms)
				// has passed.
				t.setObjectQueuedTimestamp(System.currentTimeMillis());
				addQueuedObject(t);
			}
		}
	}

	public String checkHighScore(final boolean multiplayer) {
		// The score is rounded to an int. With the multiplayer flag, single-player games still
		// build gameHSV but return before any database access.
		final int score = (int) Math.round(getScore(ownPlayerId));

		if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
			// The walk point count goes in twice: once truncated to an int and once scaled by 0.8.
			gameHSV = new HighScoreValue(score, getGameLengthInMillis(), (int) getPointCount(ownPlayerId, TrezrHuntScoreType.WALK_POINTS),
			        getPointCount(ownPlayerId, TrezrHuntScoreType.WALK_POINTS) * 0.8);
			gameHSV.setDifficulty(((TrezrhuntSettings) getGameSettings()).difficulty);
			gameHSV.setSize(((TrezrhuntSettings) getGameSettings()).sizeConstant);
			gameHSV.setGameCode(getGameName());
			gameHSV.setPlayerName(dbManager.loadProfile().getName());
			if (multiplayer) return "Score: " + score;

			final ArrayList<HighScoreValue> highScores = dbManager.getAllHighscores();

			// Get only the scores for the played difficult and size.
			final ArrayList<HighScoreValue> typedScores = new ArrayList<HighScoreValue>(highScores.size());
			for (int i = 0; i < highScores.size(); i++) {
				final HighScoreValue hsv = highScores.get(i);
				if (hsv.getSize() == gameHSV.getSize() && hsv.getDifficulty() == gameHSV.getDifficulty()) typedScores.add(hsv);
			}

			// Sorted by HighScoreValue's ordering and then reversed, so index 0 is the best stored
			// score and the last index is the worst.
			Collections.sort(typedScores);
			Collections.reverse(typedScores);

			if (typedScores.size() > 0) {
				boolean added = false;
				// Beating the best stored score gives the "New high score" text.
				if (gameHSV.compareTo(typedScores.get(0)) > 0) {
					gameResult = "New high score: " + (int) gameHSV.getScore();
					dbManager.insertHighScore(gameHSV);
					added = true;
				} else if ((typedScores.size() > 1 && gameHSV.compareTo(typedScores.get(typedScores.size() - 1)) > 0) || typedScores.size() < HIGHSCORES_TO_KEEP) {
					dbManager.insertHighScore(gameHSV);
					added = true;
					// Percentage of the best stored score, truncated and clamped at 0. For
					// example, 120 against a best of 200 gives "Score: 120 (60 %)". The percentage
					// is left out when the score is not positive.
					int pValue = (int) ((gameHSV.getScore() / typedScores.get(0).getScore()) * 100);
					if (pValue < 0)
						pValue = 0;
					gameResult = "Score: " + (int) gameHSV.getScore() + (gameHSV.getScore() > 0 ? " (" + pValue + " %)" : "");
				} else {
					int pValue = (int) ((gameHSV.getScore() / typedScores.get(0).getScore()) * 100);
					if (pValue < 0)
						pValue = 0;
					gameResult = "Score: " + (int) gameHSV.getScore() + (gameHSV.getScore() > 0 ? " (" + pValue + " %)" : "");
				}
				// Runs when five or more were already stored and this score was inserted: the
				// previous worst is deleted so the stored count does not grow past the limit. For
				// example, with five stored scores from 200 down to 50, a new 120 is inserted and
				// the 50 is deleted.
				if (typedScores.size() + 1 > HIGHSCORES_TO_KEEP && added) dbManager.deleteHighscore(typedScores.get(typedScores.size() - 1));

			} else {
				// With no stored scores of this type, any result becomes a new high score.
				gameResult = "New high score: " + (int) gameHSV.getScore();
				dbManager.insertHighScore(gameHSV);
			}

		}
		// With the multiplayer flag, the plain score text is returned. Otherwise gameResult is
		// returned; only single-player games assign it here.
		return multiplayer ? "Score: " + Integer.toString(score) : gameResult;
	}

	/** Overridden to use the custom game boundaries of the settings.*/
	@Override
	public GameEngineSettings createGameEngineSettings() {
		gameEngineSettings = new GameEngineSettings();
		gameEngineSettings.hz = 20f;
		gameEngineSettings.setGameBoundaries(settings.getGameBoundaries());
		return gameEngineSettings;
	}

	@Override
	public void setupGameEngine(final GameEngine gameEngine) {
		// Single player uses CollisionFilter. Coop and versus use MultiPlayerCollisionFilter.
		if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
			collisionFilter = new CollisionFilter();
			gameEngine.setCollisionFilter(collisionFilter);
		} else {
			multiplayerCollisionFilter = new MultiPlayerCollisionFilter();
			gameEngine.setCollisionFilter(multiplayerCollisionFilter);
		}
		// The collision listener is only added when the settings ask for it.
		if (getSettings().useCollisionListener) {
			collisionListener = new CollisionListener(this);
			gameEngine.addCollisionListener(collisionListener);
		}
	}

	@Override
	public GameObject addPlayer() {
		// Players enter the game only through addGameObject, which also records them in the
		// players list.
		throw new RuntimeException("addPlayer not supported.");
	}

	@Override
	protected void beforeAddPlayerInRestart(final GameObject gameObject) {
		final Player player = (Player) gameObject;
		// On restart, the player is told about the game boundaries, using the configured player
		// radius, before it is re-added.
		player.gameBoundariesChanged(settings.playerRadius);
	}

	@Override
	public GameObject getGameObject(final Integer gameObjectId) {
		return super.getGameObject(gameObjectId);
	}

	@Override
	protected void beforeStep() {
		// Counted before the manipulator hook, so the hook already sees the new tick.
		tick++;
		if (hasGameManipulator()) gameManipulator.beforeBeforeStep();

		// Locked because the queue is shared with code outside this step;
		// handleServerObjectStateUpdates also adds to it.
		synchronized (locationUpdates) {
			for (final Location location : locationUpdates) {
				if (location != null) {
					// Absolute locations are converted to internal coordinates first. A failed
					// conversion is only logged, and the location is still applied.
					if (location.isAbsolute()) if (!gpsLocationToInternal(location)) Log.e("LocationUpdate", "Location conversion failed @TrezrhuntGame:beforeStep:290");

					try {
						final GameObject go = getGameObject(location.getGameObjectId());
						if (go != null) {
							// Position comes first, then direction and velocity. Players also push
							// the location into their own history.
							gameEngine.setGameObjectLocation(location.getGameObjectId(), location);
							gameEngine.setGameObjectDirection(location.getGameObjectId(), (float) location.getDirection(), (float) location.getVelocity());
							if (go.getType() == ObjectTypes.PLAYER) ((Player) go).pushLocation();
						} else Log.e("LocationUpdate", "No game object exists with id " + location.getGameObjectId().intValue() + " @TrezrhuntGame:beforeStep:316");
					} catch (final Throwable e) {
						e.printStackTrace();
					}
				} else Log.e("LocationUpdate", "Location null @TrezrhuntGame:beforeStep:301");
			}
			// Cleared inside the lock, so each update is applied exactly once.
			locationUpdates.clear();
		}
		if (hasGameManipulator()) gameManipulator.afterBeforeStep();
	}

	/**
	 * Finds the distance to the nearest treasure and updates whether the player is in the treasure warning area.
	 * @return distance to nearest treasure, -1 if there are no treasures
	 */
	public double getNearestTreasureDistance(final Integer playerId) {
		double distance = Double.MAX_VALUE;
		// The treasure list is rebuilt from all game objects only when it has been marked stale.
		if (treasuresUpdated) {
			treasureList.clear();
			getGameObjectsToList(tempObjectList);
			for (int i = 0; i < tempObjectList.size(); i++) {
				final GameObject go = tempObjectList.get(i);
				if (go instanceof Treasure) treasureList.add(go);
			}
			treasuresUpdated = false;
		}
		final int size = treasureList.size();
		// With no treasures, the warning flag is cleared and -1 is returned.
		if (size == 0) {
			playerInTreasureWarningArea = false;
			return -1;
		}
		for (int i = 0; i < size; i++) {
			final Treasure t = (Treasure) treasureList.get(i);
			// The nearest treasure wins. For example, treasures at 30 and 80 with a warning radius
			// of 50 return 30 and set the flag.
			final double d = getDistance(playerId, t.getId(), -1, 1);
			if (d < distance) distance = d;
		}
		if (distance < getSettings().treasureWarnRadius) playerInTreasureWarningArea = true;
		else
			playerInTreasureWarningArea = false;
		// If every measured distance was Double.MAX_VALUE, -1 is returned, the same as when there
		// are no treasures.
		if (distance == Double.MAX_VALUE) distance = -1;
		return distance;
	}

	public void endWithFail() {
		// Unlike startGame, this does not check soundlogic for null.
		soundlogic.playSound(TrezrSoundEvents.GAME_OVER_FAIL);
		endWithFail = true;
		// Asks the platform to end the game after the current after-step completes.
		super.setEndAfterAfterStep(true);
	}

	/**
	 * @return The score of the own player.
	 */
	public int getTotalScore() {
		return (int) Math.round(getScore(ownPlayerId));
	}

	/**
	 * @return The score of the player.
	 */
	public int getTotalScore(final Integer playerId) {
		return (int) Math.round(getScore(playerId));
	}

	@Override
	public void endGame() {
		if (!endWithFail) soundlogic.playSound(TrezrSoundEvents.GAME_OVER_WIN);
		super.endGame();
	}

	@Override
	public void afterStep() {
		// Order: manipulator hook, platform after-step, this game's event handling, then the
		// second manipulator hook.
		if (hasGameManipulator()) gameManipulator.beforeAfterStep();
		super.afterStep();
		handleGameEvents();
		if (hasGameManipulator()) gameManipulator.afterAfterStep();
	}

	public void checkChallengeTimes() {
		if (challenge != null) {
			// Fails the challenge only once time left is below zero. updateChallenge uses <= 0 and
			// also records the end time; this method does not record it.
			if (challenge.getChallengeTimeLeftInSeconds() < 0) {
				challenge.challengeFailed(Challenge.CHALLENGE_ENDED);
			}
		}
	}

	/**
	 * Applies a challenge state received from outside the local step, for example in a multiplayer
	 * game.
	 */
	public void processChallengeStateUpdate(final Challenge c) {
		int type;
		double bonus;
		switch (c.getChallengeState()) {
			case Challenge.CHALLENGE_IN_PROGRESS:
				System.out.println("Got challenge state: CHALLENGE_IN_PROGRESS");
				// The challenge is created on first use and started with the gem types carried by
				// the incoming state.
				if (challenge == null) challenge = new Challenge(this, randomGen);
				challenge.startNewMultiplayerChallenge(c.getGemTypes());
				soundlogic.playSound(TrezrSoundEvents.NEW_CHALLENGE);
				break;
			case Challenge.CHALLENGE_FAILED:
				Log.d("Challenge", "Got challenge state: CHALLENGE_FAILED");
				// Needs an existing challenge; this branch does not create one.
				previousChallengeEndedOn = System.currentTimeMillis();
				challenge.setState(Challenge.CHALLENGE_ENDED);
				break;
			case Challenge.CHALLENGE_SUCCEEDED:
				System.out.println("Got challenge state: CHALLENGE_SUCCEEDED");
				// Success sends a fixed bonus of 25 with the per-point score of CHALLENGE_25, for
				// example "25;50" if that type is worth 50. No points are added here.
				bonus = 25;
				type = TrezrHuntScoreType.CHALLENGE_25;
				final TrezrStringEvent tse = new TrezrStringEvent(((int) (bonus)) + ";" + (int) getScoreCounter(ownPlayerId).getScorePerPoint(type));
				tse.setGameSpecificType(TrezrStringEvent.MISSION_SUCCESS);
				addClientEvent(tse);
				break;
			case Challenge.CHALLENGE_ENDED:
				Log.d("Challenge", "Got challenge state: CHALLENGE_ENDED");
				break;
		}
	}

	public Challenge getChallenge() {
		return challenge;
	}

	@Override
	public void removeGameObject(final Integer gameObjectId) {
		Log.d("Remove", "Removing object with id " + gameObjectId.intValue());
		super.removeGameObject(gameObjectId);
	}

	public void removeGameObject(final GameObject gameObject) {
		// Only this overload marks the treasure cache stale. Removing a treasure by id leaves the
		// cached list unchanged.
		if (gameObject instanceof Treasure) treasuresUpdated = true;
		super.removeGameObject(gameObject.getId());
	}

	@Override
	public void addQueuedObject(final GameObject gameObject) {
		super.addQueuedObject(gameObject);
	}

	@Override
	public void addGameObject(final GameObject gameObject) {
		super.addGameObject(gameObject);
		// Players are appended to the active list, and duplicates are not checked. Treasures mark
		// the cache stale.
		if (gameObject instanceof Player) {
			players.add((Player) gameObject);
		} else if (gameObject instanceof Treasure) {
			treasuresUpdated = true;
		} else if (gameObject instanceof Mine) {
			System.out.println("Mine");
			final Mine m = (Mine) gameObject;
			final Player p = getPlayer(m.getSetterId());
			// In coop and versus, the set sound plays when the local player's mine is added; in
			// single player setMine has already played it. ownPlayerId must be set when any mine
			// is added.
			if (m.getSetterId() == getOwnPlayerId().intValue() && getSettings().gameType != TrezrSettingsFactory.TYPE_SINGLE) soundlogic.playSound(TrezrSoundEvents.MINE_SET);
		}
	}

	public ArrayList<InfoObject> getInfoObjectsToList(final ArrayList<InfoObject> infoObjectList) {
		// Copies under the lock into the caller's list, so the caller can iterate without holding
		// the lock.
		infoObjectList.clear();
		synchronized (infoObjects) {
			infoObjectList.addAll(infoObjects);
			return infoObjectList;
		}
	}

	public void gemCollected(final GemCollectedEvent event) {
		if (!gemsCollectedEvents.containsKey(event.getGemId())) {
			gemsCollectedEvents.put(event.getGemId(), event);
		}
	}

	public void mineHit(final MineHitEvent event) {
		// Events that carry neither a ghost id nor a player id are dropped.
		if (event.getGhostId() != null) {
			if (!mineHitEvents.containsKey(event.getGhostId())) {
				mineHitEvents.put(event.getGhostId(), event);
			}
		} else if (event.getPlayerId() != null) {
			if (!mineHitEvents.containsKey(event.getPlayerId())) {
				mineHitEvents.put(event.getPlayerId(), event);
			}
		}
	}

	public void addTreasureEvent(final TreasureEvent event) {
		treasureEvents.add(event);
	}

	public Iterator<Player> getPlayersIterator() {
		return players.iterator();
	}

	/** @param queuedObjects The ArrayList containing the queued gameObjects.*/
	@Override
	protected void handleQueueObjects(final ArrayList<GameObject> queuedObjects) {
		final ArrayList<GameObject> addedObjects = new ArrayList<GameObject>();
		for (final GameObject gameObject : queuedObjects) {
			// A custom delay of -1 means the default QUEUE_DELAY. Any other value is used as is.
			long delay = gameObject.getCustomQueueDelay();
			if (delay == -1) delay = QUEUE_DELAY;
			// The object waits strictly longer than the delay. Mines also get the time they
			// entered the engine.
			if (System.currentTimeMillis() - gameObject.getObjectQueuedTimestamp() > delay) {
				if (gameObject instanceof Mine) {
					((Mine) gameObject).setAddTimeStamp(System.currentTimeMillis());
				}
				addGameObject(gameObject);
				addedObjects.add(gameObject);
			}
		}

		// Added objects are removed after the loop, so the list is not changed while it is being
		// iterated.
		queuedObjects.removeAll(addedObjects);
	}

	@Override
	public void updateGameObjectStates(final ArrayList<GameObject> gameObjects) {
		// Mine activation is computed here only in single player; other game types take mine state
		// from handleServerObjectStateUpdates.
		if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
			for (int i = 0; i < gameObjects.size(); i++) {
				final GameObject go = gameObjects.get(i);
				if (go instanceof Mine) {
					final Mine mine = (Mine) go;
					if (!mine.isActivated()) {
						final double dist = mine.getDistanceSum();
						// Once an inactive mine has travelled further than mineDistance, it either
						// stops and activates inside the game area, or it goes back to its setter
						// and is removed.
						if (dist > getSettings().mineDistance) {
							if (mine.isInsideGameArea()) {
								setGameObjectVelocity(mine.getId(), 0);
								mine.setActivated(true);
								final List<GameObject> objectsInMineArea = mine.getObjectsContainedByMineShape();
								boolean ghostHitMine = false;
								boolean playerHitMine = false;
								for (final GameObject obj : objectsInMineArea) {
									// One event is built per object inside the mine shape. An
									// object that is neither a player nor a ghost gets an event
									// with neither id, and mineHit drops it.
									final MineHitEvent event = new MineHitEvent(mine.getId(), true);
									event.setSetterId(mine.getSetter().getId());
									if (obj.getType() == ObjectTypes.PLAYER) {
										playerHitMine = true;
										event.setPlayerId(obj.getId());
									} else if (obj.getType() == ObjectTypes.GHOST) {
										ghostHitMine = true;
										event.setGhostId(obj.getId());
									}
									mineHit(event);
								}
								// Both branches play the same MINE_HIT sound, and it plays once
								// per mine no matter how many objects were hit.
								if (soundlogic != null && (ghostHitMine || playerHitMine)) {
									if (ghostHitMine) soundlogic.playSound(TrezrSoundEvents.MINE_HIT);
									else
										soundlogic.playSound(TrezrSoundEvents.MINE_HIT);
								}
							} else {
								mine.getSetter().mineCollected(mine);
								removeGameObject(mine.getId());
							}

						}
					}
				}
			}
		}
	}

	public double addPoints(final Integer playerId, final int type) {
		// Adds a single point of the given type.
		return addPoints(playerId, type, 1);
	}

	@Override
	public double addPoints(final Integer playerId, final int type, final double count) {
		final TrezrHuntScoreCounter psc = getScoreCounter(playerId);
		psc.increasePoints(type, count);
		// A change to the local player's score sends a SCORE_UPDATED event with the truncated
		// total score. The return value is the new count for the given type.
		if (ownPlayerId.intValue() == playerId.intValue()) {
			final TrezrStringEvent bse = new TrezrStringEvent("" + (int) psc.getTotalScore());
			bse.setGameSpecificType(TrezrStringEvent.SCORE_UPDATED);
			addClientEvent(bse);
		}
		return psc.getPoints(type);
	}

	public TrezrHuntScoreCounter getScoreCounter(final Integer playerId) {
		TrezrHuntScoreCounter psc = null;
		int i;
		for (i = 0; i < players.size(); i++) {
			final Player p = players.get(i);
			// Active players get a score counter on first lookup. The loop does not stop at a
			// match.
			if (p.getId().intValue() == playerId.intValue()) {
				if (p.hasScoreCounter()) psc = p.getScoreCounter();
				else {
					psc = new TrezrHuntScoreCounter(new TrezrHuntScoreType(), playerId, getSettings().difficulty, getSettings().sizeConstant, getSettings().gameType);
					p.setScoreCounter(psc);
				}
			}
		}
		// Lost players must already have a counter, otherwise this throws. An unknown id returns
		// null, so callers that use the result directly fail.
		if (psc == null) {
			for (i = 0; i < lostPlayers.size(); i++) {
				final Player p = lostPlayers.get(i);
				if (p.getId().intValue() == playerId.intValue()) {
					if (!p.hasScoreCounter()) throw new RuntimeException("Player should have score counter at this point of game");
					psc = p.getScoreCounter();
				}
			}
		}
		return psc;
	}

	@Override
	public double setPoints(final Integer playerId, final int type, final double count) {
		final TrezrHuntScoreCounter psc = getScoreCounter(playerId);
		psc.setPoints(type, count);
		if (ownPlayerId.intValue() == playerId.intValue()) {
			final TrezrStringEvent bse = new TrezrStringEvent("" + (int) psc.getTotalScore());
			bse.setGameSpecificType(TrezrStringEvent.SCORE_UPDATED);
			addClientEvent(bse);
		}
		return psc.getPoints(type);
	}

	/**
	 * The event always carries the local player's total with the position appended, for example
	 * "120 Pos: 2", even when another player's points were set.
	 */
	public double setPoints(final Integer playerId, final int type, final double count, final int position) {
		final TrezrHuntScoreCounter psc = getScoreCounter(playerId);
		psc.setPoints(type, count);
		TrezrStringEvent bse;
		if (ownPlayerId.intValue() == playerId.intValue()) {
			bse = new TrezrStringEvent((int) psc.getTotalScore() + " Pos: " + position);
			bse.setGameSpecificType(TrezrStringEvent.SCORE_UPDATED);
			addClientEvent(bse);
		} else {
			final TrezrHuntScoreCounter ownScoreCounter = getScoreCounter(ownPlayerId);
			bse = new TrezrStringEvent((int) ownScoreCounter.getTotalScore() + " Pos: " + position);
			bse.setGameSpecificType(TrezrStringEvent.SCORE_UPDATED);
			addClientEvent(bse);
		}
		return psc.getPoints(type);
	}

	@Override
	public double getPointCount(final Integer playerId, final int type) {
		return getScoreCounter(playerId).getPoints(type);
	}

	@Override
	public double getScore(final Integer playerId) {
		return getScoreCounter(playerId).getTotalScore();
	}

	/** @param playerId The player id of current player.
	 * @return The player's statistics of previous game.
	 * @throws RuntimeException If the player is not found or has no score counter.*/
	public Statistics getPreviousGameStatistics(final Integer playerId) {
		Player p = null;
		int i;
		for (i = 0; i < players.size(); i++) {
			if (players.get(i).getId().intValue() == playerId.intValue()) {
				p = players.get(i);
				break;
			}
		}
		// Falls back to lost players, so statistics still work for a player who has left.
		if (p == null) for (i = 0; i < lostPlayers.size(); i++) {
			if (lostPlayers.get(i).getId().intValue() == playerId.intValue()) {
				p = lostPlayers.get(i);
				break;
			}
		}
		if (playerId == null || p == null || !p.hasScoreCounter()) throw new RuntimeException("No scores for player " + playerId.intValue());
		final ArrayList<StatValue> playerStats = p.getScoreCounter().getStats(false);

		final Statistics statistics = new Statistics();

		final double lenSeconds = getGameLengthInMillis() / 1000;
		// Formats the game length as mm:ss. For example, 754 seconds gives 12 minutes and 34
		// seconds, shown as "12:34"; 65 seconds gives "01:05".
		final int minutes = (int) Math.round(Math.floor(lenSeconds / 60));
		final int seconds = Math.max(0, (int) (lenSeconds - (minutes * 60)));
		final String time = (minutes >= 10 ? "" + minutes : "0" + minutes) + ":" + (seconds >= 10 ? "" + seconds : "0" + seconds);

		statistics.setGameTime(time);
		statistics.setGameName(gameName);
		// sizeConstant and difficulty are used as indexes into the display-name arrays.
		statistics.setSize(TrezrSettingsFactory.SHORT_SIZE_ITEMS[getSettings().sizeConstant]);
		statistics.setDifficulty(TrezrSettingsFactory.DIFFICULTY_ITEMS[getSettings().difficulty]);
		statistics.setPlayerStats(playerStats);
		statistics.setTeamName(teamName);
		return statistics;
	}

	public void shareTreasure(final List<Integer> gems, final Player digger) {
		double totalPoints = 0;
		TrezrHuntScoreCounter tsc = null;
		tsc = getScoreCounter(digger.getId());
		if (treasureStats == null) treasureStats = new ArrayList<StatValue>();

		int diamondCount = 0;
		int emeraldCount = 0;
		int rubyCount = 0;
		final double diamondPoints, rubyPoints, emeraldPoints;

		// Per-point values are read before any gems are added, and the totals shown are computed
		// from them.
		rubyPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_RUBY);
		diamondPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_DIAMOND);
		emeraldPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_EMERALD);
		if (tsc != null) {
			// Each gem adds one point of its type to the digger; unknown gem types are skipped.
			// For example, one diamond and two rubies worth 100 and 20 per point give Diamond
			// 1/100, Ruby 2/40 and Total 3/140.
			for (final Integer type : gems) {
				switch (type) {
					case Gem.DIAMOND:
						diamondCount++;
						addPoints(digger.getId(), TrezrHuntScoreType.GEM_DIAMOND);
						totalPoints +=diamondPoints;
						break;
					case Gem.EMERALD:
						emeraldCount++;
						addPoints(digger.getId(), TrezrHuntScoreType.GEM_EMERALD);
						totalPoints +=emeraldPoints;
						break;
					case Gem.RUBY:
						rubyCount++;
						addPoints(digger.getId(), TrezrHuntScoreType.GEM_RUBY);
						totalPoints += rubyPoints;
						break;
				}
			}
		}
		// The shared stats list is refilled in place, so a caller holding it sees the new values.
		treasureStats.clear();
		treasureStats.add(new StatValue("Diamond", diamondCount, (int) (diamondCount * diamondPoints)));
		treasureStats.add(new StatValue("Emerald", emeraldCount, (int) (emeraldCount * emeraldPoints)));
		treasureStats.add(new StatValue("Ruby", rubyCount, (int) (rubyCount * rubyPoints)));
		treasureStats.add(new StatValue("Total", diamondCount + emeraldCount + rubyCount, (int) totalPoints));

		final TrezrStringEvent tse = new TrezrStringEvent("Score: " + totalPoints);
		tse.setGameSpecificType(TrezrStringEvent.TREASURE_DIGGED);
		addClientEvent(tse);
	}

	public void shareBanditTreasure(final Player p) {
		// The BANDIT point is added first, so its SCORE_UPDATED event is sent before the gem
		// counts are reset.
		addPoints(p.getId(), TrezrHuntScoreType.BANDIT);
		final TrezrHuntScoreCounter tsc = getScoreCounter(p.getId());

		final int diamondCount = (int) tsc.getPoints(TrezrHuntScoreType.GEM_DIAMOND);
		final int rubyCount = (int) tsc.getPoints(TrezrHuntScoreType.GEM_RUBY);
		final int emeraldCount = (int) tsc.getPoints(TrezrHuntScoreType.GEM_EMERALD);
		final double diamondPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_DIAMOND) * diamondCount;
		final double emeraldPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_EMERALD) * emeraldCount;
		final double rubyPoints = tsc.getScorePerPoint(TrezrHuntScoreType.GEM_RUBY) * rubyCount;
		// Resets all three gem counts through the counter directly, so no SCORE_UPDATED event
		// reports the loss.
		tsc.setPoints(TrezrHuntScoreType.GEM_DIAMOND, 0);
		tsc.setPoints(TrezrHuntScoreType.GEM_EMERALD, 0);
		tsc.setPoints(TrezrHuntScoreType.GEM_RUBY, 0);

		final double totalPoints = diamondPoints + rubyPoints + emeraldPoints;

		if (treasureStats == null) treasureStats = new ArrayList<StatValue>();

		// The point values already include the gem counts.
		treasureStats.clear();
		treasureStats.add(new StatValue("Diamond", diamondCount, (int) diamondPoints));
		treasureStats.add(new StatValue("Emerald", emeraldCount, (int) emeraldPoints));
		treasureStats.add(new StatValue("Ruby", rubyCount, (int) rubyPoints));
		// The last row holds the lost gem count and the negative total. For example, two diamonds
		// at 100 and one ruby at 20 give 3 and -220.
		treasureStats.add(new StatValue("", diamondCount + emeraldCount + rubyCount, (int) -totalPoints));

		final TrezrStringEvent tse = new TrezrStringEvent("Bandit robs " + totalPoints + " points");
		tse.setGameSpecificType(TrezrStringEvent.TREASURE_BANDIT);
		addClientEvent(tse);
	}

	public Profile saveProfile() {
		Player player = null;
		// Looks in active players first, then lost players. If the local player is in neither
		// list, a RuntimeException is thrown.
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).getId().intValue() == ownPlayerId.intValue()) {
				player = players.get(i);
			}
		}
		if (player == null) {
			for (int i = 0; i < lostPlayers.size(); i++) {
				if (lostPlayers.get(i).getId().intValue() == ownPlayerId.intValue()) {
					player = lostPlayers.get(i);
				}
			}
		}
		if (player == null) throw new RuntimeException();
		final double dist = player.getScoreCounter().getPoints(TrezrHuntScoreType.WALK_POINTS);
		final double lenSeconds = getGameLengthInMillis() / 1000;
		// The game length cancels out, so calories come to dist * 9 / (60 * 1.7), about 0.088 per
		// walk point. For example, 1000 walk points give about 88.
		final double cal = (lenSeconds / 60.0) * 9 * (dist / lenSeconds) / 1.7;
		final Profile p = dbManager.loadProfile();
		p.setTotalCalories(p.getTotalCalories() + cal);
		p.setTotalDistance(p.getTotalDistance() + dist);

		dbManager.saveProfile(p);
		return p;
	}

	public void setGameName(final String gameName) {
		this.gameName = gameName;
	}

	public String getGameName() {
		return gameName;
	}

	public String getChallengeSeed() {
		// Computed once from the game name as an MD5 hex string and then cached. It stays null
		// until a name is set.
		if (challengeSeed == null && gameName != null) challengeSeed = new MD5(gameName).asHex();
		return challengeSeed;
	}

	public long[] getSeeds() {
		if (getChallengeSeed() == null) throw new RuntimeException("Can not load seeds from a game that has no challengeSeed set");
		// Each seed joins the decimal character codes of two consecutive seed characters. For
		// example, "3f" gives 51 and 102, joined as 51102. Only the first eight characters are
		// used.
		final long[] seeds = { Long.parseLong((int) challengeSeed.charAt(0) + "" + (int) challengeSeed.charAt(1)), Long.parseLong((int) challengeSeed.charAt(2) + "" + (int) challengeSeed.charAt(3)),
		        Long.parseLong((int) challengeSeed.charAt(4) + "" + (int) challengeSeed.charAt(5)), Long.parseLong((int) challengeSeed.charAt(6) + "" + (int) challengeSeed.charAt(7)) };
		return seeds;
	}

	public void ghostHitEvent(final GhostHitEvent ghostHitEvent) {
		// Same as addGhostHitEvent.
		ghostHitEvents.add(ghostHitEvent);
	}

	private void addDeadlyGhost() {
		getGameObjectsToList(tempObjectList); // Update temp objectlist
		final int size = tempObjectList.size();
		for (int i = 0; i < size; i++) {
			final GameObject go = tempObjectList.get(i);
			if (go.getType() == ObjectTypes.GHOST) {
				// Makes the first non-deadly ghost deadly and restarts the timer. If every ghost
				// is already deadly, the timer is not reset, so the next step tries again.
				if (!((Ghost) go).isDeadly()) {
					((Ghost) go).setDeadly(true);
					previousDeadlyGhostAdded = System.currentTimeMillis();
					break;
				}
			}
		}
	}

	public HighScoreValue getHighScoreValue() {
		return gameHSV;
	}

	public List<StatValue> getPreviousTreasureStats() {
		return treasureStats;
	}

	public ArrayList<StatValue> getMultiplayerHighScores() {
		return multiplayerHighScores;
	}

	/** Set a challenge to this game. NOTE! This replaces a challenge, if one exists.*/
	void setChallenge(final Challenge challenge) {
		this.challenge = challenge;
	}

	public int getTick() {
		return tick;
	}

	public void setOwnPlayerId(final Integer playerGameObjectId) {
		ownPlayerId = playerGameObjectId;
	}

	public void handleServerObjectStateUpdates(final ArrayList<GameObject> gameObjects) {
		for (final GameObject go : gameObjects) {
			if (go instanceof Ghost) {
				// Server copies update local objects with the same id; ids with no local object
				// are ignored. Their locations are applied in the next beforeStep.
				final Ghost objectToUpdate = (Ghost) getGameObject(go.getId());
				if (objectToUpdate != null && objectToUpdate instanceof Ghost) {
					objectToUpdate.setDeadly(((Ghost) go).isDeadly());
					locationUpdates.add(go.getLocation());
				}
			} else if (go instanceof Mine) {
				final Mine objectToUpdate = (Mine) getGameObject(go.getId());
				if (objectToUpdate != null) {
					objectToUpdate.setActivated(((Mine) go).isActivated());
					locationUpdates.add(go.getLocation());
				}
			}
		}
	}

	public void playerLost(final Integer playerId) {
		Player p;
		for (int i = 0; i < players.size(); i++) {
			p = players.get(i);
			if (p.getId().intValue() == playerId.intValue()) {
				// Removing inside the loop is fine here because the loop stops right after the
				// match.
				players.remove(p);
				lostPlayers.add(p);
				break;
			}
		}
	}

	private void handleGameEvents() {
		// Player state comes first, then the single-player ghosts and challenge. Each event queue
		// is then handed to the handler and cleared under its own lock, even when the handler
		// fails. Any Throwable is printed and ends this step's event handling without stopping
		// the game; the queues after the failing one are handled in the next step.
		try {
			updatePlayerState();
			if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
				updateDeadlyGhosts();
				updateChallenge();
			}
			synchronized (gemsCollectedEvents) {
				if (gemsCollectedEvents.size() > 0) {
					try {
						gameEventHandler.handleGemEvents(gemsCollectedEvents, challenge);
					} finally {
						gemsCollectedEvents.clear();
					}
				}
			}
			synchronized (mineHitEvents) {
				if (mineHitEvents.size() > 0) {
					try {
						gameEventHandler.handleMineHitEvents(mineHitEvents);
					} finally {
						mineHitEvents.clear();
					}
				}
			}
			synchronized (ghostHitEvents) {
				if (ghostHitEvents.size() > 0) {
					try {
						gameEventHandler.handleGhostEvents(ghostHitEvents);
					} finally {
						ghostHitEvents.clear();
					}
				}
			}
			synchronized (treasureEvents) {
				if (treasureEvents.size() > 0) {
					// A treasure event marks the nearest-treasure cache stale before the handler
					// runs.
					treasuresUpdated = true;
					try {
						gameEventHandler.handleTreasureEvents(treasureEvents);
					} finally {
						treasureEvents.clear();
					}
				}
			}
			updateInfoObjects();
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	public List<Player> getPlayers() {
		return players;
	}

	public void addInfoObject(final InfoObject infoObject) {
		synchronized (infoObjects) {
			infoObjects.add(infoObject);
		}
	}

	private void updatePlayerState() {
		Player p = null;
		final long currentTimestamp = System.currentTimeMillis();
		// Looks the player up in the engine, so a player no longer in the engine is skipped.
		if (ownPlayerId != null) p = (Player) getGameObject(ownPlayerId);
		if (p != null) {
			// The warning info is limited by the player's own showTreasureWarningInfo check and
			// the time stamped here.
			if (p.isInTreasureWarningArea() && p.showTreasureWarningInfo()) {
				addInfoObject(new InfoObject(ownPlayerId, "Treasure near!", currentTimestamp));
				p.setLastTreasureWarningInfo(currentTimestamp);
			}
			InfoObject io;
			if (!p.isInsideGameArea()) {
				// Losing plays the fail sound in every game type, but ends the game only in single
				// player. The early return skips the left-area timestamp and the walk-point
				// update.
				if (p.shouldLoseGame()) {
					getSoundlogic().playSound(TrezrSoundEvents.GAME_OVER_FAIL);
					if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) endWithFail();
					return;
				} else if (p.shouldGetAreaPenalty()) {
					// The penalty is added to the score only in single player, but the sound and
					// the on-screen info at the player's position appear in every game type.
					if (getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) addPoints(ownPlayerId, TrezrHuntScoreType.AREA_PENALTY);
					getSoundlogic().playSound(TrezrSoundEvents.OUT_OF_GAMEAREA);
					io = new InfoObject(ownPlayerId, ((int) getScoreCounter(ownPlayerId).getScorePerPoint(TrezrHuntScoreType.AREA_PENALTY)) + "",
					        System.currentTimeMillis(), p.getLocation().getX(), p.getLocation().getY(), false);
					addInfoObject(io);
				}
				// The time of leaving the game area is recorded only once; returning inside resets
				// it to -1.
				if (p.getLeftGameArea() == -1) {
					p.setLeftGameArea(System.currentTimeMillis());
				}
			} else {
				if (p.getLeftGameArea() > -1) {
					p.setLeftGameArea(-1L);
				}
			}
		}
		// Walk points are set to the distance sum only when that sum has changed, and only in
		// single player.
		if (p != null && getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE && p.hasDistanceSumUpdated()) {
			p.storePreviousDistanceSum();
			setPoints(ownPlayerId, TrezrHuntScoreType.WALK_POINTS, p.getDistanceSum());
		}
	}

	private void updateDeadlyGhosts() {
		// The first call only starts the timer.
		if (previousDeadlyGhostAdded == -1) {
			previousDeadlyGhostAdded = System.currentTimeMillis();
		}
		// After the first call, the first ghost turns deadly once the interval has passed, then
		// one more after each further interval. For example, with a 30-second interval that is
		// after 30 s, then about every 30 s.
		if (System.currentTimeMillis() - previousDeadlyGhostAdded > getSettings().deadlyGhostIntervalSeconds * 1000.0) {
			addDeadlyGhost();
		}
	}

	private void updateInfoObjects() {
		final long now = System.currentTimeMillis();
		synchronized (infoObjects) {
			// Expired entries are collected first and removed after the iteration.
			final ArrayList<InfoObject> infoObjectsToRemove = new ArrayList<InfoObject>();
			int size = infoObjects.size();
			if (size > 0) {
				for (final InfoObject io : infoObjects) {
					if (now - io.getTimestamp() > TrezrhuntSettings.INFO_OBJECT_TTL) {
						infoObjectsToRemove.add(io);
					}
				}
			}
			size = infoObjectsToRemove.size();
			for (int i = 0; i < size; i++) {
				infoObjects.remove(infoObjectsToRemove.get(i));
			}
			infoObjectsToRemove.clear();
		}
	}

	/** Updates the state of the current challenge and starts a new one after the previous one has ended. */
	private void updateChallenge() {
		int type;
		int bonus;
		// A challenge that has started moves through its states here. One that exists but has not
		// started falls through to the first-challenge delay below.
		if (challenge != null && challenge.getChallengeStarted() > -1) {
			switch (challenge.getChallengeState()) {
				case Challenge.CHALLENGE_IN_PROGRESS:
					if (challenge.getChallengeTimeLeftInSeconds() <= 0) {
						previousChallengeEndedOn = System.currentTimeMillis();
						challenge.challengeFailed(Challenge.CHALLENGE_ENDED);
					}
					break;
				case Challenge.CHALLENGE_FAILED:
					previousChallengeEndedOn = System.currentTimeMillis();
					challenge.setState(Challenge.CHALLENGE_ENDED);
					break;
				case Challenge.CHALLENGE_SUCCEEDED:
					getSoundlogic().playSound(TrezrSoundEvents.CHALLENGE_SUCCEEDED);
					previousChallengeEndedOn = System.currentTimeMillis();
					challenge.setState(Challenge.CHALLENGE_ENDED);
					// The time factor picks the bonus. Under 25 gives CHALLENGE_25 and 5, under 50
					// gives CHALLENGE_50 and 3, under 75 gives CHALLENGE_75 and 2, and otherwise
					// CHALLENGE_100 and 1. For example, 40 gives CHALLENGE_50 with bonus 3.
					final double tf = challenge.getTimeFactor();
					type = TrezrHuntScoreType.CHALLENGE_100;
					bonus = 1;
					if (tf < 25) {
						type = TrezrHuntScoreType.CHALLENGE_25;
						bonus = 5;
					} else if (tf < 50) {
						type = TrezrHuntScoreType.CHALLENGE_50;
						bonus = 3;
					} else if (tf < 75) {
						type = TrezrHuntScoreType.CHALLENGE_75;
						bonus = 2;
					}
					// One point of the chosen type is added. The event text is the bonus and the
					// per-point score, separated by a semicolon.
					addPoints(ownPlayerId, type, 1);
					final TrezrStringEvent tse = new TrezrStringEvent(bonus + ";" + (int) getScoreCounter(ownPlayerId).getScorePerPoint(type));
					tse.setGameSpecificType(TrezrStringEvent.MISSION_SUCCESS);
					addClientEvent(tse);
					break;
			}
			if (challenge.getChallengeState() == Challenge.CHALLENGE_ENDED) {
				// The next challenge starts once more than CHALLENGE_INTERVAL (10 s) has passed
				// since the end time recorded above.
				if (System.currentTimeMillis() - previousChallengeEndedOn > CHALLENGE_INTERVAL) {
					// Too few gems on the field start no challenge; the next step tries again.
					if (challenge.startNewChallenge(getSettings().difficulty)) soundlogic.playSound(TrezrSoundEvents.NEW_CHALLENGE);
				}
			}
		} else if (System.currentTimeMillis() - previousChallengeEndedOn > FIRST_CHALLENGE_DELAY && challenge != null) {
			if (challenge.startNewChallenge(getSettings().difficulty) && soundlogic != null) soundlogic.playSound(TrezrSoundEvents.NEW_CHALLENGE);
		}
	}

	public Player getPlayer(final Integer playerId) {
		Player p;
		// Active players are searched first, then lost ones. Null entries are skipped, and null is
		// returned when no player matches.
		for (final Iterator<Player> iterator = players.iterator(); iterator.hasNext();) {
			p = iterator.next();
			if (p != null && p.getId().intValue() == playerId.intValue()) return p;
		}
		for (final Iterator<Player> iterator = lostPlayers.iterator(); iterator.hasNext();) {
			p = iterator.next();
			if (p != null && p.getId().intValue() == playerId.intValue()) return p;
		}
		return null;
	}

	public void addGhostHitEvent(final GhostHitEvent e) {
		ghostHitEvents.add(e);
	}

	public void setTreasureStats(final List<StatValue> stats) {
		treasureStats = stats;
	}

	/** Set the team name.
	 * @param teamName The team name shown in the game statistics.*/
	public void setTeamName(final String teamName) {
		this.teamName = teamName;
	}

	/** Returns -1 for game types other than 1 or when the own player is not in the game.
	 * @return The total score of the team, that is: the sum of the scores of the components of the team. */
	public double getTotalTeamScore() {
		if (settings.gameType == TrezrSettingsFactory.TYPE_COOP) {
			// The local player is looked up in the engine, so -1 is also returned once that player
			// is no longer there.
			final Player ownPlayer = (Player) getGameObject(ownPlayerId);
			double d;
			if (ownPlayer != null) {
				d = 0;
				Player p;
				for (int i = 0; i < players.size(); i++) {
					p = players.get(i);
					// Adds up the rounded scores of every active and lost player whose team id
					// matches the local player's, including the local player.
					if (p.getTeamId() == ownPlayer.getTeamId()) d += getTotalScore(p.getId());
				}
				for (int i = 0; i < lostPlayers.size(); i++) {
					p = lostPlayers.get(i);
					if (p.getTeamId() == ownPlayer.getTeamId()) d += getTotalScore(p.getId());
				}
				return d;
			}
		}
		return -1;
	}
}
