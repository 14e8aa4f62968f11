/*
 * Starts the app on a simulated phone and goes through the main menu: the launch splashes, the
 * background music and exit, the profile screen, help and about, the create-game settings, and
 * calibration leading into a game. Most tests go through menu(), which clears app.firstRun so the
 * phone opens at the menu; the launch test does not touch it, so that it sees the splashes. State
 * is shared through the application object. Its game handler's database manager holds the profile,
 * and the SETTINGS shared preferences keep the chosen size and difficulty between visits to the
 * create-game screen.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.Profile;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.Utilities;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.phone.Phone;

/** The main menu's buttons, run from the launcher in the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final TrezrHuntApplication app = (TrezrHuntApplication) RuntimeEnvironment.getApplication();

	/** Later launches in one run of the app go straight to the menu. */
	private Phone menu() {
		app.firstRun = false;
		return new Phone().start();
	}

	@Test
	public void startShowsTwoSplashesThenTheMenuWithLoopingMusicAndExitEndsTheProcess() throws Exception {
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		// Records each MediaPlayer created from here on, through Robolectric's create listener, so
		// the music player can be picked out after the launch.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The host is slow to show its first screen; warm it up so that the 2 s splashes are seen.
		ActivityController<Activity> warmUp = Robolectric.buildActivity(Activity.class).setup();
		warmUp.get().setContentView(R.layout.help);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		warmUp.pause().stop().destroy();

		Phone p = new Phone().start();
		// The first screen is the title splash alone. The check is exact, so nothing else may be
		// shown yet.
		assertEquals("[TrezrHuntActivity]\nTrezrHunt\n", p.screen());
		boolean gameSplash = false;
		// Polls up to 60 times at 0.1 s, about 6 s in all, for the menu's Exit button, and notes
		// on the way whether the loading splash ever appeared.
		for (int i = 0; i < 60 && !p.screen().contains("btnExit"); i++) {
			gameSplash |= p.screen().endsWith("TrezrHunt\nLoading…\n");
			p.waitSeconds(0.1);
		}
		assertTrue(gameSplash);
		assertTrue(p.screen().contains("btnCreateGame: New game\nbtnHighScore: High scores\n"));
		// Only the music: a game left running by another test may play its sounds meanwhile.
		players.removeIf(m -> shadowOf(m).getSourceResId() != R.raw.menu_bg);
		assertEquals(1, players.size());
		// The menu music must be set to loop and must already be playing.
		assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());

		// Makes System.exit throw a SecurityException instead of ending the JVM. The empty
		// checkPermission allows every other permission check, including the later removal of this
		// manager.
		SecurityManager refuseExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(refuseExit);
		try {
			p.tap("btnExit");
			fail("Exit returned");
		} catch (IllegalStateException e) {
			// The exit comes back wrapped in an IllegalStateException. rootCause unwraps it, and
			// the message shows that the exit status was 0.
			assertEquals("exit 0", rootCause(e).getMessage());
		} finally {
			// Removing the manager in finally means later tests do not have their exits refused.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void profileShowsTotalsAndSaveStoresTheEdits() throws Exception {
		// Writes the totals into the stored profile before the screen opens, so the screen has
		// values to show.
		Profile stored = app.gameHandler.getDbManager().loadProfile();
		stored.setTotalDistance(1234.6);
		stored.setTotalCalories(98.2);
		app.gameHandler.getDbManager().saveProfile(stored);

		Phone p = menu();
		p.tap("btnProfile");
		// 1234.6 m is shown rounded as 1235, and 98.2 kCal as 98.
		assertTrue(p.screen(), p.screen().contains("textViewDistance: 1235 m\n"));
		assertTrue(p.screen().contains("textViewCalories: 98 kCal\n"));
		p.type("editTextName", "Alice");
		p.tap("checkBoxLocation");
		p.tap("cbAutoUpload");
		p.tap("btnSave");
		assertTrue(p.top() instanceof TrezrHuntActivity);

		Profile saved = app.gameHandler.getDbManager().loadProfile();
		assertEquals("Alice", saved.getName());
		assertTrue(saved.isLocationSendingAllowed());
		assertTrue(saved.isAutomaticUploadEnabled());
		// Saving writes back the distance as shown, 1235, not the stored 1234.6.
		assertEquals(1235, saved.getTotalDistance(), 0);
		p.tap("btnProfile");
		assertTrue(p.screen().contains("editTextName: Alice\n"));
	}

	@Test
	public void getProfileGivesTheSavedProfile() {
		app.gameHandler.getDbManager().saveProfile(new Profile("Carol"));
		assertEquals("Carol", Utilities.getProfile(app.gameHandler.getDbManager()).getName());
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		Phone p = menu();
		p.tap("btnHelp");
		assertTrue(p.screen().startsWith("[HelpActivity]\nHelp\nPlay outdoors"));
		p.command("back");
		p.tap("btnAbout");
		assertTrue(p.screen().startsWith("[AboutActivity]\nAbout\nTrezrHunt is a treasure hunt"));
		p.command("back");
		assertTrue(p.top() instanceof TrezrHuntActivity);
	}

	@Test
	public void createGameCyclesSizeAndDifficultyKeepsThemAndPlayHereCalibrates() throws Exception {
		Phone p = menu();
		p.tap("btnCreateGame");
		assertTrue(p.screen().contains("btnSize: S (100m)\nbtnDifficulty: Easy\nbtnStart: Play here\n"));
		// Four taps from S end on M, which is saved below as SIZE 1.
		for (int i = 0; i < 4; i++) {
			p.tap("btnSize");
		}
		// Two taps go from Easy to Hard.
		p.tap("btnDifficulty");
		p.tap("btnDifficulty");
		assertTrue(p.screen().contains("btnSize: M (300m)\nbtnDifficulty: Hard\n"));
		// Leaving the screen and opening it again must keep M and Hard, which are read back from
		// the SETTINGS preferences.
		p.command("back");
		p.tap("btnCreateGame");
		assertTrue(p.screen().contains("btnSize: M (300m)\nbtnDifficulty: Hard\n"));
		assertEquals(1, app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("SIZE", -1));

		p.tap("btnStart");
		assertTrue(p.top() instanceof CalibrationActivity);
		// Calibration opens with the start button disabled until enough fixes have arrived.
		assertTrue(p.screen().contains("btnCalibrationReady: Start game (disabled)\n"));
	}

	@Test
	public void calibrationWaitsForFiveFixesThenRenamesAndStartsTheGame() throws Exception {
		Phone p = menu();
		p.tap("btnCreateGame");
		p.tap("btnStart");
		GameHandler handler = app.gameHandler;
		// The generated code is read first, so that the renames can be compared with it.
		String code = handler.getGameCode();
		assertTrue(p.screen().contains("tvGameName: Game name: " + code + "\n"));
		// Four identical fixes are one fewer than the five needed.
		for (int i = 0; i < 4; i++) {
			p.gps(60.17, 24.94, 1, 0, 5);
		}
		assertTrue(p.screen().contains("btnCalibrationReady: Start game (disabled)\n"));
		// A stray fix 110 m away last: the filter keeps the place most fixes agree on.
		p.gps(60.171, 24.94, 1, 0, 5);
		// The fifth fix enables the start button even though it lies far off.
		assertTrue(p.screen().contains("btnCalibrationReady: Start game\n"));
		// The check is to 1e-9, so the stray latitude must have no effect on the result at all.
		assertEquals(60.17, handler.getCurrentLocation().getX(), 1e-9);

		p.tap("btnShowRename");
		// Using the name without typing anything keeps the generated code.
		p.tap("btnUseName");
		assertEquals(code, handler.getGameCode());
		p.tap("btnShowRename");
		p.type("etRename", "ABCDE");
		// A five-letter name such as ABCDE leaves the button disabled; the four-letter WXYZ is
		// accepted below.
		assertFalse(((View) p.top().findViewById(R.id.btnUseName)).isEnabled());
		p.type("etRename", "WXYZ");
		p.tap("btnUseName");
		assertTrue(p.screen().contains("tvGameName: Game name: WXYZ\n"));
		assertTrue(p.screen().contains("btnCalibrationReady: Start game\n"));

		p.tap("btnCalibrationReady");
		assertTrue(p.top() instanceof GameActivity);
		assertEquals("WXYZ", handler.getGameCode());
		// Stops the controller so that the started game does not go on running into later tests.
		handler.stopController();
	}

	/**
	 * Follows getCause to the innermost throwable. A throwable with no cause is returned
	 * unchanged.
	 */
	private static Throwable rootCause(Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
