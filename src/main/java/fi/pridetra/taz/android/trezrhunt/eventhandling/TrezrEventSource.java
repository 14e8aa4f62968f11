/*
 * Abstract TAZ event parser that buffers game changes until a consumer fetches them. The changes
 * are objects to add or remove, location and state updates, joins, scores, lost players, and gem,
 * ghost, mine, treasure and challenge events, each kept in its own list. Callers append with the
 * add methods, and a consumer polls a has method, then calls the matching drain getter. That
 * getter copies the list and empties it, so each item is handed out once. The game state and the
 * challenge are single slots rather than queues, so a newer value replaces one not yet fetched.
 * Statistics are not buffered but passed straight to the registered listener.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling;

import android.util.Log;

import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.eventhandling.events.ChallengeSuccessEvent;
import fi.pridetra.taz.android.trezrhunt.eventhandling.events.PlayerJoinEvent;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.platform.socket.com.TAZEventParser;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TrezrEventSource extends TAZEventParser {
	/**
	 * Each queue is locked on its own list object. Its add method and its drain both hold that
	 * lock, so nothing appended during a drain is lost between the copy and the clear.
	 */
	private final List<GameObject> objectsToAdd = new ArrayList<GameObject>(); // objects to create
	private final List<Integer> objectsToRemove = new ArrayList<Integer>(); // objects to remove
	private final List<Location> locationUpdates = new ArrayList<Location>();
	private final List<GameObject> stateUpdates = new ArrayList<GameObject>();
	private final List<PlayerJoinEvent> playerJoinEvents = new ArrayList<PlayerJoinEvent>();
	private final List<TAZ.Score> scoreUpdates = new ArrayList<TAZ.Score>();
	private final List<Integer> lostPlayers = new ArrayList<Integer>();
	private final List<GemCollectedEvent> gemCollectedEvents = new ArrayList<GemCollectedEvent>();
	private final List<GhostHitEvent> ghostHitEvents = new ArrayList<GhostHitEvent>();
	private final List<TreasureEvent> treasureEvents = new ArrayList<TreasureEvent>();
	private final List<MineHitEvent> mineHitEvents = new ArrayList<MineHitEvent>();
	/**
	 * A single pending slot where null means nothing is waiting. It is volatile so that
	 * hasNewGameState, which takes no lock, sees writes made by gameStateUpdated.
	 */
	private volatile GameState newGameState = null;
	private boolean endGame = false;
	protected Integer playerGameObjectId;
	/**
	 * Maps a player id to that player's rank. The fields declared here never fill it, so
	 * subclasses must, and getRanking falls back to 1 for ids it lacks.
	 */
	protected HashMap<Integer, Integer> rankings = new HashMap<Integer, Integer>();
	/**
	 * Stays -1 until setLastPacketReceived is first called.
	 */
	protected long lastPacketReceived = -1;
	private TrezrhuntSettings settings;
	private String gameName;
	private StatisticsListener statisticsListener;
	private Challenge challenge;
	private final List<ChallengeSuccessEvent> challengeEvents = new ArrayList<ChallengeSuccessEvent>();
	
	/**
	 * Gets the ranking for the specified player, 1 if none is known
	 */
	public int getRanking(Integer playerId) {
		// With an empty map, getRanking(7) logs the missing ranking and returns this default of 1.
		int ranking = 1;
		
		if (rankings.containsKey(playerId)) {
			ranking = rankings.get(playerId);
		}
		else {
			System.out.println("No ranking for player " + playerId);
		}
		
		return ranking;
	}

	public void setLastPacketReceived(long lastPacketReceived) {
		this.lastPacketReceived = lastPacketReceived;
	}

	public long getLastPacketReceived() {
		return this.lastPacketReceived;
	}

	public void setStatisticsListener(StatisticsListener statisticsListener) {
		this.statisticsListener = statisticsListener;
	}

	public StatisticsListener getStatisticsListener() { return statisticsListener; }

	public void addGameObject(GameObject go) {
		synchronized (objectsToAdd) {
			objectsToAdd.add(go);
		}
	}
	
	public List<GemCollectedEvent> getGemCollectedEventsAndClear() {
		// The target list is built outside the lock, and the lock only spans the copy and the
		// clear.
		List<GemCollectedEvent> tmp = new ArrayList<GemCollectedEvent>();
		
		synchronized (gemCollectedEvents) {
			tmp.addAll(gemCollectedEvents);
			gemCollectedEvents.clear();
		}
		return tmp;
	}
	
	public List<GhostHitEvent> getGhostHitEventsAndClear() {
		List<GhostHitEvent> tmp = new ArrayList<GhostHitEvent>();
		
		synchronized (ghostHitEvents) {
			tmp.addAll(ghostHitEvents);
			ghostHitEvents.clear();
		}
		return tmp;
	}
	
	public List<MineHitEvent> getMineHitEventsAndClear() {
		List<MineHitEvent> tmp = new ArrayList<MineHitEvent>();
		
		synchronized (mineHitEvents) {
			tmp.addAll(mineHitEvents);
			mineHitEvents.clear();
		}
		return tmp;
	}
	
	public List<TreasureEvent> getTreasureEventsAndClear() {
		List<TreasureEvent> tmp = new ArrayList<TreasureEvent>();
		
		synchronized (treasureEvents) {
			tmp.addAll(treasureEvents);
			treasureEvents.clear();
		}
		return tmp;
	}
	
	public boolean hasGemCollectedEvents() {
		return gemCollectedEvents.size() > 0;
	}
	
	public boolean hasGhostHitEvents() {
		return ghostHitEvents.size() > 0;
	}
	
	public boolean hasMineHitEvents() {
		return mineHitEvents.size() > 0;
	}
	
	public boolean hasTreasureEvents() {
		return treasureEvents.size() > 0;
	}
	
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
	
	/**
	 * Locks on this, pairing with getNewGameState. A second call before a fetch overwrites the
	 * first, so only the latest state is delivered.
	 */
	public synchronized void gameStateUpdated(GameState newGameState) {
		Log.d("FFFASDGFSDG", "New gameState received: " + newGameState.getStringValue());
		this.newGameState = newGameState;
	}
	
	public Integer getPlayerGameObjectId() {
		return playerGameObjectId;
	}
	
	protected void playerObjectIdReceived(Integer playerGameObjectId) {
		Log.d("FFFASDGFSDG", "Got player id: " + playerGameObjectId);
		this.playerGameObjectId = playerGameObjectId;
	}
	
	public boolean hasNewGameState() {
		return newGameState != null;
	}
	
	/**
	 * Precondition: hasNewGameState must be true, or reading getIntValue on the null slot throws a
	 * NullPointerException.
	 */
	public synchronized GameState getNewGameState() {
		// Returns a new GameState built from the int value, then empties the slot so the same
		// state is not reported twice.
		GameState tmp = new GameState(newGameState.getIntValue());
		newGameState = null;
		Log.d("FFFASDGFSDG", "gameState fetched: " + tmp.getStringValue());
		return tmp;
	}
	
	public boolean shouldGameEnd() {
		return endGame;
	}
	
	public void removeGameObject(Integer id) {
		synchronized (objectsToRemove) {
			objectsToRemove.add(id);
		}
	}

	public TrezrhuntSettings getSettings() {
		return settings;
	}

	public void setSettings(TrezrhuntSettings settings) {
		this.settings = settings;
	}

	public void addLocationUpdate(Location l) { synchronized (locationUpdates) { locationUpdates.add(l); } }
	
	/**
	 * Queues the id of a player whose game ended, and getAndClearLostPlayers drains it.
	 */
	public void gameOver(Integer playerId) {
		synchronized (lostPlayers) {
			lostPlayers.add(playerId);
		}
	}
	
	public boolean hasLostPlayers() {
		return lostPlayers.size() > 0;
	}
	
	public List<Integer> getAndClearLostPlayers() {
		synchronized (lostPlayers) {
			// Here the copy is made inside the lock, sized to the current list.
			List<Integer> tmp = new ArrayList<Integer>(lostPlayers.size());
			tmp.addAll(lostPlayers);
			lostPlayers.clear();
			return tmp;
		}
	}
	
	/**
	 * The overloaded addGameEvent methods choose a queue by the argument's static type, so a
	 * GemCollectedEvent goes only to gemCollectedEvents.
	 */
	public void addGameEvent(GemCollectedEvent e) {
		synchronized (gemCollectedEvents) {
			gemCollectedEvents.add(e);
		}
	}
	
	public void addGameEvent(TreasureEvent e) {
		synchronized (treasureEvents) {
			treasureEvents.add(e);
		}
	}

	/**
	 * Challenge successes are queued for the consumer, not acted on here.
	 */
	public void addGameEvent(ChallengeSuccessEvent e) {
		synchronized (challengeEvents) {
			challengeEvents.add(e);
		}
	}

	public boolean hasChallengeEvents() { return challengeEvents.size() > 0; }

	public List<ChallengeSuccessEvent> getChallengeEventsAndClear() {
		// The initial capacity uses the size read before the lock is taken. Capacity only affects
		// allocation, so every event copied under the lock is still returned.
		List<ChallengeSuccessEvent> tmp = new ArrayList<ChallengeSuccessEvent>(challengeEvents.size());
		synchronized (challengeEvents) {
			tmp.addAll(challengeEvents);
			challengeEvents.clear();
		}
		return tmp;
	}

	public void addGameEvent(MineHitEvent e) {
		synchronized (mineHitEvents) {
			mineHitEvents.add(e);
		}
	}
	
	public void addGameEvent(GhostHitEvent e) {
		synchronized (ghostHitEvents) {
			ghostHitEvents.add(e);
		}
	}
	
	public void addStateUpdate(GameObject go) {
		synchronized (stateUpdates) {
			stateUpdates.add(go);
		}
	}
	
	public boolean hasStateUpdates() {
		return stateUpdates.size() > 0;
	}
	
	public boolean hasObjectsToAdd() {
		return objectsToAdd.size() > 0;
	}
	
	/**
	 * Drains pending object creations as a new list, leaving the queue empty for the next batch.
	 */
	public List<GameObject> getObjectsToAddAndClear() {
		synchronized (objectsToAdd) {
			List<GameObject> l = new ArrayList<GameObject>(
					objectsToAdd.size());
			l.addAll(objectsToAdd);
			objectsToAdd.clear();
			return l;
		}
	}
	
	public boolean hasObjectsToRemove() {
		return objectsToRemove.size() > 0;
	}
	
	/**
	 * Returns the queued ids of objects to remove, in the order removeGameObject received them.
	 */
	public List<Integer> getObjectsToRemoveAndClear() {
		synchronized (objectsToRemove) {
			List<Integer> l = new ArrayList<Integer>(
					objectsToRemove.size());
			l.addAll(objectsToRemove);
			objectsToRemove.clear();
			return l;
		}
	}

	public boolean hasLocationUpdates() {
		return locationUpdates.size() > 0;
	}
	
	public List<Location> getLocationUpdatesAndClear() {
		synchronized (locationUpdates) {
			List<Location> l = new ArrayList<Location>(
					locationUpdates.size());
			l.addAll(locationUpdates);
			locationUpdates.clear();
			return l;
		}
	}
	
	/**
	 * Despite its name, getStateUpdates also empties the queue, like the other drain getters, so
	 * each state update is returned once.
	 */
	public ArrayList<GameObject> getStateUpdates() {
		synchronized (stateUpdates) {
			ArrayList<GameObject> l = new ArrayList<GameObject>(
					stateUpdates.size());
			l.addAll(stateUpdates);
			stateUpdates.clear();
			return l;
		}
	}
	
	public boolean hasPlayerJoinEvents() {
		return playerJoinEvents.size() > 0;
	}

	public void addPlayerJoinEvent(PlayerJoinEvent evt) {
		synchronized (playerJoinEvents) {
			playerJoinEvents.add(evt);
		}
	}

	/**
	 * Returns joins and leaves in arrival order, and an empty list when none are queued.
	 */
	public List<PlayerJoinEvent> getPlayerJoinEventsAndClear() {
		synchronized (playerJoinEvents) {
			List<PlayerJoinEvent> events = new ArrayList<PlayerJoinEvent>();
			events.addAll(playerJoinEvents);
			playerJoinEvents.clear();
			return events;
		}
	}

	public boolean hasScoreUpdates() {
		return scoreUpdates.size() > 0;
	}

	public void addScoreUpdate(TAZ.Score score) {
		synchronized (scoreUpdates) {
			scoreUpdates.add(score);
		}
	}

	/**
	 * Returns the score updates and clears them, so the next call only sees newer scores.
	 */
	public List<TAZ.Score> getScoreUpdatesAndClear() {
		synchronized (scoreUpdates) {
			ArrayList<TAZ.Score> updates = new ArrayList<TAZ.Score>();
			updates.addAll(scoreUpdates);
			scoreUpdates.clear();
			return updates;
		}
	}

	protected void gameStatisticsReceived(TrezrCom.GameSpecificStatisticsData data) {
		// Statistics are passed on synchronously on the caller's thread. A listener must be set
		// with setStatisticsListener first, or this call throws a NullPointerException.
		this.statisticsListener.statisticsReceived(data);
	}

	public String getGameName() {
		return this.gameName;
	}

    /**
     * The challenge slot takes no locks and is not volatile, unlike the game state slot.
     */
    public boolean hasNewChallenge() {
        return challenge != null;
    }

    /**
     * Returns null when no challenge is pending, and always leaves the slot empty.
     */
    public Challenge getNewChallengeAndClear() {
        Challenge tempChallenge = challenge;
        challenge = null;

        return tempChallenge;
    }

    /**
     * Replaces any challenge not yet fetched.
     */
    public void setNewChallenge(Challenge c) {
        challenge = c;
    }
}
