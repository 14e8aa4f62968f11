/*
 * Drives a GameEngine step by step on the plain JVM, using the settings of a single-player easy S
 * game, and checks what its Recorder listener hears. setUp builds the engine with the game's
 * CollisionFilter and the Recorder, then adds the game area and creates the player without adding
 * it. Each test then places objects through the helpers and steps. Events land in the shared
 * events list as text, such as begins or ends followed by a sorted pair of shape names. Distances
 * and directions are read straight from the engine, without stepping.
 */
package fi.pridetra.taz.android.platform.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.trezrhunt.CollisionFilter;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.objects.GameArea;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The engine with its physics (the JBox2D stand-in) as a single-player game sets it up
 * (TrezrhuntGame.createGameEngineSettings / setupGameEngine, GameUtil.addObjects): S-size area of
 * 100 m (game area -50..50), player and gem radius 5 m, the game's collision filter. Plain JVM.
 */
public class GameEnginePhysicsTest {
	/**
	 * Fixed ids let getGameObject, getDistance and setGameObjectLocation reach each object. Every
	 * gem takes GEM_ID, so a test adds at most one gem.
	 */
	private static final int AREA_ID = 6000;
	private static final int PLAYER_ID = 6001;
	private static final int GEM_ID = 6002;
	private static final int TREASURE_ID = 6003;

	private TrezrhuntSettings settings;
	private GameEngine engine;
	private GameArea area;
	private Player player;
	/**
	 * Recorder fills this in event order during engine.step. JUnit makes a new instance for each
	 * test, so every test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		settings = new TrezrSettingsFactory().getSettings(TrezrSettingsFactory.DIFFICULTY_EASY,
				TrezrSettingsFactory.SIZE_S, TrezrSettingsFactory.TYPE_SINGLE);
		GameEngineSettings engineSettings = new GameEngineSettings();
		engineSettings.hz = 20f;
		engineSettings.setGameBoundaries(settings.getGameBoundaries());
		engine = new GameEngine(engineSettings);
		// The filter and listener go in before any object is added, so the first contacts are
		// filtered and recorded as well.
		engine.setCollisionFilter(new CollisionFilter());
		engine.addCollisionListener(new Recorder());

		// The area is built from the same boundaries that were given to the engine settings.
		area = new GameArea(settings.getGameBoundaries());
		area.setId(AREA_ID);
		engine.addGameObject(area);
		// The player is created here but not added; each test decides through addPlayerAt where it
		// stands, or leaves it out.
		player = new Player(settings.playerRadius, settings.minesPerPlayer, settings.mineRadius);
		player.setId(PLAYER_ID);
	}

	@Test
	public void gemRunningIntoPlayerBeginsCollisionAndEndsItWhenBouncedAway() {
		addPlayerAt(0, 0);
		addGem(30, 0, 270, 10); // westwards at 10 m/s: the 20 m gap closes after 125 steps of 0.016 s

		// The loop steps until the pick-up pair appears, capped at 300 steps so a missed contact
		// fails the assertion instead of looping forever. The 20 m gap is the 30 m between centres
		// less the two 5 m radii.
		int steps = 0;
		while (!events.contains("begins 101/0/0 104/2/0") && steps < 300) {
			engine.step();
			steps++;
		}
		// The pair the game's gem pick-up listens to: player body with the gem's sensor circle.
		assertTrue(events.toString(), events.contains("begins 101/0/0 104/2/0"));
		// The range 124 to 127 leaves a step or two either side of the expected 125.
		assertTrue("met after " + steps + " steps", steps >= 124 && steps <= 127);
		assertFalse(events.contains("ends 101/0/0 104/2/0"));

		// Five more steps carry the bounced gem clear of the player, which ends the contact.
		for (int i = 0; i < 5; i++) {
			engine.step();
		}
		assertTrue(events.toString(), events.contains("ends 101/0/0 104/2/0"));
		// The solid gem bounced off the player and now heads east.
		assertEquals(90, engine.getGameObject(GEM_ID).getLocation().getDirection(), 1);
	}

	@Test
	public void gemBouncesOffTheGameAreaBorder() {
		addGem(30, 0, 90, 10); // eastwards; its edge reaches the border (x 50) after 15 m

		// The position is checked after every step, so the gem's centre never passes x 50 on the
		// way out or on the way back.
		for (int i = 0; i < 200; i++) {
			engine.step();
			assertTrue(engine.getGameObject(GEM_ID).getLocation().getX() <= 50);
		}
		GameObject gem = engine.getGameObject(GEM_ID);
		// The direction turns from 90 to 270 while the speed stays at 10 m/s. An x below the
		// starting 30 shows the gem has travelled back past where it began.
		assertEquals(270, gem.getLocation().getDirection(), 1);
		assertEquals(10, gem.getLocation().getVelocity(), 0.01);
		assertTrue(gem.getLocation().getX() < 30);
	}

	@Test
	public void stoppedObjectKeepsItsHeadingWhenItMovesAgain() {
		addGem(0, -30, 90, 10);
		// Zero speed and then a non-zero one: the heading must survive the moment the gem stands
		// still.
		engine.setGameObjectVelocity(GEM_ID, 0);
		engine.setGameObjectVelocity(GEM_ID, 5);
		assertEquals(90, engine.getGameObject(GEM_ID).getLocation().getDirection(), 1);
	}

	@Test
	public void playerIsContainedByTheGameAreaOnlyWhileItsCentreIsInside() {
		addPlayerAt(52, 0); // circle overlaps the area, centre outside it
		stepTimes(3);
		assertTrue(events.toString(), events.contains("begins 100/1/0 101/0/0"));
		// the game's filter keeps players off the border loop
		assertFalse(events.toString(), events.contains("begins 100/0/0 101/0/0"));
		// Containment follows the centre, and x 52 lies outside the border at 50 even though the 5
		// m circle overlaps the area.
		assertFalse(area.containedByShapes(player));

		engine.setGameObjectLocation(PLAYER_ID, new Location(0, 0));
		stepTimes(2);
		assertTrue(events.toString(), events.contains("contained 100/1/0 > 101/0/0"));
		assertTrue(area.containedByShapes(player));

		// At x 80 the circle spans 75 to 85 and no longer touches the area, so both the
		// uncontained event and the end of the contact are expected.
		engine.setGameObjectLocation(PLAYER_ID, new Location(80, 0));
		stepTimes(2);
		assertTrue(events.toString(), events.contains("uncontained 100/1/0 > 101/0/0"));
		assertTrue(events.toString(), events.contains("ends 100/1/0 101/0/0"));
		assertFalse(area.containedByShapes(player));
	}

	@Test
	public void distancesAndDirectionAreMeasuredBetweenShapeOutlines() {
		addPlayerAt(0, 0);
		addGem(0, -30, 0, 0);
		Treasure treasure = new Treasure(settings.treasureRadius, settings.treasureWarnRadius,
				new MersenneTwisterFast(1));
		// The treasure goes 20 m east of the player. Its generator is seeded with 1, so it is
		// built the same way on every run.
		treasure.setId(TREASURE_ID);
		treasure.getLocation().setX(20);
		engine.addGameObject(treasure);

		// player circle to the treasure's circle (sub type 1), as TrezrhuntGame asks: 20 - 5 - 5
		assertEquals(10, engine.getDistance(PLAYER_ID, TREASURE_ID, -1, 1), 1e-4);
		// The gem's centre is 30 m from the player's, less 5 m for each circle.
		assertEquals(20, engine.getDistance(PLAYER_ID, GEM_ID), 1e-4);
		// circle to the area's border loop at x = 50
		assertEquals(45, engine.getDistance(PLAYER_ID, AREA_ID), 1e-4);
		// A gem straight south of the player reads as -90.
		assertEquals(-90, engine.getDirection(PLAYER_ID, GEM_ID), 1e-3);

		// At x 12 the centres are 8 m apart, less than the 10 m the two radii cover. The overlap
		// must read as 0, not as a negative distance.
		engine.setGameObjectLocation(PLAYER_ID, new Location(12, 0));
		assertEquals(0, engine.getDistance(PLAYER_ID, TREASURE_ID, -1, 1), 1e-6);
	}

	/**
	 * This moves the shared player before adding it. A test calls it at most once, because the
	 * engine receives the same Player object each time.
	 */
	private void addPlayerAt(double x, double y) {
		player.getLocation().setX(x);
		player.getLocation().setY(y);
		engine.addGameObject(player);
	}

	private void addGem(double x, double y, double direction, double velocity) {
		// Every gem is a diamond of the settings' gem radius. Direction and speed are set before
		// the gem is added, so the engine starts it already moving.
		Gem gem = new Gem(settings.gemRadius, Gem.DIAMOND);
		gem.setId(GEM_ID);
		gem.getLocation().setX(x);
		gem.getLocation().setY(y);
		gem.getLocation().setDirection(direction);
		gem.getLocation().setVelocity(velocity);
		engine.addGameObject(gem);
	}

	private void stepTimes(int count) {
		for (int i = 0; i < count; i++) {
			engine.step();
		}
	}

	/** Records events as "kind objectType/shapeType/subType ...", pairs in a fixed order. */
	private class Recorder implements CollisionListener {
		public void collisionBegins(Shape s1, Shape s2) {
			events.add("begins " + pair(s1, s2));
		}

		public void collisionEnds(Shape s1, Shape s2) {
			events.add("ends " + pair(s1, s2));
		}

		public void collisionPersists(Shape s1, Shape s2) {
		}

		public void objectContained(Shape container, Shape contained) {
			events.add("contained " + name(container) + " > " + name(contained));
		}

		public void objectUncontained(Shape container, Shape contained) {
			events.add("uncontained " + name(container) + " > " + name(contained));
		}

		/**
		 * The two names are sorted, so a pair matches the same string whichever order the engine
		 * passes the shapes in.
		 */
		private String pair(Shape s1, Shape s2) {
			String a = name(s1);
			String b = name(s2);
			return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
		}

		/**
		 * The name is object type, shape type and sub type, spelled as the assertions expect.
		 */
		private String name(Shape s) {
			return s.getGameObjectType() + "/" + s.getType() + "/" + s.getSubType();
		}
	}
}
