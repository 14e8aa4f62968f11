package fi.pridetra.taz.android.platform.engine;

/**
 * GameEngineSettings provides needed parameters to the GameEngine upon it's creation.
 */
public class GameEngineSettings {

    public GameBoundaries gameBoundaries;
    
	// Game area origo needs GpsLocation which is exception to non-GPS rules in engine
	public GPSLocation gameAreaOrigo = null;
	
	// When true, every location update is applied; filter enabled by default
	public boolean disableLocationFilter = false;
	
	public float hz = 10.0f;
	/**
	 * Passed to world.step as the iteration count on every step.
	 */
	public int iterationCount = 10;
	public boolean enableWarmStarting = true;
	public boolean enablePositionCorrection = true;
	public boolean enableContinuousPhysics = false;
	// Degrees in Cartesian coords
	public double gameAreaDirection = 0.0;
	
	/**
	 * Constructor.
	 */
	public GameEngineSettings(GameBoundaries gameBoundaries) {
		this.gameAreaOrigo = null;
		
		if (null != gameBoundaries) {
	      setGameBoundaries(gameBoundaries);
		}       
	}
	
	/**
	 * Constructor.
	 */
	public GameEngineSettings() {
		// gameBoundaries stays null with this constructor and must be set before a GameEngine is
		// built from these settings.
		this(null);
	}
	
	public final void setGameBoundaries(GameBoundaries gameBoundaries) {
	  this.gameBoundaries = gameBoundaries;
	}
}
