/*
 * Runs the app under Robolectric against a local GameServer while a second player, Bob, plays
 * through his own pair of TrezrHuntSocketClient connections. Tests drive the app through Phone
 * taps, GPS fixes and back commands, then poll the rendered screen text with waitFor or waitUntil,
 * both of which fail after 15 s. Bob reads master events from a queue and game events through a
 * MobileEventParser, so a test can read his objects, location updates and quits. Each test gets a
 * fresh server, phone and Bob, and stop shuts down the app's controller, then Bob's sockets, then
 * the server.
 */
package fi.pridetra.taz.android.trezrhunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.activity.CalibrationActivity;
import fi.pridetra.taz.android.trezrhunt.activity.JoinGameActivity;
import fi.pridetra.taz.android.trezrhunt.eventhandling.MobileEventParser;
import fi.pridetra.taz.android.trezrhunt.eventhandling.StatisticsListener;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.util.TrezrHuntSocketClient;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.platform.socket.com.TAZ.Event.EventType;
import fi.pridetra.taz.platform.socket.com.TAZCOMListener;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gameserver.GameServer;
import stubs.phone.Phone;

/**
 * The multiplayer game this build hides from the menu, run as a user runs it against
 * the game server stand-in on the client's fixed port. The app is one player; the other, Bob, is a
 * client built from the app's own socket classes. The app's timers and sockets run on real time,
 * so the waits here are real (short) ones.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	/** The stand-in ends its games (statistics, then GAME_ENDED) this long after the start. */
	private static final long GAME_MILLIS = 7000;
	/**
	 * Every GPS fix the app receives uses this place, and Bob's requests come from just north of
	 * it.
	 */
	private static final double LAT = 60.17, LON = 24.94;

	private GameServer server;
	private Phone phone;
	private TrezrHuntApplication app;
	private Bob bob;

	@Before
	public void start() throws Exception {
		// This game length makes the statistics arrive well inside the tests' 15 s waits.
		server = new GameServer(GAME_MILLIS);
		server.start(GameServer.DEFAULT_PORT);
		phone = new Phone().start();
		app = (TrezrHuntApplication) RuntimeEnvironment.getApplication();
		bob = new Bob();
	}

	@After
	public void stop() throws Exception {
		app.gameHandler.stopController();
		bob.leave();
		server.stop();
	}

	@Test
	public void createdGameFillsTheLobbyAndBackCancelsIt() throws Exception {
		createGame(TrezrSettingsFactory.TYPE_VERSUS);
		// Only the creator has joined, so there is no one to play against yet and start stays
		// disabled.
		waitFor("Players: 1");
		assertTrue(phone.screen().contains("Game name: " + app.gameHandler.getGameCode()));
		assertTrue(phone.screen().contains("Start game (disabled)"));

		// Bob finds the game in the nearby list by the app's game code.
		bob.joinNearby(app.gameHandler.getGameCode());
		waitFor("Players: 2");
		assertTrue(phone.screen().contains("tvPlayerName: Bob"));
		// The trailing newline matches the enabled button exactly, not the disabled line that
		// begins with the same text.
		waitFor("startGameButton: Start game\n");

		// Back in the lobby cancels the game, and Bob's parser must then report GAME_STOPPED as
		// the new game state.
		phone.command("back");
		waitFor("You cancelled the game");
		waitUntil(bob.events::hasNewGameState);
		assertEquals(GameState.GAME_STOPPED, bob.events.getNewGameState().getIntValue());
		waitFor("[TrezrHuntActivity]");
	}

	@Test
	public void startIsDisabledAgainWhenTheSecondPlayerQuits() throws Exception {
		createGame(TrezrSettingsFactory.TYPE_VERSUS);
		waitFor("Players: 1");
		bob.joinNearby(app.gameHandler.getGameCode());
		waitFor("startGameButton: Start game\n");
		// Bob quits over his game connection, so the count falls back to 1 and start is disabled
		// again.
		bob.game.sendQuitGame();
		waitFor("Players: 1");
		assertTrue(phone.screen().contains("Start game (disabled)"));
	}

	@Test
	public void aCancelFromTheServerClosesTheLobby() throws Exception {
		createGame(TrezrSettingsFactory.TYPE_VERSUS);
		waitFor("Players: 1");
		bob.joinNearby(app.gameHandler.getGameCode());
		waitFor("Players: 2");
		// Here the cancel comes from Bob, not the app, and the app must still close its lobby.
		bob.game.sendCancelGame();
		waitFor("cancelled the game");
		waitFor("[TrezrHuntActivity]");
	}

	@Test
	public void joinsAListedGameThenAGlobalGameByName() throws Exception {
		// This is the app's own player name, which Bob should later receive in a quit.
		String me = app.gameHandler.getDbManager().loadProfile().getName();
		// Bob creates a global versus game, so it appears in the list the app fetches.
		bob.create("BOBS");
		openJoinGame();
		// The list shows this until a GPS fix arrives.
		waitFor("Wait for GPS...");
		gpsFixes();
		waitFor("tvGameName: BOBS Normal S Versus");
		tapRow("BOBS");
		waitFor("Join game (Normal, S)");
		waitFor("2 players");

		// Back from the joined lobby quits the game. quits.poll waits up to 10 s for Bob's parser
		// to name the player who left.
		phone.command("back");
		assertEquals(me, bob.quits.poll(10, TimeUnit.SECONDS));
		openJoinGame();
		gpsFixes();
		waitFor("tvGameName: BOBS Normal S Versus");
		phone.tap("btnJoinGlobal");
		// The lowercase name is on purpose: the test expects it to join BOBS all the same.
		phone.type("etRename", "bobs");
		phone.tap("btnUseName");
		waitFor("Joining game");
		waitFor("2 players");
		// Bob starts the game over his master connection, and the app must then move on to
		// GameActivity.
		bob.master.sendStartGame();
		waitFor("[GameActivity]");
	}

	@Test
	public void theNoGamesRowJoinsNothingAfterTheGlobalEntry() throws Exception {
		openJoinGame();
		gpsFixes();
		// With no game nearby, the list shows a single placeholder row.
		waitFor("tvGameName: No games found");
		phone.tap("btnJoinGlobal");
		phone.command("back");
		// With the global dialog dismissed, a tap on the placeholder must leave the list as it
		// was.
		phone.tap("No games found");
		assertTrue(phone.screen(), phone.screen().contains("tvGameName: No games found"));
	}

	@Test
	public void playersSeeEachOtherMoveAndSetMinesUntilTheStatistics() throws Exception {
		// A coop game needs a team name, so it is set before the game is created.
		app.gameHandler.setCoopTeamName("Diggers");
		createGame(TrezrSettingsFactory.TYPE_COOP);
		waitFor("Players: 1");
		bob.joinNearby(app.gameHandler.getGameCode());
		waitFor("startGameButton: Start game\n");
		phone.tap("startGameButton");
		waitFor("[GameActivity]");
		// The controller knows its own player only some time after GameActivity appears, hence the
		// wait.
		waitUntil(() -> app.gameHandler.getGameController().getOwnPlayer() != null);
		int own = app.gameHandler.getGameController().getOwnPlayerId();
		// Bob's copy of the other player is any Player whose id differs from the app's own.
		Player other = (Player) bob.object(go -> go instanceof Player && !go.getId().equals(own));
		assertEquals("Bob", other.getName());

		// 0.0001 degrees east of the calibrated spot is 5.528 m: sent as 5.52.
		phone.gps(LAT, LON + 0.0001, 0, 0, 5);
		// This takes the next location update Bob receives for the app's player.
		Location seen = bob.location(own);
		assertEquals(5.52, seen.getX(), 0.001);
		assertEquals(0, seen.getY(), 0.001);

		// -12.5 and 7.25 are exact in binary floating point, so the check on the screen can
		// compare them with ==.
		Location moved = new Location(-12.5, 7.25);
		moved.setGameObjectId(other.getId());
		bob.game.sendPlayerLocationUpdate(moved);
		waitUntil(() -> objectOnScreen(go -> go.getId().equals(other.getId()) && go.getLocation().getX() == -12.5
				&& go.getLocation().getY() == 7.25) != null);

		// The mine must appear where the app's player stands, at x 5.52, and Bob's copy must name
		// the app's player as the setter.
		phone.tap("btnSetMine");
		Mine set = (Mine) bob.object(go -> go instanceof Mine);
		assertEquals(own, set.getSetterId());
		assertEquals(5.52, set.getLocation().getX(), 0.001);
		waitUntil(() -> objectOnScreen(go -> go instanceof Mine) != null);

		waitFor("[GameStatisticsActivity]");
		// The newline bounds make the score type exactly 1.
		waitFor("tvScoreKey: Mines set\ntvScoreType: 1\n");
		assertTrue(phone.screen().contains(app.gameHandler.getGameCode() + ", S, Easy"));
		assertTrue(phone.screen().contains("Game over"));
	}

	@Test
	public void statisticsStopTurningWhenLeft() throws Exception {
		app.gameHandler.setCoopTeamName("Diggers");
		createGame(TrezrSettingsFactory.TYPE_COOP);
		waitFor("Players: 1");
		bob.joinNearby(app.gameHandler.getGameCode());
		waitFor("startGameButton: Start game\n");
		phone.tap("startGameButton");
		waitFor("tvScoreKey: Mines set");
		// The view is kept past the tap so its text can still be read after the activity is left.
		TextView shown = phone.top().findViewById(R.id.tvStatisticsType);
		phone.tap("btnMainMenu");
		String left = shown.getText().toString();
		Thread.sleep(5500); // the statistics turn every 5 s
		phone.settle();
		// The text is unchanged after more than one 5 s period, which shows the turning stopped
		// when the activity was left.
		assertEquals(left, shown.getText().toString());
	}

	/** The hidden create path: settings as CreateGameActivity gives them, then calibration. */
	private void createGame(int type) {
		// These are the settings a user would pick, stored before the calibration screen opens.
		app.gameHandler.setSettings(TrezrSettingsFactory.DIFFICULTY_EASY, TrezrSettingsFactory.SIZE_S, type);
		phone.top().startActivity(new Intent(phone.top(), CalibrationActivity.class));
		phone.settle();
		// Five identical fixes are given before calibration is confirmed.
		gpsFixes();
		phone.tap("btnCalibrationReady");
	}

	private void openJoinGame() {
		phone.top().startActivity(new Intent(phone.top(), JoinGameActivity.class));
		phone.settle();
	}

	private void gpsFixes() {
		for (int i = 0; i < 5; i++) {
			phone.gps(LAT, LON, 0, 0, 5);
		}
	}

	/** A tap on the list row whose text holds the given text. */
	private void tapRow(String text) {
		ListView list = ((ListActivity) phone.top()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// The match is on the model's name, not on the view text, and only the first matching
			// row is clicked.
			if (((ListModel) list.getItemAtPosition(i)).getName().contains(text)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				phone.settle();
				return;
			}
		}
		// The failure message includes the screen, so the missing row can be seen.
		throw new AssertionError("no row " + text + " on\n" + phone.screen());
	}

	/** The game objects the game view draws. */
	private GameObject objectOnScreen(Predicate<GameObject> which) {
		ArrayList<GameObject> objects = new ArrayList<GameObject>();
		// updateGameObjects fills the list it is given; a new list on each call keeps out stale
		// objects.
		app.gameHandler.getGameController().updateGameObjects(objects);
		return objects.stream().filter(which).findFirst().orElse(null);
	}

	private void waitFor(String text) throws InterruptedException {
		waitUntil(() -> phone.screen().contains(text));
	}

	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so one that already holds returns at once. Otherwise the
		// loop sleeps 50 ms and settles the phone between checks, for at most 15 s.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			assertTrue("waited in vain, screen:\n" + phone.screen(), System.currentTimeMillis() < end);
			Thread.sleep(50);
			phone.settle();
		}
	}

	/** The second player, as a second phone's controller drives the app's socket classes. */
	private static class Bob implements TAZCOMListener, MobileEventParser.PlayerJoinListener, StatisticsListener {
		/**
		 * Both clients use the same id: one talks to the master, the other to the game server
		 * whose address the master sends.
		 */
		final TrezrHuntSocketClient master = new TrezrHuntSocketClient(4711);
		final TrezrHuntSocketClient game = new TrezrHuntSocketClient(4711);
		/**
		 * Bob's game connection reports to this parser, which also calls Bob back for joins, quits
		 * and statistics.
		 */
		final MobileEventParser events = new MobileEventParser(this);
		final BlockingQueue<TAZ.Event> fromMaster = new LinkedBlockingQueue<TAZ.Event>();
		final BlockingQueue<String> quits = new LinkedBlockingQueue<String>();
		/**
		 * This holds everything Bob has received so far. It is kept across calls, so object can
		 * match something that arrived earlier.
		 */
		private final List<GameObject> objects = new ArrayList<GameObject>();

		Bob() {
			events.setPlayerListener(this);
			events.setStatisticsListener(this);
			// Only the master connects here; the game connection opens once the master sends a
			// server URL.
			master.connect("master.gameserver.example", GameServer.DEFAULT_PORT, "Bob", this);
		}

		/** A Normal S versus game, visible globally. */
		void create(String name) throws Exception {
			master.sendCreateGame(new TrezrSettingsFactory().getSettings(TrezrSettingsFactory.DIFFICULTY_NORMAL,
					TrezrSettingsFactory.SIZE_S, TrezrSettingsFactory.TYPE_VERSUS), here(), name,
					TAZ.CreateGameData.GameVisibility.Global, null);
			connectGame();
		}

		void joinNearby(String name) throws Exception {
			master.sendGameListRequest(here());
			// Only the first GAME_LIST counts, and a join goes out for each listed game with that
			// name.
			for (TAZ.GameDetails g : TAZ.GameListData.parseFrom(next(EventType.GAME_LIST).getData()).getGameDetailsList()) {
				if (g.getGameName().equals(name)) {
					master.sendJoinGame(g.getGameId(), "Bob");
				}
			}
			// If no game matched, no URL arrives and connectGame fails after 10 s.
			connectGame();
		}

		private void connectGame() throws Exception {
			TAZ.GameServerUrlData url = TAZ.GameServerUrlData.parseFrom(next(EventType.GAME_SERVER_URL).getData());
			game.connect(url.getUrl(), url.getPort(), "Bob", events);
		}

		private static Location here() {
			// This is 0.001 degrees of latitude north of the app's place, marked absolute and
			// given id -1.
			Location l = new Location(LAT + 0.001, LON);
			l.setIsAbsolute(true);
			l.setGameObjectId(-1);
			return l;
		}

		private TAZ.Event next(EventType type) throws InterruptedException {
			// Events of other types are dropped until the wanted one comes; 10 s with no event
			// fails the test.
			for (TAZ.Event e;;) {
				e = fromMaster.poll(10, TimeUnit.SECONDS);
				assertNotNull("no " + type + " from the master", e);
				if (e.getType() == type) {
					return e;
				}
			}
		}

		GameObject object(Predicate<GameObject> which) throws InterruptedException {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				// Each poll drains the parser's pending objects into the kept list.
				objects.addAll(events.getObjectsToAddAndClear());
				for (GameObject go : objects) {
					if (which.test(go)) {
						return go;
					}
				}
			}
			throw new AssertionError("Bob got no such object");
		}

		/** The next location update of an object. */
		Location location(int id) throws InterruptedException {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				// Updates drained for other objects are lost, so a later call waits for a fresh
				// one.
				for (Location l : events.getLocationUpdatesAndClear()) {
					if (l.getGameObjectId() == id) {
						return l;
					}
				}
			}
			throw new AssertionError("Bob got no location of " + id);
		}

		void leave() {
			// The game connection closes before the master. A client that is already closed throws
			// IOException, which is ignored.
			for (TrezrHuntSocketClient c : new TrezrHuntSocketClient[] { game, master }) {
				try {
					c.disconnect();
				} catch (IOException e) {
					// already gone
				}
			}
		}

		@Override
		public void handleGameMessage(TAZ.GameMessage m) {
			try {
				// Only the master connection reports here; game traffic goes to the parser
				// instead.
				fromMaster.add(TAZ.Event.parseFrom(m.getData()));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public void connectionLost() {
		}

		@Override
		public void onPlayerJoined(String name) {
		}

		@Override
		public void onPlayerQuit(String name) {
			// Quits are queued so a test can wait for the name with a timeout.
			quits.add(name);
		}

		@Override
		public void statisticsReceived(TrezrCom.GameSpecificStatisticsData stats) {
		}

		@Override
		public void statisticsReady(Statistics statistics) {
		}
	}
}
