/*
 * Steers one ghost in single-player games. On each step it runs three timers off the wall clock:
 * every second it nudges the heading by a few degrees, every 15 seconds it picks which way to
 * turn, and every 30 seconds it picks a new speed. It asks the game to apply each change by object
 * id. When the ghost is found inside the core shape of an activated mine, it is stopped and the
 * timers pause for five seconds, then it wakes up with a new heading and speed.
 */
package fi.pridetra.taz.android.trezrhunt.objects;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.Game;
import fi.pridetra.taz.android.platform.engine.AILogic;
import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;

public class GhostAILogic extends AILogic
{

	public static final double MAX_VELOCITY = 1;
	public static final double MIN_VELOCITY = 0;
	public static final long DIRECTION_INTERVAL = 15000;
	public static final long DIRECTION_CHANGE_INTERVAL = 1000;
	public static final long VELOCITY_INTERVAL = 30000;
	public static final long MIN_DIRECTION = 0;
	public static final long MAX_DIRECTION = 360;
	public static final int MAX_DIRECTION_CHANGE_LIMIT = 6;
	public static final long Ghost_MINE_STOP_TIME = 5000;
	public static final boolean SET_MINES = false;
	public static final int MAX_MINE_SET_INTERVAL = 120;


	private TrezrhuntGame game = null;
	private final MersenneTwisterFast random = new MersenneTwisterFast();
	/**
	 * All three previous-update times start at 0, so the first step runs every update at once.
	 */
	long previousDirectionUpdateTime=0;
	long previousDirectionChangeUpdateTime=0;
	long previousVelocityUpdateTime=0;
	long previousMineSetTime=0;
	/**
	 * A value of 0 means the ghost is moving. Any positive value is the time it was stopped by a
	 * mine.
	 */
	long stopGhostTimestamp =0;
	double minVelocity=MIN_VELOCITY;
	double maxVelocity=MAX_VELOCITY;

	private boolean directionLeft=false;

	public GhostAILogic(Game game) {
		this.game = (TrezrhuntGame)game;
	}

	private Ghost getGhost() {
		return (Ghost) getGameObject();
	}


	public void setMaxVelocity(double maxVelocity) {
		this.maxVelocity = maxVelocity;
	}


	public void setMinVelocity(double minVelocity) {
		this.minVelocity = minVelocity;
	}


	@Override
	protected void step() {

		if (getGameObject().getType() == ObjectTypes.GHOST) {
			Ghost p = (Ghost) getGameObject();

			long currentTimestamp = System.currentTimeMillis();

			// Check if ghost has been stopped
			if (stopGhostTimestamp > 0) {
				// Time to wake up ?
				if ((currentTimestamp - stopGhostTimestamp) >= Ghost_MINE_STOP_TIME) {
					wakeUpGhost(p);				
				}
			} else {
				
				// If time to update direction change
				if (currentTimestamp - previousDirectionChangeUpdateTime >= DIRECTION_CHANGE_INTERVAL) {
					updateDirectionChange(p);
					previousDirectionChangeUpdateTime = currentTimestamp;
				}
				
				if (currentTimestamp - previousDirectionUpdateTime >= DIRECTION_INTERVAL) {
					updateDirection(p);
					previousDirectionUpdateTime = currentTimestamp;
				}
				// If time to update velocity
				if (currentTimestamp - previousVelocityUpdateTime >= VELOCITY_INTERVAL) {
					updateVelocity(p);
					previousVelocityUpdateTime = currentTimestamp;
				}

			}




		}

	}

	private void stopGhost(Ghost p) {
		stopGhostTimestamp= System.currentTimeMillis();
		updateVelocity(p, 0);
	}


	private void wakeUpGhost(Ghost p) {
		updateDirection(p);
		updateDirectionChange(p);
		updateVelocity(p);
		stopGhostTimestamp= 0;
	}


	private void updateVelocity(Ghost p) {
		// This draws a value in [0, maxVelocity) and then clamps it to [minVelocity, maxVelocity].
		// With min 0.5 and max 1, a draw of 0.3 gives 0.5 and a draw of 0.8 gives 0.8.
		double velocity = Math.min(maxVelocity, Math.max(minVelocity, random.nextDouble() * maxVelocity));
		updateVelocity(p, (float) velocity);		
	}

	/**
	 * Ask Ghost velocity change from engine.
	 * @param p Ghost
	 * @param velocity new velocity
	 */
	private void updateVelocity(Ghost p, float velocity)
	{
		game.setGameObjectVelocity(p.getId(), velocity);
	}

	private void updateDirection(Ghost p) {
	
				
		this.directionLeft = random.nextBoolean();
	}
	
	private void updateDirectionChange(Ghost p) {
		
		double direction = p.getLocation().getDirection();
		
		if (this.directionLeft) {
			// nextInt(6) adds 0 to 5 degrees and wraps past 360. For example, 358 + 4 = 362
			// becomes 2.
			direction+=random.nextInt(MAX_DIRECTION_CHANGE_LIMIT);
			if (direction >= MAX_DIRECTION) {
				direction-=360;
			} 
		} else { 
			// Turning the other way subtracts 0 to 5 degrees and wraps below 0. For example, 3 - 5
			// = -2 becomes 358.
			direction-= random.nextInt(MAX_DIRECTION_CHANGE_LIMIT);
			if (direction < MIN_DIRECTION) {
				direction+=360;
			} 
			
		}
		
		
		
		
		game.setGameObjectDirection(p.getId(), (float) direction);
		
		
	}
	

	@Override
	public void collisionBegins(Shape obj1, Shape obj2) {
	}

	@Override
	public void collisionEnds(Shape obj1, Shape obj2) {
	}


	@Override
	public void collisionPersists(Shape obj1, Shape obj2) {
	}


	@Override
	public void objectContained(Shape container, Shape obj) {
		// Check if contained object is this Ghost and
		// container is Mine
		if (obj.getGameObject().getId() == getGameObject().getId() && container.getGameObjectType() ==
			ObjectTypes.MINE &&	container.getSubType() == Mine.MINE_SHAPE) {
			// Get mine and check if activated
			Mine mine = (Mine) container.getGameObject();
			if (mine.isActivated()) {
				stopGhost(getGhost());
			}	
		}
		
	}

	@Override
	public void objectUncontained(Shape container, Shape obj) {
	}

	
}
