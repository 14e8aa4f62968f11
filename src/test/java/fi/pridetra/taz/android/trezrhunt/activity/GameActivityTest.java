/*
 * Plays single-player games through the app with Phone taps and GPS fixes, then checks the
 * controller, views and dialogs, some of them through reflection on private fields. startGame
 * drives the launcher to a running game for a given code, walkTo turns metres east and north of
 * the calibrated place into a fix, and waitUntil polls in 0.1 s steps and then asserts. A few
 * tests skip the UI and build a TrezrhuntGame, Challenge, TrezrSettingsFactory or SoundLogic
 * directly. The static helpers read from the application's game handler, so they apply to
 * whichever game it holds at the time.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.view.ChallengeView;
import fi.pridetra.taz.android.trezrhunt.view.GameView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.phone.Phone;

/**
 * The single-player game from the launcher: New game, Play here, calibration, then play by GPS
 * fixes. The game's clock is System.currentTimeMillis, which follows Robolectric's clock in the
 * instrumented app packages, so a test can let game time pass at once; the game's own Timers
 * (start 7 s after Start, statistics 5 s after the end) run in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fi.pridetra.taz")
public class GameActivityTest {
	/**
	 * Every game is calibrated here, and walkTo measures from this place.
	 */
	static final double LAT = 60.17, LON = 24.94;
	/** Degrees of latitude per metre, as the game converts. */
	static final double DEG = 8.998200359928014E-6;

	/** The game code seeds the layout; "TEST" puts an emerald at about (18, -17) and so on. */
	static Phone startGame(String code) throws Exception {
		app().firstRun = false; // launched before: no splash
		Phone p = new Phone().start();
		p.tap("btnCreateGame");
		p.tap("btnStart");
		p.tap("btnShowRename");
		// The game is renamed to the given code before play.
		p.type("etRename", code);
		p.tap("btnUseName");
		// Five fixes at one place are given before calibration is confirmed.
		for (int i = 0; i < 5; i++) {
			p.gps(LAT, LON, 0, 0, 5);
		}
		p.tap("btnCalibrationReady");
		// Confirming calibration must lead straight into the game activity.
		assertEquals("GameActivity", p.top().getClass().getSimpleName());
		// Gems show 1 s, treasures and ghosts 1.5 s after the start.
		waitUntil(p, 12,
				() -> first(game(), ObjectTypes.TREASURE) != null && first(game(), ObjectTypes.GHOST) != null);
		return p;
	}

	static TrezrHuntApplication app() {
		return (TrezrHuntApplication) RuntimeEnvironment.getApplication();
	}

	static GameController game() {
		return app().gameHandler.getGameController();
	}

	/** A fix x metres east and y metres north of the calibrated place. */
	static void walkTo(Phone p, double x, double y) {
		// Latitude moves y metres at DEG degrees each. Longitude is divided by cos(latitude)
		// because a degree east shrinks away from the equator: at 60.17 degrees it is about half
		// as long, so x metres need about twice the degrees.
		p.gps(LAT + y * DEG, LON + x * DEG / Math.cos(Math.toRadians(LAT)), 0, 0, 5);
	}

	static void walkTo(Phone p, GameObject o) {
		walkTo(p, o.getLocation().getX(), o.getLocation().getY());
	}

	static void waitUntil(Phone p, double seconds, BooleanSupplier condition) throws Exception {
		// This makes seconds * 10 polls of 0.1 s, stopping early once the condition holds; 2 s
		// gives up to 20 polls. The final assert checks once more, so a condition met at the last
		// moment still passes.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			p.waitSeconds(0.1);
		}
		assertTrue(condition.getAsBoolean());
	}

	static List<GameObject> objects(GameController c) {
		ArrayList<GameObject> list = new ArrayList<>();
		// updateGameObjects fills the list it is given, so each call starts from an empty one.
		c.updateGameObjects(list);
		return list;
	}

	static GameObject first(GameController c, int type) {
		for (GameObject o : objects(c)) {
			if (o.getType() == type) {
				return o;
			}
		}
		return null;
	}

	static int score(GameController c) {
		// The label is stripped from the controller's text, so "Score: 20" gives 20.
		return Integer.parseInt(c.getCurrentScore().replace("Score: ", ""));
	}

	static boolean near(GameObject o, double x, double y) {
		// True when the object is within 1 m of the point.
		return Math.hypot(o.getLocation().getX() - x, o.getLocation().getY() - y) < 1;
	}

	/** The challenge the strip under the map shows. */
	static Challenge shownChallenge(Phone p) {
		try {
			// The view keeps its challenge in a private field, which is read here by reflection.
			Field f = ChallengeView.class.getDeclaredField("challenge");
			f.setAccessible(true);
			return (Challenge) f.get(p.top().findViewById(R.id.svChallenge));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A gem of the type with no other gem within reach of the player there. */
	static Gem lonelyGem(GameController c, int type) {
		for (GameObject o : objects(c)) {
			if (o instanceof Gem && ((Gem) o).getGemSubType() == type) {
				boolean alone = true;
				for (GameObject other : objects(c)) {
					// Any other gem within 11 m clears the flag, so walking to the gem that is
					// returned should score that gem alone.
					alone &= other == o || other.getType() != ObjectTypes.GEM
							|| Math.hypot(other.getLocation().getX() - o.getLocation().getX(),
									other.getLocation().getY() - o.getLocation().getY()) > 11;
				}
				if (alone) {
					return (Gem) o;
				}
			}
		}
		return null;
	}

	@Test
	public void playerWalksCollectsGemsWinsAChallengeAndMeetsAGhost() throws Exception {
		Phone p = startGame("TEST");
		GameController c = game();
		assertEquals("Score: 0", c.getCurrentScore());

		// Walking scores a point a metre.
		for (int y = 4; y <= 20; y += 4) {
			// The player walks north in 4 m steps up to 20 m, and each step is waited on until the
			// player stands there.
			walkTo(p, 0, y);
			final int at = y;
			waitUntil(p, 2, () -> near(c.getOwnPlayer(), 0, at));
		}
		// Twenty metres walked should give about 20 points, within 2.
		waitUntil(p, 2, () -> Math.abs(score(c) - 20) <= 2);

		// 11 s on, a challenge is in progress: the next starts 10 s after one ends.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		waitUntil(p, 2, () -> shownChallenge(p) != null
				&& shownChallenge(p).getChallengeState() == Challenge.CHALLENGE_IN_PROGRESS);
		Challenge challenge = shownChallenge(p);
		// For each gem type the challenge asks for, the player walks to a lonely gem of that type,
		// the score must rise and the gem must be gone.
		for (int type : challenge.getGemTypes()) {
			Gem gem = lonelyGem(c, type);
			assertNotNull(gem);
			int before = score(c);
			walkTo(p, gem);
			waitUntil(p, 2, () -> score(c) > before);
			assertFalse(objects(c).contains(gem));
		}
		// A gem taken comes back somewhere else.
		waitUntil(p, 2, () -> objects(c).stream().anyMatch(o -> o.getId() == 2000));
		waitUntil(p, 2, () -> p.screen().contains("Challenge bonus (5x)"));
		assertTrue(p.screen().contains("1000 points"));

		// A ghost that stays on the player for 2 s costs 25 points.
		int before = score(c);
		// The player follows the ghost for at most 40 rounds of 0.1 s, about 4 s, and the loop
		// stops once 20 or more points are lost.
		for (int i = 0; i < 40 && score(c) > before - 20; i++) {
			walkTo(p, first(c, ObjectTypes.GHOST));
			p.waitSeconds(0.1);
		}
		// The loss must be 25 points, within 3.
		assertEquals(before - 25, score(c), 3);
	}

	@Test
	public void aFarFixMuchLessAccurateThanTheLastLeavesThePlayerWhereHeIs() throws Exception {
		Phone p = startGame("TEST");
		GameController c = game();
		walkTo(p, 0, 10);
		waitUntil(p, 2, () -> near(c.getOwnPlayer(), 0, 10));
		// This fix is 100 m north (100 * DEG degrees) with 300 m accuracy, against 5 m for the fix
		// before.
		p.gps(LAT + 100 * DEG, LON, 0, 0, 300);
		p.waitSeconds(1);
		// After a second the player must still stand at (0, 10).
		assertTrue(near(c.getOwnPlayer(), 0, 10));
	}

	@Test
	public void firstChallengeStartsSoonAfterTheGameStarts() throws Exception {
		Phone p = startGame("TEST");
		// A start time above -1 means the challenge has begun.
		waitUntil(p, 2, () -> shownChallenge(p) != null && shownChallenge(p).getChallengeStarted() > -1);
		assertEquals(Challenge.CHALLENGE_IN_PROGRESS, shownChallenge(p).getChallengeState());
	}

	@Test
	public void noChallengeStartsWithFewerGemsThanItAsksFor() throws Exception {
		// The game is built with no sound logic and no controller, and is never given an engine or
		// started.
		Challenge challenge = new Challenge(new TrezrhuntGame(new TrezrSettingsFactory().getSettings(
				TrezrSettingsFactory.DIFFICULTY_NORMAL, TrezrSettingsFactory.SIZE_S, TrezrSettingsFactory.TYPE_SINGLE),
				null, null), new MersenneTwisterFast());
		// The call runs on a daemon thread under a 5 s limit, so a call that blocks fails the test
		// without holding the JVM open.
		FutureTask<Boolean> start = new FutureTask<>(() -> challenge.startNewChallenge(1));
		Thread t = new Thread(start);
		t.setDaemon(true);
		t.start();
		assertFalse(start.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void harderGamesHaveFasterGhosts() {
		TrezrSettingsFactory settings = new TrezrSettingsFactory();
		// The ghost minimum speeds are compared for hard and easy settings of the same size and
		// type.
		assertTrue(settings.getSettings(TrezrSettingsFactory.DIFFICULTY_HARD, TrezrSettingsFactory.SIZE_S,
				TrezrSettingsFactory.TYPE_SINGLE).ghostMinSpeed
				> settings.getSettings(TrezrSettingsFactory.DIFFICULTY_EASY, TrezrSettingsFactory.SIZE_S,
						TrezrSettingsFactory.TYPE_SINGLE).ghostMinSpeed);
	}

	@Test
	public void playerInTheAreaIsNotOutOfIt() throws Exception {
		Phone p = startGame("TEST");
		waitUntil(p, 2, () -> !game().isOwnPlayerOutOfGameArea());
	}

	/** The resource of the picture the treasure dialog shows. */
	static int treasurePicture() {
		// This reads the image switcher of the latest dialog; a view with no drawable counts as 0.
		ImageSwitcher picture = ShadowDialog.getLatestDialog().findViewById(R.id.treasureSwitcher);
		Drawable shown = ((ImageView) picture.getCurrentView()).getDrawable();
		return shown == null ? 0 : shadowOf(shown).getCreatedFromResId();
	}

	@Test
	public void treasuresAreDugAndTheBanditRobsTheGems() throws Exception {
		// In game "TAH" the treasure at (41, -40) is a bandit, the one at (-20, -41) holds gems.
		Phone p = startGame("TAH");
		GameController c = game();
		Treasure gold = null, bandit = null;
		// The treasures are split into the bandit and the other one; if there were more of either,
		// the last one seen would win.
		for (GameObject o : objects(c)) {
			if (o instanceof Treasure) {
				if (((Treasure) o).isBandit()) {
					bandit = (Treasure) o;
				} else {
					gold = (Treasure) o;
				}
			}
		}
		walkTo(p, gold);
		// Stepping onto the gem treasure must show a total of 2150 with 5 diamonds.
		waitUntil(p, 2, () -> p.screen().contains("tvTotalScore: Total score: 2150"));
		assertTrue(p.screen().contains("tvDiamondScore: 5"));
		// The closed treasure opens 1.5 s after the find.
		waitUntil(p, 2, () -> treasurePicture() == R.drawable.treasure_open);
		assertTrue(score(c) >= 2150);
		assertFalse(objects(c).contains(gold));

		walkTo(p, bandit);
		// The expected text is rebuilt on each poll from the score at that moment.
		waitUntil(p, 2, () -> p.screen().contains("tvTotalScore: Total score: -" + score(c)));
		waitUntil(p, 2, () -> treasurePicture() == R.drawable.treasure_bandit);
		assertFalse(objects(c).contains(bandit));
		// The gems are gone: the next metres walked leave only distance points.
		walkTo(p, 41, -38);
		// A score below 10 shows that the gems' points went with the bandit.
		waitUntil(p, 2, () -> score(c) < 10);
	}

	@Test
	public void mineIsThrownTheWayThePlayerWalksAndArms() throws Exception {
		Phone p = startGame("TEST");
		GameController c = game();
		// Walking east for five seconds: the player keeps one heading a second for the throw.
		for (int x = 2; x <= 10; x += 2) {
			// The main looper advances 1.1 s before each fix, so every fix falls in a new second
			// of heading.
			ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
			// Each fix is 2 m further east, with speed 2 and bearing 90.
			p.gps(LAT, LON + x * DEG / Math.cos(Math.toRadians(LAT)), 2, 90, 5);
			p.waitSeconds(0.2);
		}
		int mines = c.getOwnPlayer().minesAvailable();
		p.tap("btnSetMine");
		waitUntil(p, 2, () -> first(c, ObjectTypes.MINE) != null);
		Mine mine = (Mine) first(c, ObjectTypes.MINE);
		// The tap must use up exactly one mine.
		assertEquals(mines - 1, c.getOwnPlayer().minesAvailable());
		// The mine has up to 15 s to arm.
		waitUntil(p, 15, mine::isActivated);
		double x = c.getOwnPlayer().getLocation().getX();
		// The mine must land more than 20 m east of the player, close to y 0.
		assertTrue(mine.getLocation().getX() > x + 20);
		assertEquals(0, mine.getLocation().getY(), 3);
	}

	@Test
	public void zoomHelpPauseAndBack() throws Exception {
		Phone p = startGame("TEST");
		GameController c = game();
		Activity game = p.top();
		GameView map = game.findViewById(R.id.gameView);
		// The private zoom field is read by reflection; each tap of the button switches between
		// the fitted value and double that.
		double fitted = zoom(map);
		p.tap("btnZoom");
		assertEquals(2 * fitted, zoom(map), 1e-9);
		p.tap("btnZoom");
		assertEquals(fitted, zoom(map), 1e-9);

		// The menu key opens the help text.
		p.key(KeyEvent.KEYCODE_MENU);
		assertTrue(p.screen().contains("Collect gems, dig up treasures"));

		// Home and back again: the game pauses, then goes on and still follows the GPS.
		Instrumentation home = ShadowInstrumentation.getInstrumentation();
		// Pausing and stopping the activity, as leaving the app does, must pause the controller.
		home.callActivityOnPause(game);
		home.callActivityOnStop(game);
		assertEquals(GameState.GAME_PAUSED, c.getGameState());
		home.callActivityOnRestart(game);
		home.callActivityOnStart(game);
		home.callActivityOnResume(game);
		assertEquals(GameState.GAME_RUNNING, c.getGameState());
		walkTo(p, 5, 5);
		waitUntil(p, 2, () -> near(c.getOwnPlayer(), 5, 5));

		// Back asks for confirmation first, and No keeps the game running in the same activity.
		p.command("back");
		assertTrue(p.screen().contains("Are you sure you want to exit?"));
		p.tap("No");
		assertFalse(p.screen().contains("Are you sure"));
		assertEquals("GameActivity", p.top().getClass().getSimpleName());
		assertTrue(c.isGameRunning());

		p.command("back");
		p.tap("Yes");
		assertEquals("TrezrHuntActivity", p.top().getClass().getSimpleName());
		// The time left is read after leaving; 5 s of looper time later it must be the same.
		String left = c.getTimeLeft();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		p.waitSeconds(0.3);
		assertEquals(left, c.getTimeLeft()); // the game no longer runs
	}

	@Test
	public void theLogoKeepsItsShape() throws Exception {
		Phone p = startGame("TEST");
		Field f = GameView.class.getDeclaredField("gameLogo");
		f.setAccessible(true);
		Bitmap logo = (Bitmap) f.get(p.top().findViewById(R.id.gameView));
		// Height is checked against width * 48 / 64 in integer arithmetic, so any scaling must
		// keep the 4:3 shape.
		assertEquals(logo.getWidth() * 48 / 64, logo.getHeight()); // game_logo is 64 x 48
	}

	static double zoom(GameView map) throws ReflectiveOperationException {
		Field f = GameView.class.getDeclaredField("zoom");
		f.setAccessible(true);
		return f.getDouble(map);
	}

	/** A single-player game as GameUtil builds it, with no controller listening. */
	static TrezrhuntGame bareGame() {
		return new TrezrhuntGame(new TrezrSettingsFactory().getSettings(TrezrSettingsFactory.DIFFICULTY_EASY,
				TrezrSettingsFactory.SIZE_S, TrezrSettingsFactory.TYPE_SINGLE), new SoundLogic(app()), null);
	}

	@Test
	public void stoppedGameEndsWithNoListenerAndARestartedOneRuns() {
		TrezrhuntGame g = bareGame();
		// initEngine comes before startGame. A step after stopGame must leave the state stopped
		// even though no listener is set, and after restartGame the next step must run.
		g.initEngine();
		g.startGame();
		g.stopGame();
		g.step();
		assertEquals(GameState.GAME_STOPPED, g.getGameState());
		g.restartGame();
		g.step();
		assertEquals(GameState.GAME_RUNNING, g.getGameState());
	}

	@Test
	public void origoSetBeforeTheEngineIsKept() {
		TrezrhuntGame g = bareGame();
		GPSLocation origo = new GPSLocation(new Location(LAT, LON));
		// The origo is set before initEngine; the same object must come back, and it must still
		// count as set once the engine exists.
		g.setGameAreaOrigo(origo);
		assertSame(origo, g.getGameOrigo());
		g.initEngine();
		assertTrue(g.isGameAreaOrigoSet());
	}

	@Test
	public void soundsLoadedIntoThePoolPlayFromIt() throws Exception {
		SoundLogic sounds = new SoundLogic(app());
		// There is a single sound path, which playSound reaches by index 0.
		sounds.initSounds(new String[] {"/sdcard/gem.ogg"});
		sounds.playSound(0);
		Field f = SoundLogic.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(sounds);
		// The test waits up to 20 times 100 ms, 2 s in all, for the pool to report the path as
		// played.
		for (int i = 0; i < 20 && !shadowOf(pool).wasPathPlayed("/sdcard/gem.ogg"); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(pool).wasPathPlayed("/sdcard/gem.ogg"));
	}

	@Test
	public void soundPlayerIsReleasedWhenTheSoundHasPlayed() throws Exception {
		// Every media source reports a 100 ms length and no preparation delay, so playback
		// finishes quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Each MediaPlayer's shadow is recorded as the player is created.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		app().gameHandler.getSoundLogic().playSound(TrezrSoundEvents.GEM_COLLECTED);
		// The test waits up to 2 s for the first player created to reach END, the state after
		// release.
		for (int i = 0; i < 20 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.END); i++) {
			Thread.sleep(100);
		}
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}
}
