/*
 * Tests for the handler that turns a step's multiplayer events (gems, mine hits, ghost hits,
 * treasures) into sounds, score popups and client events, plus a few related game paths. setUp
 * builds a small versus game and captures output: played sound indexes go into the sounds list,
 * and client events go into clientEvents instead of being sent. Each test then feeds events
 * straight to the handler, or through the game's own step loop, and reads the popups back with
 * infos(). Bob is player 3; the own player is 2.
 */
package fi.pridetra.trezrhunt.tests;

import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.events.ClientEvent;
import fi.pridetra.taz.android.trezrhunt.GameUtil;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntScoreCounter;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntScoreType;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.eventhandling.MobileEventParser;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEventType;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.gameeventhandlers.MultiplayerHandler;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import junit.framework.TestCase;

/**
 * JUnit 3 style: setUp and tearDown run around each public test* method, which is found by
 * reflection.
 */
public class MultiplayerHandlerTest extends TestCase {
	
	/**
	 * Package-private and rebuilt in every setUp, so no handler state carries over between tests.
	 */
	MultiplayerHandler toTest;
	/** A versus game as the server sets it up: the own player 2, Bob 3 and a ghost 50. */
	private TrezrhuntGame game;
	/**
	 * JUnit 3 makes a new instance of this class for each test method, so both capture lists start
	 * empty in every test.
	 */
	private final List<Integer> sounds = new ArrayList<Integer>();
	private final List<ClientEvent> clientEvents = new ArrayList<ClientEvent>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The override records each index instead of playing it, so assertions can compare the
		// exact order of sounds.
		SoundLogic soundLogic = new SoundLogic(null) {
			@Override
			public void playSound(int index) {
				sounds.add(index);
			}
		};
		// Overriding addClientEvent keeps outgoing events in clientEvents, where
		// testHandleTreasureEvents reads them back.
		game = new TrezrhuntGame(new TrezrSettingsFactory().getSettings(TrezrSettingsFactory.DIFFICULTY_EASY,
				TrezrSettingsFactory.SIZE_S, TrezrSettingsFactory.TYPE_VERSUS), soundLogic, null) {
			@Override
			public void addClientEvent(ClientEvent e) {
				clientEvents.add(e);
			}
		};
		GameUtil.initVSGame(game);
		game.addGameObject(player(2, 0, 0));
		game.addGameObject(player(3, 20, 20));
		Ghost ghost = new Ghost(2, null);
		ghost.setId(50);
		ghost.setLocation(new Location(-30, -30));
		game.addGameObject(ghost);
		// The own player id decides which gem and mine events count as own: player 2 here, and
		// Bob's events as the other side's.
		game.setOwnPlayerId(2);
		// Built last, after the game holds its players and ghost, since the handler tests look
		// those objects up by id.
		toTest = new MultiplayerHandler(game, soundLogic);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testHandleGemEvents() {
		Challenge challenge = new Challenge(game, null);
		// The challenge's gem index starts at 0; it should only advance for own gems, as checked
		// after each call.
		challenge.startNewMultiplayerChallenge(new int[] { 1, 2 });
		Hashtable<Integer, GemCollectedEvent> gems = new Hashtable<Integer, GemCollectedEvent>();
		// Bob's pickup of gem 100, located at (20, 25).
		gems.put(100, new GemCollectedEvent(2, 100, 3, at(100, 20, 25)));
		toTest.handleGemEvents(gems, challenge);
		assertTrue("Bob's gem: no popup or sound here, and not counted in versus", infos().isEmpty());
		assertTrue(sounds.isEmpty());
		assertEquals(0, challenge.getGemIndex());

		gems.clear();
		gems.put(101, new GemCollectedEvent(1, 101, 2, at(101, 4, 6)));
		toTest.handleGemEvents(gems, challenge);
		assertEquals(Arrays.asList(TrezrSoundEvents.GEM_COLLECTED), sounds);
		InfoObject popup = infos().get(0);
		// The popup text is the per-point score cut to an int, so a score of 5.0 shows as "5", not
		// "5.0"; type 1 pairs with ruby here.
		assertEquals("" + (int) game.getScoreCounter(2).getScorePerPoint(TrezrHuntScoreType.GEM_RUBY), popup.getValue());
		// The gem lies at (4, 6), and 4 + 6 = 10 matches a popup at that spot.
		assertEquals("placed around the gem", 10, popup.getX() + popup.getY(), 1e-9);
		assertEquals(1, challenge.getGemIndex());
		// The handler only shows the score; the local total stays 0.
		assertEquals("the server keeps the score", 0, game.getScore(2), 0);
	}

	/** A pickup reported by ids alone has no place for a popup, but still counts. */
	public void testOwnGemReportedByIdsOnly() {
		Challenge challenge = new Challenge(game, null);
		challenge.startNewMultiplayerChallenge(new int[] { 0, 2 });
		Hashtable<Integer, GemCollectedEvent> gems = new Hashtable<Integer, GemCollectedEvent>();
		// This form has no Location, yet the sound and the gem index step must still happen.
		gems.put(102, new GemCollectedEvent(102, 2));
		toTest.handleGemEvents(gems, challenge);
		assertEquals(Arrays.asList(TrezrSoundEvents.GEM_COLLECTED), sounds);
		assertEquals(1, challenge.getGemIndex());
	}

	public void testHandleMineHitEvents() {
		Hashtable<Integer, MineHitEvent> hits = new Hashtable<Integer, MineHitEvent>();
		// Hashtable keys are the caught player's ids; here mine 4000, set by own player 2,
		// instantly catches Bob at (20, 20).
		hits.put(3, mineHit(4000, 2, 3, true));
		toTest.handleMineHitEvents(hits);
		InfoObject popup = infos().get(0);
		assertEquals("own mine caught Bob", "" + (int) game.getScoreCounter(2)
				.getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS_VERSUS), popup.getValue());
		assertEquals(Integer.valueOf(3), popup.getObjectId());
		// Bob stands at (20, 20), so 20 + 20 = 40.
		assertEquals(40, popup.getX() + popup.getY(), 1e-9);

		hits.clear();
		// Bob's mine catches the own player; instant is false, so the expected score type is the
		// delayed versus hit.
		hits.put(2, mineHit(4001, 3, 2, false));
		toTest.handleMineHitEvents(hits);
		popup = infos().get(1);
		assertEquals("Bob's mine caught me", "" + (int) game.getScoreCounter(2)
				.getScorePerPoint(TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY), popup.getValue());
		assertEquals(Integer.valueOf(2), popup.getObjectId());
		// Both hits, whoever set the mine, play MINE_HIT once each.
		assertEquals(Arrays.asList(TrezrSoundEvents.MINE_HIT, TrezrSoundEvents.MINE_HIT), sounds);
	}

	/** My mine caught a player who has left the game: the popup stands at my place instead. */
	public void testOwnMineCatchesAPlayerWhoLeft() {
		Hashtable<Integer, MineHitEvent> hits = new Hashtable<Integer, MineHitEvent>();
		// Player 9 was never added to the game.
		hits.put(9, mineHit(4002, 2, 9, true));
		toTest.handleMineHitEvents(hits);
		InfoObject popup = infos().get(0);
		// With no player 9 to place it at, the popup is expected to carry -100 as its object id,
		// and it uses the plain MINE_SUCCESS score.
		assertEquals(Integer.valueOf(-100), popup.getObjectId());
		assertEquals("" + (int) game.getScoreCounter(2).getScorePerPoint(TrezrHuntScoreType.MINE_SUCCESS), popup.getValue());
	}

	/** A trap that catches a player in a co-op game adds to the score. */
	public void testCoopTrapSuccessAddsScore() {
		TrezrHuntScoreCounter coop = new TrezrHuntScoreCounter(new TrezrHuntScoreType(), 2, 0, 0, TrezrSettingsFactory.TYPE_COOP);
		coop.increasePoints(TrezrHuntScoreType.MINE_SUCCESS_COOP, 1);
		// Index 1 of the stats list is expected to be the traps row.
		StatValue traps = coop.getStats(false).get(1);
		assertEquals("Traps", traps.getKey());
		assertTrue(traps.getPoints() > 0);
	}

	/** A state update for a mine this client no longer has still updates the objects after it. */
	public void testStateUpdateForAMineNotHere() {
		Mine gone = new Mine();
		gone.setId(4004);
		gone.setLocation(new Location(1, 1));
		Ghost ghost = new Ghost(2, null);
		ghost.setId(50);
		ghost.setDeadly(true);
		ghost.setLocation(new Location(-30, -30));
		// The unknown mine comes first in the list, so the ghost update after it only arrives if
		// processing goes past the missing mine.
		game.handleServerObjectStateUpdates(new ArrayList<GameObject>(Arrays.asList(gone, ghost)));
		assertTrue(((Ghost) game.getGameObject(50)).isDeadly());
	}

	/** An event the handler fails on is dropped; the events of the next step are still handled. */
	public void testFailedEventIsNotHandledAgain() {
		game.startGame();
		// Cleared after startGame so that any start-up sounds do not count.
		sounds.clear();
		// Setter 77 is not in the game, which makes handling this event fail.
		game.mineHit(mineHit(4003, 77, 3, true)); // the setter has left the game
		game.step();
		game.addGhostHitEvent(new GhostHitEvent(50, 3));
		// The second step must not try the failed mine event again; only the ghost hit may sound.
		game.step();
		assertEquals(Arrays.asList(TrezrSoundEvents.GHOST_HIT), sounds);
	}

	/** Settings the server sends during a game become the settings in use. */
	public void testGameSettingsEventSetsTheSettings() throws Exception {
		MobileEventParser parser = new MobileEventParser(null);
		// The settings travel nested: GameSettingsMessage bytes inside a GameSpecificEvent, inside
		// a TAZ.Event. The parser has to unwrap both layers.
		TrezrCom.GameSpecificEvent settings = TrezrCom.GameSpecificEvent.newBuilder()
				.setType(TrezrCom.GameSpecificEvent.GameSpecificEventType.GAME_SETTINGS)
				.setData(TrezrCom.GameSettingsMessage.newBuilder().setDifficulty(2).setSize(1).setType(1).build().toByteString()).build();
		parser.buildServerEvent(TAZ.Event.newBuilder().setType(TAZ.Event.EventType.GAME_SPECIFIC)
				.setData(settings.toByteString()).build().toByteString());
		// Difficulty 2 and size 1 must come back unchanged; the type field is not checked.
		assertEquals(2, parser.getSettings().difficulty);
		assertEquals(1, parser.getSettings().sizeConstant);
	}

	public void testHandleGhostEvents() {
		List<GhostHitEvent> hits = new ArrayList<GhostHitEvent>();
		hits.add(new GhostHitEvent(50, 3));
		// Ghost 51 does not exist, so this event must be skipped without stopping the list.
		hits.add(new GhostHitEvent(51, 3));
		toTest.handleGhostEvents(hits);
		assertEquals("a ghost no longer in the game is skipped", Arrays.asList(TrezrSoundEvents.GHOST_HIT), sounds);
		InfoObject popup = infos().get(0);
		// The score comes from the counter of player 3, the player who was hit, not the own
		// player.
		assertEquals("" + (int) game.getScoreCounter(3).getScorePerPoint(TrezrHuntScoreType.GHOST), popup.getValue());
		assertEquals("placed around the player hit", 40, popup.getX() + popup.getY(), 1e-9);

		((Ghost) game.getGameObject(50)).setDeadly(true);
		// Removing index 1 drops the event for the missing ghost 51, leaving only ghost 50.
		hits.remove(1);
		toTest.handleGhostEvents(hits);
		assertEquals(Arrays.asList(TrezrSoundEvents.GHOST_HIT, TrezrSoundEvents.GAME_OVER_FAIL), sounds);
	}

	public void testHandleTreasureEvents() {
		List<StatValue> stats = Arrays.asList(new StatValue("Ruby", 2, 20), new StatValue("Total", 0, 20));
		List<TreasureEvent> events = new ArrayList<TreasureEvent>();
		// A Warning yields no client event, which is why only two events are expected from three
		// inputs.
		events.add(treasure(TreasureEventType.Warning, false, 0, stats));
		events.add(treasure(TreasureEventType.Digged, false, 20, stats));
		events.add(treasure(TreasureEventType.Digged, true, 15, stats));
		toTest.handleTreasureEvents(events);
		assertEquals(2, clientEvents.size());
		TrezrStringEvent dug = (TrezrStringEvent) clientEvents.get(0);
		assertEquals(TrezrStringEvent.TREASURE_DIGGED, dug.getGameSpecificType());
		// The score is a double, so 20 prints as "20.0".
		assertEquals("Score: 20.0", dug.getStringValue());
		TrezrStringEvent robbed = (TrezrStringEvent) clientEvents.get(1);
		assertEquals(TrezrStringEvent.TREASURE_BANDIT, robbed.getGameSpecificType());
		assertEquals("Bandit robs 15.0 points", robbed.getStringValue());
		// assertSame checks that the game keeps this very list instance, not a copy of it.
		assertSame("the treasure dialog shows these", stats, game.getPreviousTreasureStats());
	}

	/** The game builds its own handler for a versus game and hands it the gems of a step. */
	public void testMultiplayerHandler() {
		game.startGame();
		sounds.clear();
		// Type 0 pairs with the diamond score below, and ruby was type 1 in testHandleGemEvents.
		game.gemCollected(new GemCollectedEvent(0, 102, 2, at(102, 1, 1)));
		// The event is only handled during the step, through the handler the game built for
		// itself.
		game.step();
		assertEquals(Arrays.asList(TrezrSoundEvents.GEM_COLLECTED), sounds);
		assertEquals("" + (int) game.getScoreCounter(2).getScorePerPoint(TrezrHuntScoreType.GEM_DIAMOND),
				infos().get(0).getValue());
		assertEquals(0, game.getScore(2), 0);
	}

	private static Player player(int id, double x, double y) {
		Player p = new Player(5, 2);
		p.setId(id);
		p.setLocation(new Location(x, y));
		return p;
	}

	private static Location at(int id, double x, double y) {
		Location l = new Location(x, y);
		// The object id ties the location to its gem, so a popup can be placed there.
		l.setGameObjectId(id);
		return l;
	}

	private static MineHitEvent mineHit(int mineId, int setterId, int playerId, boolean instant) {
		MineHitEvent e = new MineHitEvent(mineId, instant);
		e.setSetterId(setterId);
		e.setPlayerId(playerId);
		return e;
	}

	private static TreasureEvent treasure(int type, boolean bandit, double score, List<StatValue> stats) {
		TreasureEvent e = new TreasureEvent(60, 2, type);
		e.setBandit(bandit);
		e.setTotalScore(score);
		e.setStats(stats);
		return e;
	}

	private List<InfoObject> infos() {
		// Passes a fresh list for the game to fill, so results never mix with earlier calls.
		return game.getInfoObjectsToList(new ArrayList<InfoObject>());
	}
}
