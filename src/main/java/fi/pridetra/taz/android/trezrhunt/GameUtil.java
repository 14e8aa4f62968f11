/*
 * Populates a game engine with its area, player, gems, treasures, ghosts and challenge from the
 * game's four seeds. Each object category draws from its own Mersenne Twister, so the positions
 * of, say, treasures depend only on the treasure seed and not on how many gems were drawn first.
 * The generators are static and shared, so each init call replaces them for every later add call.
 * Only the single-player init also adds objects and a challenge; the co-op and versus inits just
 * set up the engine, name and generators.
 */
package fi.pridetra.taz.android.trezrhunt;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.objects.GameArea;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;

/**
 * Class for injection logic in for example single player games
 *
 */
public abstract class GameUtil {
	
	/**
	 * Positions in the array returned by getSeeds, which must hold at least SEED_LENGTH entries;
	 * SEED_LENGTH also sets the length of generated names.
	 */
	public static final int GEM_SEED_INDEX = 1, TREASURE_SEED_INDEX = 0, CHALLENGE_SEED_INDEX = 2, AI_SEED_INDEX = 3, SEED_LENGTH = 4;
	
	private static MersenneTwisterFast treasureGen, gemGen, challengeGen, ghostGen;
	private static boolean useMargin = true;
	
	public static void initSinglePlayerGame (TrezrhuntGame game)
	{
		game.initEngine();
		
		// A game without a name gets a random one, while an existing name is kept.
		if(game.getGameName() == null)
			game.setGameName(GameUtil.generateName());	
		
		long[] seeds = game.getSeeds();
		treasureGen = new MersenneTwisterFast(seeds[TREASURE_SEED_INDEX]);
		gemGen = new MersenneTwisterFast(seeds[GEM_SEED_INDEX]);
		challengeGen = new MersenneTwisterFast(seeds[CHALLENGE_SEED_INDEX]);
		ghostGen = new MersenneTwisterFast(seeds[AI_SEED_INDEX]);
		
		addObjects(game);
		
		Challenge challenge = new Challenge(game,challengeGen);
		game.setChallenge(challenge);
		
	}
	
	public static void initCoopGame(TrezrhuntGame game)
	{
		game.initEngine();
		
		if(game.getGameName() == null)
			game.setGameName(GameUtil.generateName());	
		
		long[] seeds = game.getSeeds();
		treasureGen = new MersenneTwisterFast(seeds[TREASURE_SEED_INDEX]);
		gemGen = new MersenneTwisterFast(seeds[GEM_SEED_INDEX]);
		challengeGen = new MersenneTwisterFast(seeds[CHALLENGE_SEED_INDEX]);
		ghostGen = new MersenneTwisterFast(seeds[AI_SEED_INDEX]);
	}

	public static void initVSGame(TrezrhuntGame game)
	{
		game.initEngine();
		
		if(game.getGameName() == null)
			game.setGameName(GameUtil.generateName());	
		
		long[] seeds = game.getSeeds();
		treasureGen = new MersenneTwisterFast(seeds[TREASURE_SEED_INDEX]);
		gemGen = new MersenneTwisterFast(seeds[GEM_SEED_INDEX]);
		challengeGen = new MersenneTwisterFast(seeds[CHALLENGE_SEED_INDEX]);
		ghostGen = new MersenneTwisterFast(seeds[AI_SEED_INDEX]);
	}

	private static void addObjects(TrezrhuntGame game)
	{
		try {		
			// Ids are handed out in sequence: area 6000, player 6001, then gems, treasures and
			// ghosts. For example, 3 gems and 2 treasures give gems 6002–6004, treasures
			// 6005–6006, and ghosts from 6007.
			int id = 6000;
			int i = 0;
			
			useMargin = true;
			
			GameArea gameArea = new GameArea(game.getSettings().getGameBoundaries());
			gameArea.setId(id);
			id++;
			game.addGameObject(gameArea);
			
			//add player
			addPlayer(id, game, false,1);
			game.setOwnPlayerId(new Integer(id));
			id++;
			
			for(i=0; i<game.getSettings().gems;i++)
			{	
				addGem(id, game);
				id++;
			}
			
			for(i=0; i<game.getSettings().treasures;i++)
			{	
				addTreasure(id, game);
				id++;
			}
			
			for(i=0; i<game.getSettings().ghosts;i++)
			{
				// Only the first startingDeadlyGhosts ghosts are deadly; the others are created
				// non-deadly.
				boolean deadly = i < game.getSettings().startingDeadlyGhosts;
				addGhost(id, game, deadly);
				id++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void addGem(int id, TrezrhuntGame game)
	{
		addGem(id,game,0,0);
	}
	public static void addGem(int id, TrezrhuntGame game, double originX, double originY)
	{
		Gem gem = new Gem(game.getSettings().gemRadius, Gem.getRandomGemType(gemGen));
		gem.setId(id);
		gem.setCustomQueueDelay(1000);
		
		randomizeObjectLocation(gem, gem.getRadius(), game, gemGen,originX,originY);
		
		// Direction is a whole number of degrees from 0 to 359, drawn from the gem generator after
		// the position so the sequence stays reproducible.
		gem.getLocation().setDirection(gemGen.nextInt(360));
		gem.getLocation().setVelocity(game.getSettings().gemSpeed);
		
		game.addQueuedObject(gem);		
	}

	public static void addGhost(int id, TrezrhuntGame game, boolean isDeadly)
	{
		Ghost ghost = new Ghost(game.getSettings().ghostRadius,game);
		ghost.setId(id);
		ghost.setDeadly(isDeadly);
		ghost.setCustomQueueDelay(1500);
		
		randomizeObjectLocation(ghost, 0, game,ghostGen);
		
		ghost.getLocation().setAngle(ghostGen.nextInt(360));
		// A random fraction of the maximum speed in hundredths, clamped to the min–max range.
		// Example: max 2.0, min 0.5 and a draw of 10 give 0.2, which is raised to 0.5.
		ghost.getLocation().setVelocity(Math.min(game.getSettings().ghostMaxSpeed,Math.max(game.getSettings().ghostMinSpeed,ghostGen.nextInt(101)/100.0*game.getSettings().ghostMaxSpeed)));
				
		game.addQueuedObject(ghost);	
	}
	
	public static void addPlayer(int id, TrezrhuntGame game, boolean isAIPlayer, int team)
	{
		Player player = new Player(game.getSettings().playerRadius,game.getSettings().minesPerPlayer,game.getSettings().mineRadius);
		player.setId(id);
		player.setTeamId(team);
		
		// The player always starts at the area origin, which the random placement keeps clear
		// through centerMargin.
		player.getLocation().setY(0);
		player.getLocation().setX(0);
		
		game.addGameObject(player);
	}
	
	public static void addTreasure(int id, TrezrhuntGame game)
	{
		Treasure treasure = new Treasure(game.getSettings().treasureRadius, game.getSettings().treasureWarnRadius, treasureGen);
		treasure.setId(id);
		treasure.setCustomQueueDelay(1500L);

		randomizeObjectLocation(treasure, treasure.getRadius(), game, treasureGen);
				
		game.addQueuedObject(treasure);	
	}

	private static void randomizeObjectLocation(GameObject gameObject,
			double objectRadius, TrezrhuntGame game, MersenneTwisterFast gen) {
		randomizeObjectLocation(gameObject, objectRadius, game, gen, 0,0);
		
	}
	
	private static void randomizeObjectLocation(GameObject gameObject,
			double objectRadius, TrezrhuntGame game, MersenneTwisterFast gen,double originX, double originY) {
		// Bounds shrink by the object radius so the whole object lies inside the area; ghosts pass
		// a radius of 0 and can sit right at the edge.
		double minX = game.getSettings().getGameBoundaries().getGameMinX()+objectRadius;
		double maxX = game.getSettings().getGameBoundaries().getGameMaxX()-objectRadius;
		double minY = game.getSettings().getGameBoundaries().getGameMinY()+objectRadius;
		double maxY = game.getSettings().getGameBoundaries().getGameMaxY()-objectRadius;
		
		double range = maxX - minX;
		// The range is truncated to an int, so x ranges from minX to minX+range-1. Example: bounds
		// ±100 and radius 5 give minX -95 and range 190, so x is -95 to 94.
		double x = gen.nextInt((int)range) + minX;
		
		range = maxY - minY;
		double y = gen.nextInt((int)range) + minY;

		if(useMargin)
		{
			// Both coordinates, each offset by the origin, must reach centerMargin, so a point
			// redraws if either axis is too close to the centre.
			while(Math.abs(x)+Math.abs(originX) < game.getSettings().centerMargin 
					|| Math.abs(y)+Math.abs(originY) < game.getSettings().centerMargin)
			{
				range = maxX - minX;
				x = gen.nextInt((int)range) + minX;
				
				range = maxY - minY;
				y = gen.nextInt((int)range) + minY;

				// Pauses 2 ms before each re-check while redrawing.
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	
		gameObject.getLocation().setX(x);
		gameObject.getLocation().setY(y);
	}

	public static String generateName() {
		// A new unseeded generator is used, so names do not depend on the game seeds and differ
		// between calls.
		MersenneTwisterFast generator = new MersenneTwisterFast();
		String name = "";
		int ch[] = { 66, 67, 68, 70, 71, 72, 74,
				75, 76, 77, 78, 80, 81, 82, 83, 84, 86, 87, 88, 90};
		int[] v = { 65, 69, 73, 79, 85 };
	
		// Builds SEED_LENGTH (four) characters, taking even positions from the ch table and odd
		// positions from the v table.
		for (int i = 0; i < SEED_LENGTH; i++) {
			if (i % 2 == 0)
				name += ((char) ch[generator.nextInt(ch.length)]);
			else
				name += ((char) v[generator.nextInt(v.length)]);
	
		}
	
		return name.toUpperCase();
	}	
}
