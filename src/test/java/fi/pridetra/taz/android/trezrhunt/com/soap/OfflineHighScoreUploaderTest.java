package fi.pridetra.taz.android.trezrhunt.com.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import fi.pridetra.taz.android.security.RSAKeyReader;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.highscore.HighScoreServer;

/**
 * The client's signed upload and query round trip against the high-score stand-in, on a plain JVM.
 */
public class OfflineHighScoreUploaderTest {
	private static final String KEY = "src/main/res/raw/key";

	private HighScoreServer server;
	/** Serves res/raw/key from the source tree, as the app's resources would. */
	private final Resources res = new Resources((ClassLoader) null) {
		@Override
		public InputStream openRawResource(int id) {
			assertEquals(R.raw.key, id);
			try {
				return new FileInputStream(KEY);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new HighScoreServer(RSAKeyReader.readPublicKey(new FileInputStream(KEY)));
		server.start(OfflineHighScoreUploader.PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void uploadedScoresComeBackFilteredAndHighestFirst() {
		upload("ABCD", 1, 2, 100, "Anna");
		upload("abXY", 1, 2, 300, "Bert & Co");
		upload("ZZZZ", 1, 2, 500, "Cecilia");
		upload("ABCD", 2, 2, 900, "Dave");

		HighscoreCriteria hsc = new HighscoreCriteria();
		hsc.setGameSize(1);
		hsc.setGameDifficulty(2);
		hsc.setGameCode("ab");
		Vector<?> scores = OfflineHighScoreUploader.getOfflineHighScores(hsc, "localhost", res);
		assertEquals(2, scores.size());
		HighScoreValue first = (HighScoreValue) scores.get(0);
		assertEquals("abXY", first.getGameCode());
		assertEquals("Bert & Co", first.getPlayerName());
		assertEquals(300, first.getScore(), 0);
		assertEquals(1, first.getSize());
		assertEquals(2, first.getDifficulty());
		assertEquals(3, first.getDistance());
		assertEquals(100, ((HighScoreValue) scores.get(1)).getScore(), 0);

		hsc.setGameNameCriteria(true);
		hsc.setGameCode("");
		assertEquals(Arrays.asList("ABCD", "ZZZZ", "abXY"),
				OfflineHighScoreUploader.getOfflineHighScores(hsc, "localhost", res));
	}

	private void upload(String gameCode, int size, int difficulty, double score, String name) {
		HighScoreValue hsv = new HighScoreValue(score, 60000, 3, 10);
		hsv.setGameCode(gameCode);
		hsv.setSize(size);
		hsv.setDifficulty(difficulty);
		hsv.setPlayerName(name);
		assertTrue(OfflineHighScoreUploader.upload(hsv, "localhost", false, res, "123456789012345"));
	}
}
