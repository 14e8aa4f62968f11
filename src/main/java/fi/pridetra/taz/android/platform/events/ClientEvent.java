/*
 * Base for client events: an optional game object id plus a subclass-defined type code.
 */
package fi.pridetra.taz.android.platform.events;

/**
 * Event base class
 */
public abstract class ClientEvent {
	
	private Integer gameObjectId;
	
	public Integer getGameObjectId() {
		return gameObjectId;
	}

	public void setGameObjectId(Integer gameObjectId) {
		this.gameObjectId = gameObjectId;
	}

	public abstract int getType();
}
