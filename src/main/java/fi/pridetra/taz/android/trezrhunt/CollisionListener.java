/*
 * Turns contact callbacks from the physics engine into game events on TrezrhuntGame, with matching
 * sounds. collisionBegins routes pairs with a gem, mine or treasure (checked in that order, either
 * argument position) to a handler that takes that object's shape first. collisionPersists routes
 * ghost pairs and player–mine pairs. Mine hits are raised on persisting contact as well as at its
 * start, and only for activated mines not yet collected. Sounds play only when the game has a
 * sound logic object.
 */
package fi.pridetra.taz.android.trezrhunt;

import fi.pridetra.taz.android.platform.engine.shapes.Shape;
import fi.pridetra.taz.android.platform.engine.shapes.ShapeType;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEventType;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;

// Game object types: 101 player, 102 treasure, 103 mine, 104 gem, 106 ghost
public class CollisionListener implements
		fi.pridetra.taz.android.platform.engine.CollisionListener {
	
	/**
	 * Receives every event raised here; set once in the constructor.
	 */
	TrezrhuntGame game;
	
	public CollisionListener(TrezrhuntGame game) {
		this.game = game;
	}

	public void collisionBegins(Shape shape1, Shape shape2) {
		// Gem is checked first, so a gem–mine pair goes to the gem handler and raises no mine
		// event here.
		if(shape1.getGameObjectType() == ObjectTypes.GEM) {
			gemCollisionBegins(shape1, shape2);
		} else if(shape2.getGameObjectType() == ObjectTypes.GEM) {
			gemCollisionBegins(shape2, shape1);
		} else if(shape1.getGameObjectType() == ObjectTypes.MINE) {
			mineCollisionBegins(shape1, shape2);
		} else if(shape2.getGameObjectType() == ObjectTypes.MINE) {
			mineCollisionBegins(shape2, shape1);
		} else if(shape1.getGameObjectType() == ObjectTypes.TREASURE) {
			treasureCollisionBegins(shape1, shape2);
		} else if(shape2.getGameObjectType() == ObjectTypes.TREASURE) {
			treasureCollisionBegins(shape2, shape1);
		}

	}

	public void collisionEnds(Shape shape1, Shape shape2) {

	}

	public void collisionPersists(Shape shape1, Shape shape2) {
		// Ghost is checked first, so a ghost–mine pair is routed through ghostCollisionPersists,
		// which forwards it to the mine handler.
		if (shape1.getGameObjectType() == ObjectTypes.GHOST) {
			ghostCollisionPersists(shape1, shape2);
		} else if (shape2.getGameObjectType() == ObjectTypes.GHOST) {
			ghostCollisionPersists(shape2, shape1);
		} else if(shape1.getGameObjectType() == ObjectTypes.PLAYER && shape2.getGameObjectType() == ObjectTypes.MINE) {
			mineCollisionBegins(shape2, shape1);
		} else if(shape1.getGameObjectType() == ObjectTypes.MINE && shape2.getGameObjectType() == ObjectTypes.PLAYER) {
			mineCollisionBegins(shape1, shape2);
			
		}
	}

	public void objectContained(Shape container, Shape objShape) {

	}

	public void objectUncontained(Shape container, Shape objShape) {

	}

	private void gemCollisionBegins(Shape gemShape, Shape otherShape) {
		if(otherShape.getGameObjectType() == ObjectTypes.PLAYER) {
			playerAndGemCollisionBegins(otherShape, gemShape);
		} 
		
	}
	
	private void playerAndGemCollisionBegins(Shape playerShape, Shape gemShape) {
		// Only the gem's non-BODY shapes collect it; touching its BODY shape does nothing. The
		// sound plays before the event is sent.
		if(gemShape.getType() != ShapeType.BODY) {
			if(game.getSoundlogic() != null) {
				game.getSoundlogic().playSound(TrezrSoundEvents.GEM_COLLECTED);
			}
			
			Gem gem = (Gem)gemShape.getGameObject();
			game.gemCollected(
					new GemCollectedEvent(gem.getId(), ((Player)playerShape.getGameObject()).getId()));
		}
	}
	
	private void ghostContainedByMine(Shape ghostShape, Shape mineShape) {
		// Only the mine's MINE_SHAPE subtype counts; contact with its other shapes is ignored.
		if (mineShape.getSubType() == Mine.MINE_SHAPE) {
			Mine mine = (Mine) mineShape.getGameObject();
			if (mine.isActivated()) {
				if (!mine.isCollected()) {
					// The event carries the ghost id and the setter id but no player id;
					// mine.getSetter() must not be null.
					MineHitEvent mhe = new MineHitEvent(mine.getId(), false);
					mhe.setGhostId(((Ghost)ghostShape.getGameObject()).getId());
					mhe.setSetterId(mine.getSetter().getId());
					game.mineHit(mhe);
					if(game.getSoundlogic() != null) {
						game.getSoundlogic().playSound(TrezrSoundEvents.MINE_HIT);
					}
				}
			}
		}
	}

	private void playerContainedByMine(Shape playerShape, Shape mineShape) {
		if (mineShape.getSubType() == Mine.MINE_SHAPE) {
			Mine mine = (Mine) mineShape.getGameObject();
			if (mine.isActivated()) {
				if (!mine.isCollected()) {
					// The player variant sets the player id where the ghost variant sets the ghost
					// id.
					MineHitEvent mhe = new MineHitEvent(mine.getId(), false);
					mhe.setSetterId(mine.getSetter().getId());
					mhe.setPlayerId(((Player)playerShape.getGameObject()).getId());
					game.mineHit(mhe);
					if(game.getSoundlogic() != null) {
						game.getSoundlogic().playSound(TrezrSoundEvents.MINE_HIT);
					}
				}
			}
		}
	}

	private void ghostCollisionPersists(Shape ghostShape, Shape otherShape) {
		if (otherShape.getGameObjectType() == ObjectTypes.PLAYER) {
			Ghost ghost = (Ghost) ghostShape.getGameObject();
			Player player = (Player) otherShape.getGameObject();
			// Player.shouldHitGhost decides; a GhostHitEvent is raised on each persist callback
			// while it returns true.
			if (player.shouldHitGhost(ghost)) {
				if(game.getSoundlogic() != null) {
					game.getSoundlogic().playSound(TrezrSoundEvents.GHOST_HIT);
				}
				game.ghostHitEvent(new GhostHitEvent(ghost, player));
			}
		} else if(otherShape.getGameObjectType() == ObjectTypes.MINE) {
			// Ghost–mine contact reuses the mine handling used for players.
			mineCollisionBegins(otherShape, ghostShape);
		}
	}
	
	/**
	 * Called from both the begin and persist paths; shapes other than player or ghost are ignored.
	 */
	private void mineCollisionBegins(Shape mineShape, Shape shape2) {
		if(shape2.getGameObjectType() == ObjectTypes.PLAYER) {
			playerContainedByMine(shape2, mineShape);
		} else if(shape2.getGameObjectType() == ObjectTypes.GHOST) {
			ghostContainedByMine(shape2, mineShape);
		}
	}
	
	private void treasureCollisionBegins(Shape treasureShape, Shape otherShape) {
		// Tests the object's class rather than its type id; only the treasure's TREASURE_SHAPE
		// subtype raises a Found event.
		if(otherShape.getGameObject() instanceof Player) {
			if(treasureShape.getSubType() == Treasure.TREASURE_SHAPE) {
				game.addTreasureEvent(new TreasureEvent(((Treasure)treasureShape.getGameObject()).getId(), 
						((Player)otherShape.getGameObject()).getId(), 
						TreasureEventType.Found));
			}
		}
	}

}
