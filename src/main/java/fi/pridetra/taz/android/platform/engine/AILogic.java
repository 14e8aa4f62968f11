/*
 * Base for behaviour tied to one game object: subclasses implement step, and setting an engine
 * registers the instance as that engine's collision listener so it receives collision callbacks.
 */
package fi.pridetra.taz.android.platform.engine;

public abstract class AILogic implements CollisionListener {

	private GameObject gameObject;
	private GameEngine gameEngine;

	final void setGameObject(GameObject gameObject) {
		this.gameObject = gameObject;
	}

	/**
	 * Unregisters from the previous engine before registering with the new one, so switching
	 * engines leaves it listening only to the new engine; passing null just detaches it.
	 */
	final void setGameEngine(GameEngine gameEngine) {
		if (this.gameEngine != null) {
			this.gameEngine.removeCollisionListener(this);
		}

		if (gameEngine != null) {
			gameEngine.addCollisionListener(this);
		}

		this.gameEngine = gameEngine;
	}
	
	public GameObject getGameObject() {
		return this.gameObject;
	}

	protected abstract void step();

	public GameEngine getGameEngine() {
		return this.gameEngine;
	}
}
