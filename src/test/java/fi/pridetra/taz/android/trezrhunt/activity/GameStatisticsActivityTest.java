/*
 * Plays a single-player game to its end on a simulated phone and checks what follows: the rows of
 * the statistics list, and the buttons that lead back to the main menu or into a new run of the
 * same game. Both tests call playToTheEnd first. It uses GameActivityTest's static helpers, which
 * act on the controller that game() returns. After a replay, game() is read again, and the test
 * requires it to give a different controller.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.first;
import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.game;
import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.near;
import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.startGame;
import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.waitUntil;
import static fi.pridetra.taz.android.trezrhunt.activity.GameActivityTest.walkTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.ListAdapter;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.trezrhunt.ListModel;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.phone.Phone;

/** The end of a single-player game: time runs out, game over, then the statistics screen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "fi.pridetra.taz")
public class GameStatisticsActivityTest {

	/** Plays game "TEST" until its 5 minutes are up; the statistics follow 5 s after game over. */
	static Phone playToTheEnd() throws Exception {
		Phone p = startGame("TEST");
		GameController c = game();
		walkTo(p, 17.9, -16.9); // an emerald there
		// Waits for the score to reach 25 before time is run forward, so the emerald's points
		// count before the clock stops. Row 0 later expects 1 gem worth 25.
		waitUntil(p, 2, () -> GameActivityTest.score(c) == 25);
		// Moves the main looper's clock forward by the whole five minutes in one step instead of
		// waiting in real time.
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
		waitUntil(p, 2, () -> c.getTimeLeft().equals("00:00"));
		// The wait of up to 8 s covers the 5 s between game over and the statistics screen. The
		// header text also confirms game TEST, size S, Easy.
		waitUntil(p, 8, () -> p.top() instanceof GameStatisticsActivity && p.screen().contains("TEST, S, Easy"));
		return p;
	}

	@Test
	public void timeUpShowsTheScoreRowsThenTheMainMenu() throws Exception {
		Phone p = playToTheEnd();
		assertEquals("New high score: 25", text(p, "tvStatisticsType"));
		ListAdapter rows = ((GameStatisticsActivity) p.top()).getListAdapter();
		// The five rows come in a fixed order. Only the gem row is non-zero, because the only
		// thing the player did was pick up one emerald.
		assertEquals(5, rows.getCount());
		assertRow(rows, 0, "Gems", 1, 25);
		assertRow(rows, 1, "Traps", 0, 0);
		assertRow(rows, 2, "Chall.", 0, 0);
		assertRow(rows, 3, "Distance", 0, 0);
		assertRow(rows, 4, "Penalty", 0, 0);

		p.tap("btnMainMenu");
		assertEquals("TrezrHuntActivity", p.top().getClass().getSimpleName());
	}

	@Test
	public void replayStartsTheSameGameAgain() throws Exception {
		Phone p = playToTheEnd();
		GameController ended = game();
		p.tap("btnReplay");
		assertEquals("GameActivity", p.top().getClass().getSimpleName());
		GameController c = game();
		// A replay must build a new controller, not restart the ended one.
		assertNotSame(ended, c);
		// The same layout: the emerald is back at its place.
		waitUntil(p, 10, () -> c.isGameRunning() && first(c, ObjectTypes.GEM) != null);
		boolean emerald = false;
		for (GameObject o : GameActivityTest.objects(c)) {
			// |= keeps the flag true once any object has matched, so the order of the objects does
			// not matter.
			emerald |= near(o, 17.97, -16.97);
		}
		assertEquals(true, emerald);
		// Walking somewhere and seeing the own player arrive there shows that the replayed game
		// takes location input.
		walkTo(p, -5, 5);
		waitUntil(p, 2, () -> near(c.getOwnPlayer(), -5, 5));
	}

	/**
	 * Reads a view's text from the screen dump, in which each line is "id: text". The first line
	 * that starts with the id wins, and null is returned when no line does.
	 */
	static String text(Phone p, String id) {
		for (String line : p.screen().split("\n")) {
			if (line.startsWith(id + ": ")) {
				// The + 2 skips the colon and space after the id.
				return line.substring(id.length() + 2);
			}
		}
		return null;
	}

	static void assertRow(ListAdapter rows, int i, String key, int count, int points) {
		ListModel row = (ListModel) rows.getItem(i);
		assertEquals(key, row.getScoreKey());
		// The count is compared with a delta of 0, so it must match exactly.
		assertEquals(count, row.getScoreCount(), 0);
		assertEquals(points, row.getPoints());
	}
}
