/*
 * Writes scores straight into the local database, then opens the high-score screen from the main
 * menu and checks what it lists. It covers the ranking within one size and difficulty, switching
 * size, the game-code search and the per-game list, and how a reused row view is redrawn. Each
 * test writes its rows before the phone starts, so the list already holds them when it is first
 * shown.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Context;
import android.view.View;

import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.Phone;

/** The own (local) high-score list, run from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class HighScoreActivityTest {

	private final TrezrHuntApplication app = (TrezrHuntApplication) RuntimeEnvironment.getApplication();

	/** Stores a finished single-player game's score as TrezrhuntGame.checkHighScore does. */
	private void finishedGame(int score, int size, int difficulty, String code, String player) {
		HighScoreValue hsv = new HighScoreValue(score, 300000, 120, 96);
		hsv.setDifficulty(difficulty);
		hsv.setSize(size);
		hsv.setGameCode(code);
		hsv.setPlayerName(player);
		// Writes through the app's own database manager without playing a game, so each test
		// chooses size, difficulty, code and player freely.
		app.gameHandler.getDbManager().insertHighScore(hsv);
	}

	@Test
	public void ownListBySizeAndDifficultySearchesFiltersAndShowsARowsGameCode() throws Exception {
		// Three scores are at size 0, difficulty 1, and one is at size 1. The first list must show
		// only the three, highest first: 300 Bob, 200 Cid, 100 Ann.
		finishedGame(100, 0, 1, "ABCD", "Ann");
		finishedGame(300, 0, 1, "XYZ", "Bob");
		finishedGame(200, 0, 1, "ABCD", "Cid");
		finishedGame(900, 1, 1, "MMMM", "Dan");
		// Stores difficulty 1 as the saved setting. The list opens with it, shown as Normal.
		app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putInt("DIFFICULTY", 1).commit();
		// With firstRun cleared, the phone opens straight at the menu.
		app.firstRun = false;
		Phone p = new Phone().start();

		p.tap("btnHighScore");
		String s = p.screen();
		assertTrue(s, s.contains("btnHighScoreType: MY\nbtnHighScoreSize: S\nbtnHighScoreDifficulty: Normal\n"
				+ "tvHighScoreInfo: 3 scores found\n"));
		assertTrue(s, s.contains("tvHighscoreRank: 1\ntvHighscoreScore: 300\ntvHighscorePlayer: Bob\n"
				+ "tvHighscoreRank: 2\ntvHighscoreScore: 200\ntvHighscorePlayer: Cid\n"
				+ "tvHighscoreRank: 3\ntvHighscoreScore: 100\ntvHighscorePlayer: Ann\n"));
		// Tapping a row shows that row's game code, ABCD for Ann.
		p.tap("Ann");
		assertTrue(p.screen().contains("tvHighScoreGameName: ABCD\n"));

		// One tap moves from S to the next size, where only Dan's 900 is stored.
		p.tap("btnHighScoreSize");
		s = p.screen();
		assertTrue(s, s.contains("tvHighScoreInfo: 1 scores found\n") && s.contains("tvHighscoreScore: 900\n"));
		// These two taps must bring the size back to S, because the later ABCD list expects its
		// two size-0 scores.
		p.tap("btnHighScoreSize");
		p.tap("btnHighScoreSize");

		p.tap("btnSearchHighScores");
		// The search matches "bc" against ABCD regardless of case and leaves out XYZ. The result
		// list starts with an "All games" entry.
		p.type("etHSGameName", "bc");
		p.tap("btnSearchHighScores");
		s = p.screen();
		assertTrue(s, s.contains("tvHighscoreGameCode: All games\ntvHighscoreGameCode: ABCD\n"));
		assertTrue(!s.contains("XYZ"));
		p.tap("ABCD");
		s = p.screen();
		assertTrue(s, s.startsWith("[HighScoreActivity]\ntvHighScoreHeader: High scores (ABCD)\n"));
		// Only the two ABCD scores at this size and difficulty remain, with Cid's 200 ranked above
		// Ann's 100.
		assertTrue(s, s.contains("tvHighScoreInfo: 2 scores found\n") && s.contains("tvHighscoreRank: 1\n"
				+ "tvHighscoreScore: 200\ntvHighscorePlayer: Cid\ntvHighscoreRank: 2\ntvHighscoreScore: 100\n"));
	}

	@Test
	public void aRowReusedFromANoScoresRowShowsItsRankAndPoints() throws Exception {
		// The player name of row 0 is the text "No scores". The view built for that row is then
		// reused for row 1.
		finishedGame(300, 0, 0, "ABCD", "No scores");
		finishedGame(200, 0, 0, "ABCD", "Bob");
		app.firstRun = false;
		Phone p = new Phone().start();
		p.tap("btnHighScore");
		ListActivity list = (ListActivity) p.top();
		// As a scrolled list passes the first row's view on to the second.
		View row = list.getListAdapter().getView(0, null, list.getListView());
		// Passing row 0's view as the view to reuse means row 1 must still show its rank and
		// player when drawn into a view made for the "No scores" row.
		row = list.getListAdapter().getView(1, row, list.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvHighscoreRank).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvHighscorePlayer).getVisibility());
	}
}
