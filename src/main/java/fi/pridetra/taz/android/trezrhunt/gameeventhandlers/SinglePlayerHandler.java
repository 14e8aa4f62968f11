/*
 * Applies single-player events to the game state: it adds points, marks and removes collected
 * gems, mines, ghosts and treasures, queues score popups and updates the challenge. Each collected
 * gem is replaced by a new one at the collector's position, with ids counted up from gemId. Gems
 * and mines are acted on only while their ids still resolve to such objects, and treasures only
 * while they are uncollected.
 */
package fi.pridetra.taz.android.trezrhunt.gameeventhandlers;

import android.util.Log;

import fi.pridetra.taz.android.trezrhunt.GameUtil;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntScoreType;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEventType;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class SinglePlayerHandler extends GameEventHandler {

	/**
	 * Next id for a replacement gem: the first is 2000, then 2001, and so on.
	 */
	private int gemId = 2000;
	
	public SinglePlayerHandler(TrezrhuntGame game) {
		super(game);
	}

	@Override
	public void handleGemEvents(
			Hashtable<Integer, GemCollectedEvent> gemsCollectedEvents,
			Challenge challenge) {

		Enumeration<?> elements = gemsCollectedEvents.elements();

		while (elements.hasMoreElements()) {
			GemCollectedEvent event = (GemCollectedEvent) elements
					.nextElement();

			// Check if the gem is still in the game
			if (game.getGameObject(event.getGemId()) instanceof Gem) {
				// instanceof is also false for null, so a gem that was already removed is skipped;
				// the collector must still exist, because player is used below without a check.
				Player player = (Player) game.getGameObject(event
						.getCollectorId());
				Gem gem = (Gem) game.getGameObject(event.getGemId());
				gem.setCollected(true);

				int type = -1;

				// The subtype comes from the gem object, not from the event's gem type.
				switch (gem.getGemSubType()) {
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

				if (type == -1)
					throw new RuntimeException("Gem type not specified");

				// Here the challenge receives the score type, not the gem subtype.
				if (challenge != null
						&& challenge.getChallengeState() == Challenge.CHALLENGE_IN_PROGRESS) {
					challenge.gemCollected(type);
				}

				// Points are read from the collector's counter for the popup, and then added for
				// that same collector.
				int points = (int) game.getScoreCounter(event.getCollectorId())
						.getScorePerPoint(type);
				game.addPoints(event.getCollectorId(), type);

				game.addInfoObject(new InfoObject(gem.getId(), " " + points,
						System.currentTimeMillis(), gem.getLocation().getX(),
						gem.getLocation().getY(),false));

				game.removeGameObject(gem.getId());
				
				// The replacement gem appears at the collector's current position; the first gets
				// id 2000 and the next 2001.
				GameUtil.addGem(gemId++, game, player.getLocation().getX(),
						player.getLocation().getY());

			}
		}

	}

	/**
	 * A mine is collected only when a player or ghost is recorded; each mine id goes into
	 * minesToRemove once and is then removed from the game.
	 */
	@Override
	public void handleMineHitEvents(
			Hashtable<Integer, MineHitEvent> mineHitEvents) {

		Vector<Integer> minesToRemove = new Vector<Integer>(mineHitEvents
				.size());
		Enumeration<?> elements = mineHitEvents.elements();

		while (elements.hasMoreElements()) {
			MineHitEvent event = (MineHitEvent) elements.nextElement();

			if (game.getGameObject(event.getMineId()) instanceof Mine) {
				Mine mine = (Mine) game.getGameObject(event.getMineId());

				if (event.getPlayerId() == null
						&& event.getGhostId() == null) {
					continue;
				}
					
				mine.setCollected();

				// The popup shows the setter's MINE_HIT value, while the points are added to the
				// player who triggered the mine.
				if (event.getPlayerId() != null) {
					int points = (int) game.getScoreCounter(
							mine.getSetter().getId())
							.getScorePerPoint(TrezrHuntScoreType.MINE_HIT);
					game.addInfoObject(new InfoObject(mine.getId(), ""
							+ points, System.currentTimeMillis(), mine
							.getLocation().getX(), mine.getLocation().getY(),false));
					
					game.addPoints(event.getPlayerId(), TrezrHuntScoreType.MINE_HIT);

				} else if (event.getGhostId() != null) {

					// A trapped ghost scores for the setter, MINE_SUCCESS if instant and
					// MINE_SUCCESS_W_DELAY otherwise, and the ghost is removed.
					int scoreType = TrezrHuntScoreType.MINE_SUCCESS;

					if (!event.wasInstantHit())
						scoreType = TrezrHuntScoreType.MINE_SUCCESS_W_DELAY;

					int points = (int) game.getScoreCounter(
							mine.getSetter().getId()).getScorePerPoint(
							scoreType);
					game.addPoints(mine.getSetter().getId(), scoreType);
					game.addInfoObject(new InfoObject(mine.getId(), ""
							+ points, System.currentTimeMillis(), mine
							.getLocation().getX(), mine.getLocation().getY(),false));
					game.removeGameObject(event.getGhostId());
				}

				if (!minesToRemove.contains(mine.getId())) {
					minesToRemove.addElement(mine.getId());
				}
			}
				
			// Runs after every event, removing each id gathered so far.
			int mSize = minesToRemove.size();

			for (int i = 0; i < mSize; i++) {
				Integer mId = minesToRemove.elementAt(i);
				game.removeGameObject(mId);
			}
		}
	}

	/**
	 * Uses the object form of GhostHitEvent; a null player or ghost is only logged.
	 */
	@Override
	public void handleGhostEvents(List<GhostHitEvent> ghostHitEvents) {
		int size = ghostHitEvents.size();

		for (int i = 0; i < size; i++) {
			GhostHitEvent event = ghostHitEvents.get(i);
			
			if (event.getPlayer() != null && event.getGhost() != null) {
				game.addPoints(event.getPlayer().getId(),
						TrezrHuntScoreType.GHOST);

				int points = (int) game.getScoreCounter(
						event.getPlayer().getId()).getScorePerPoint(
						TrezrHuntScoreType.GHOST);
				game.addInfoObject(new InfoObject(event.getGhost().getId(), ""
						+ points, System.currentTimeMillis(), event.getPlayer()
						.getLocation().getX(), event.getPlayer().getLocation()
						.getY(),false));

				// A deadly ghost ends the game only in the single game type; a harmless one is
				// passed to Player.ghostHit.
				if (event.getGhost().isDeadly()) {
					game.getSoundlogic().playSound(TrezrSoundEvents.GAME_OVER_FAIL);
					if (game.getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE) {
						game.endWithFail();
					}
				} else {
					event.getPlayer().ghostHit(event.getGhost());
				}
			} else {
				Log.e("SinglePlayerHandler",
						"player or ghost null in GhostHitEvent");
			}
		}

	}

	/**
	 * Only Found and Digged events act; the treasure id must resolve to a Treasure, since t is
	 * used without a null check.
	 */
	@Override
	public void handleTreasureEvents(List<TreasureEvent> treasureEvents) {
		for (int i = 0; i < treasureEvents.size(); i++) {
			TreasureEvent event = treasureEvents.get(i);
			switch (event.getType()) {
			case TreasureEventType.Found:
			case TreasureEventType.Digged:

				Treasure t = (Treasure) game.getGameObject(event
						.getTreasureId());

				// A collected treasure is skipped; otherwise a bandit treasure goes through
				// shareBanditTreasure and a normal one shares its gem types with the player.
				if (!t.isCollected()) {
					if (t.isBandit()) {
						game.shareBanditTreasure((Player) game
								.getGameObject(event.getPlayerId()));

					} else {
						game.shareTreasure(t.getGemTypes(), (Player) game
								.getGameObject(event.getPlayerId()));
					}

					t.setCollected(true);
					game.removeGameObject(t);
				}
				break;
			}
		}
	}

}
