/*
 * Gives the local player feedback for multiplayer events: score popups with a small random offset,
 * sounds, challenge progress and treasure messages. It reads point values from score counters but
 * never adds points or removes objects. A mine hit counts as a success when the own player set the
 * mine and as a hit otherwise, with mineSuccess and mineHit choosing the score type by game mode.
 * One MersenneTwisterFast instance supplies every popup offset.
 */
package fi.pridetra.taz.android.trezrhunt.gameeventhandlers;

import ec.util.MersenneTwisterFast;

import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntScoreType;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEventType;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;

import java.util.Hashtable;
import java.util.List;

public class MultiplayerHandler extends GameEventHandler {

	private SoundLogic soundLogic;
	/**
	 * Created once in the constructor and reused for every popup offset.
	 */
	private MersenneTwisterFast randomGen;
	
	public MultiplayerHandler(TrezrhuntGame game, SoundLogic logic) {
		super(game);
		this.soundLogic = logic;
		this.randomGen = new MersenneTwisterFast();
	}

	@Override
	public void handleGemEvents(
			Hashtable<Integer, GemCollectedEvent> gemCollectedEvents,
			Challenge challenge) {
		
		for(GemCollectedEvent event : gemCollectedEvents.values()) {
			// Compares intValue because == on two Integer objects compares references; only the
			// own player's gems get a sound and a popup.
			if(event.getCollectorId().intValue() == game.getOwnPlayerId().intValue()) {
				soundLogic.playSound(TrezrSoundEvents.GEM_COLLECTED);
				
				// Stays -1 for any gem type other than the three below, and is still passed to
				// getScorePerPoint.
				int type = -1;
				
				switch(event.getGemType()) {
				case Gem.DIAMOND:
					type = TrezrHuntScoreType.GEM_DIAMOND;
					break;
				case Gem.RUBY:
					type = TrezrHuntScoreType.GEM_RUBY;
					break;
				case Gem.EMERALD:
					type = TrezrHuntScoreType.GEM_EMERALD;
					break;
				}
				
				// The value is only displayed; this handler never calls addPoints.
				int points = (int) game.getScoreCounter(event.getCollectorId()).getScorePerPoint(type);
				
				// Each nextInt(15) gives 0 to 14, so off ranges from -14 to 14; for example 9 - 3
				// gives 6, which puts the popup at x + 6, y - 6.
				int off = randomGen.nextInt(15);
				off -= randomGen.nextInt(15);
				
				// The id-only event carries no location, so it gets no popup.
				if(event.getGemLocation() != null) {
					game.addInfoObject(new InfoObject(event.getGemLocation().getGameObjectId(), 
													  "" + points, 
													  System.currentTimeMillis(),
													  event.getGemLocation().getX() + off,
													  event.getGemLocation().getY() - off,
													  false));
				}
			}
			
			// In coop every collected gem counts toward the challenge, otherwise only the own
			// player's; the event's gem type is passed on.
			if(challenge != null &&
			   challenge.getChallengeState() == Challenge.CHALLENGE_IN_PROGRESS) {
				if(game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP ||
						event.getCollectorId().intValue() == game.getOwnPlayerId().intValue()) {
					challenge.gemCollected(event.getGemType());
				}
			}
		}
	}

	@Override
	public void handleMineHitEvents(
			Hashtable<Integer, MineHitEvent> mineHitEvents) {
		
		Integer ownPlayerId = game.getOwnPlayerId();
		
		for(MineHitEvent event : mineHitEvents.values()) {
			// The setter id must resolve to a Player, because setter.getId() is read without a
			// null check.
			Player setter = (Player) game.getGameObject(event.getSetterId());
			
			boolean ownMine = false;
			if(setter.getId().intValue() == ownPlayerId.intValue()) {
				ownMine = true;
			}
				
			GameObject trappedObject;
			
			// A null player id means a ghost was trapped.
			if(event.getPlayerId() == null) {
				trappedObject = game.getGameObject(event.getGhostId());
			} else {
				trappedObject = game.getGameObject(event.getPlayerId());
				
				// Stepping on one's own mine is scored as a hit, not a success, and skips the rest
				// of the loop.
				if(ownMine && trappedObject != null) {
					if(trappedObject.getId().intValue() == ownPlayerId.intValue()) {
						mineHit(trappedObject, ownPlayerId, event.wasInstantHit());
						continue;
					}
				}
			}
			
			// Placeholder ghost at the setter's location when the trapped object is gone
			if(trappedObject == null) {
				Ghost g = new Ghost(1.0, null);
				g.setLocation(setter.getLocation());
				// The id -100 only keys the popup; the ghost is not added to the game here.
				g.setId(-100);
				trappedObject = g;
			}
			
			// A mine set by anyone else is shown as a hit, using the own player's score counter.
			if(ownMine) {
				mineSuccess(trappedObject, ownPlayerId, event.wasInstantHit());
			} else {
				mineHit(trappedObject, ownPlayerId, event.wasInstantHit());
			}
		}
	}
	
	/**
	 * Picks the score type in steps: instant or delayed success, then, when a player rather than a
	 * ghost was trapped, the versus or coop variant; for example a delayed trap of a player in
	 * versus gives MINE_SUCCESS_VERSUS_W_DELAY, and other game types keep the ghost-style type.
	 */
	private void mineSuccess(GameObject trappedObject, Integer ownPlayerId, boolean wasInstantHit) {
		soundLogic.playSound(TrezrSoundEvents.MINE_HIT);
		
		boolean ghostTrapped = false;
		
		if(trappedObject.getType() == ObjectTypes.GHOST) {
			ghostTrapped = true;
		}
		
		int scoreType = TrezrHuntScoreType.MINE_SUCCESS_W_DELAY;
		
		if(wasInstantHit) {
			scoreType = TrezrHuntScoreType.MINE_SUCCESS;
		}
		
		if(!ghostTrapped) {
			if(game.getSettings().gameType == TrezrSettingsFactory.TYPE_VERSUS) {
				scoreType = TrezrHuntScoreType.MINE_SUCCESS_VERSUS_W_DELAY;
				
				if(wasInstantHit) {
					scoreType = TrezrHuntScoreType.MINE_SUCCESS_VERSUS;
				}
			} else if(game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP) {
				scoreType = TrezrHuntScoreType.MINE_SUCCESS_COOP_W_DELAY;
				
				if(wasInstantHit) {
					scoreType = TrezrHuntScoreType.MINE_SUCCESS_COOP;
				}
			}
		}
		
		int points = (int) game.getScoreCounter(ownPlayerId).getScorePerPoint(scoreType);
		 
		int off = randomGen.nextInt(15);
		off -= randomGen.nextInt(15);
		
		game.addInfoObject(new InfoObject(trappedObject.getId(), 
				  "" + points, 
				  System.currentTimeMillis(),
				  trappedObject.getLocation().getX() + off,
				  trappedObject.getLocation().getY() - off,
				  false));
	}
	
	/**
	 * Chooses the versus or coop hit type, instant or delayed, and throws for any other game type;
	 * the sound plays after the popup is queued.
	 */
	private void mineHit(GameObject trappedObject, Integer ownPlayerId, boolean wasInstantHit) {
		int type = -1;
		
		if(game.getSettings().gameType == TrezrSettingsFactory.TYPE_VERSUS) {
			type = TrezrHuntScoreType.MINE_HIT_VERSUS_W_DELAY;
			if(wasInstantHit) {
				type = TrezrHuntScoreType.MINE_HIT_VERSUS;
			}
		} else if(game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP) {
			type = TrezrHuntScoreType.MINE_HIT_COOP_W_DELAY;
			if(wasInstantHit) {
				type = TrezrHuntScoreType.MINE_HIT_COOP;
			}
		} else {
			throw new RuntimeException("Multiplayer handler should not be used with single player game");
		}
		
		int points = (int) game.getScoreCounter(ownPlayerId).getScorePerPoint(type);
		
		int off = randomGen.nextInt(15);
		off -= randomGen.nextInt(15);
		
		game.addInfoObject(new InfoObject(trappedObject.getId(), 
										  "" + points, 
										  System.currentTimeMillis(),
										  trappedObject.getLocation().getX() + off,
										  trappedObject.getLocation().getY() - off,
										  false));
		
		soundLogic.playSound(TrezrSoundEvents.MINE_HIT);
	}
	
	/**
	 * Uses the id form of GhostHitEvent; an event lacking either id, or whose objects are no
	 * longer in the game, is skipped.
	 */
	@Override
	public void handleGhostEvents(List<GhostHitEvent> ghostHitEvents) {
		int size = ghostHitEvents.size();
		
		for(int i = 0; i < size; i++) {
			GhostHitEvent event = ghostHitEvents.get(i);
			
			if(event.getPlayerId() != null && event.getGhostId() != null) {
				Player p = (Player) game.getGameObject(event.getPlayerId());
				Ghost g = (Ghost) game.getGameObject(event.getGhostId());
				
				if(p != null && g != null) {
					// A deadly ghost only changes the sound; the game is not ended here.
					if(g.isDeadly()) {
						soundLogic.playSound(TrezrSoundEvents.GAME_OVER_FAIL);
					} else {
						soundLogic.playSound(TrezrSoundEvents.GHOST_HIT);
					}
					
					// Points come from the hit player's counter, and the popup sits at the
					// player's position but is keyed by the ghost id.
					int points = (int) game.getScoreCounter(p.getId()).getScorePerPoint(TrezrHuntScoreType.GHOST);
					
					int off = randomGen.nextInt(15);
					off -= randomGen.nextInt(15);
					
					game.addInfoObject(new InfoObject(g.getId(), 
													  "" + points, 
													  System.currentTimeMillis(),
													  p.getLocation().getX() + off,
													  p.getLocation().getY() - off,
													  false));
				}
			}
		}
	}

	/**
	 * Only Found and Digged events produce output; Lost and Warning fall through the switch
	 * unhandled.
	 */
	@Override
	public void handleTreasureEvents(List<TreasureEvent> treasureEvents) {
		for (int i = 0; i < treasureEvents.size(); i++) {
			TreasureEvent event = treasureEvents.get(i);
			switch (event.getType()) {
			case TreasureEventType.Found:
			case TreasureEventType.Digged:

				if(event.isBandit()) {
					// The double total prints with a decimal part, so 120 shows as "Bandit robs
					// 120.0 points".
					TrezrStringEvent tse = new TrezrStringEvent(
							"Bandit robs " + event.getTotalScore() + " points");
					System.out.println(tse.getStringValue());
					tse.setGameSpecificType(TrezrStringEvent.TREASURE_BANDIT);

					// Stats are stored on the game before the message event is queued.
					game.setTreasureStats(event.getStats());
					game.addClientEvent(tse);
				} else {
					TrezrStringEvent tse = new TrezrStringEvent(
							"Score: " + event.getTotalScore());
					System.out.println("treasure: "+ tse.getStringValue());
					tse.setGameSpecificType(
							TrezrStringEvent.TREASURE_DIGGED);

					game.setTreasureStats(event.getStats());
					game.addClientEvent(tse);
				}

				break;
			}
		}
	}

}
