/*
 * Base for handlers that turn a frame's gem, ghost, mine and treasure events into scores, popups
 * and sounds on the shared game; SinglePlayerHandler also changes scores and objects,
 * MultiplayerHandler does not add points.
 */
package fi.pridetra.taz.android.trezrhunt.gameeventhandlers;

import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;

import java.util.Hashtable;
import java.util.List;

public abstract class GameEventHandler {

	protected final TrezrhuntGame game;
	
	public GameEventHandler(TrezrhuntGame game) {
		this.game = game;
	}
	
	/**
	 * Gem and mine events arrive in a Hashtable, so their processing order is not defined;
	 * challenge may be null.
	 */
	public abstract void handleGemEvents(Hashtable<Integer, GemCollectedEvent> gemsCollectedEvents, Challenge challenge);
	
	public abstract void handleGhostEvents(List<GhostHitEvent> ghostEvents);
	
	public abstract void handleMineHitEvents(Hashtable<Integer, MineHitEvent> mineHitEvents);
	
	public abstract void handleTreasureEvents(List<TreasureEvent> treasureEvents);
	
}
