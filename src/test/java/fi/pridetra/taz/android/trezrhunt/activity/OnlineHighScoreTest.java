package fi.pridetra.taz.android.trezrhunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fi.pridetra.taz.android.security.RSAKeyReader;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.com.soap.HighscoreCriteria;
import fi.pridetra.taz.android.trezrhunt.com.soap.OfflineHighScoreUploader;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;

import java.io.FileInputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.highscore.HighScoreServer;
import stubs.phone.Phone;

/**
 * Online high scores from the main menu, against the high-score stand-in on this machine: upload
 * after a single-player game (by the button, by the profile's auto-upload, and with the stand-in
 * down), the ALL list and the online game-code search.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineHighScoreTest {
	private static final double LAT = 60.1699;
	private static final double LON = 24.9384;

	private HighScoreServer server;
	private Phone p;

	@Before
	public void startServerAndPhone() throws Exception {
		server = new HighScoreServer(RSAKeyReader.readPublicKey(new FileInputStream("src/main/res/raw/key")));
		server.start(OfflineHighScoreUploader.PORT);
		p = new Phone().start();
		waitFor("btnHighScore", 15);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void uploadByButtonThenTheScoreShowsInTheAllListUnderItsSizeAndDifficulty() throws Exception {
		p.tap("btnCreateGame");
		p.tap("btnSize");
		p.tap("btnDifficulty");
		String code = playAndEndGame();
		String score = find(p.screen(), "tvStatisticsType: New high score: (\\d+)");

		// The tap without letting the main thread run on, so the notice is seen before the reply.
		p.top().findViewById(R.id.btnUpload).performClick();
		assertTrue(p.screen().contains("Uploading high score…"));
		waitFor("High score uploaded.", 15);

		p.tap("btnMainMenu");
		p.tap("btnHighScore");
		p.tap("btnHighScoreType");
		String all = waitFor("1 scores found", 15);
		assertTrue(all, all.contains("btnHighScoreType: ALL") && all.contains("btnHighScoreSize: M")
				&& all.contains("btnHighScoreDifficulty: Normal") && all.contains("tvHighScoreGameName: " + code)
				&& all.contains("tvHighscoreScore: " + score) && all.contains("tvHighscorePlayer: Unknown"));
		p.tap("btnHighScoreSize");
		waitFor("No scores found", 15);
	}

	@Test
	public void onlineGameCodeSearchFindsAnUploadedCode() throws Exception {
		HighScoreValue hsv = new HighScoreValue(120, 60000, 50, 40);
		hsv.setGameCode("KALA");
		hsv.setPlayerName("Anna");
		assertTrue(OfflineHighScoreUploader.upload(hsv, "scores.game.example", false, p.top().getResources(), "1"));

		p.tap("btnHighScore");
		p.tap("btnHighScoreType");
		waitFor("1 scores found", 15);
		p.tap("btnSearchHighScores");
		p.type("etHSGameName", "al");
		p.tap("btnSearchHighScores");
		String found = waitFor("1 games found", 15);
		assertTrue(found, found.contains("tvHighscoreGameCode: All games\ntvHighscoreGameCode: KALA\n"));
	}

	@Test
	public void uploadWithTheStandInStoppedShowsTheFailureNotice() throws Exception {
		server.stop();
		server = null;
		p.tap("btnCreateGame");
		playAndEndGame();
		p.tap("btnUpload");
		waitFor("High score upload failed.", 15);
	}

	@Test
	public void withAutoUploadOnTheScoreUploadsByItself() throws Exception {
		p.tap("btnProfile");
		p.tap("cbAutoUpload");
		p.tap("btnSave");
		p.tap("btnCreateGame");
		String code = playAndEndGame();
		String shown = waitFor("High score uploaded.", 15);
		assertFalse(shown, shown.contains("btnUpload"));

		Vector<?> scores = OfflineHighScoreUploader.getOfflineHighScores(new HighscoreCriteria(), "scores.example",
				p.top().getResources());
		assertEquals(1, scores.size());
		assertEquals(code, ((HighScoreValue) scores.get(0)).getGameCode());
	}

	/**
	 * From the create-game screen: calibrates, starts, walks a few metres and ends the game the way
	 * its time running out does; returns the game code once the statistics show.
	 */
	private String playAndEndGame() throws Exception {
		p.tap("btnStart");
		for (int i = 0; i < 5; i++) {
			p.gps(LAT, LON, 1, 0, 5);
		}
		p.tap("btnCalibrationReady");
		GameController game = ((TrezrHuntApplication) RuntimeEnvironment.getApplication()).gameHandler
				.getGameController();
		for (long end = System.currentTimeMillis() + 20000; game.getTimeLeft().equals("--:--");) {
			assertTrue("the game did not start", System.currentTimeMillis() < end);
			p.waitSeconds(0.2);
		}
		for (int i = 1; i <= 3; i++) {
			p.gps(LAT + i * 0.00003, LON, 1, 0, 5);
			p.waitSeconds(0.3);
		}
		game.endGame();
		return find(waitFor("tvStatisticsType: New high score", 20), "statisticsHeader: (\\w+), ");
	}

	/**
	 * Lets time pass until the screen shows the text and no download notice (which, modal on a
	 * phone, keeps taps off the screen below); returns the screen.
	 */
	private String waitFor(String text, double seconds) throws Exception {
		String screen = p.screen();
		for (long end = System.currentTimeMillis() + (long) (seconds * 1000); !screen.contains(text)
				|| screen.contains("tvDialogMessage: Downloading");) {
			if (System.currentTimeMillis() > end) {
				fail("no \"" + text + "\" on\n" + screen);
			}
			p.waitSeconds(0.1);
			screen = p.screen();
		}
		return screen;
	}

	private static String find(String screen, String regex) {
		Matcher m = Pattern.compile(regex).matcher(screen);
		assertTrue(screen, m.find());
		return m.group(1);
	}
}
