package fi.pridetra.taz.android.trezrhunt;

/**
 * Interface for GameActivity, where direct manipulation of the game engine can be done easily, by calling the these interface
 * methods before the in beforeBeforeStep and beforeAfterStep methods, and after those methods, 
 * respectively in afterBeforeStep and afterAfterStep methods.
 */
public interface GameManipulator {
	/**
	 * Do injections just before step happens
	 */
	public void beforeBeforeStep();
	
	/**
	 * Do injections just after step happens
	 */
	public void beforeAfterStep();
	
	/**
	 * Do injections just before drawing happens
	 */
	public void afterBeforeStep();
	
	/**
	 * Do injections just after drawing happens
	 */
	public void afterAfterStep();
}
