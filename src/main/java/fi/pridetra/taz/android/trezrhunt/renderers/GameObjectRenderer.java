/*
 * Draws the game's sprites and the game-area outline onto an Android Canvas. The constructor
 * decodes every sprite twice from resources, once sized for the given zoom factor and once for
 * double that, then drops its Resources reference, so no bitmap can be decoded later. Each
 * renderGameObjects call maps world coordinates to the screen (scaled by zoom, y flipped, shifted
 * by the offsets), chooses a bitmap per object through the type-based getBitmap overload, and for
 * the own player adds a mine-direction dot and an out-of-area countdown. A frame counter switches
 * animated sprites between two frames, and recycleGameObjectImages releases every bitmap and must
 * be the last call.
 */
package fi.pridetra.taz.android.trezrhunt.renderers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Position;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.objects.GameArea;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;

import java.util.List;

public class GameObjectRenderer {
	
	private Bitmap treasure;
	private Bitmap deadlyGhost;
	private Bitmap deadlyGhost2;
	private Bitmap ghost;
	private Bitmap ghost2;
	private Bitmap player_1_1;
	private Bitmap player_1_2;
	private Bitmap player_2_1;
	private Bitmap player_2_2;
	private Bitmap player_3_1;
	private Bitmap player_3_2;
	private Bitmap player_4_1;
	private Bitmap player_4_2;
	private Bitmap player_5_1;
	private Bitmap player_5_2;
	private Bitmap player_6_1;
	private Bitmap player_6_2;
	private Bitmap diamond;
	private Bitmap emerald;
	private Bitmap ruby;
	private Bitmap mine;
	private Bitmap inactiveMine;
	private Bitmap team_1;
	private Bitmap team_2;
	private Bitmap team_3;
	private Bitmap team_4;
	private Bitmap team_5;
	private Bitmap team_6;
	
	private Bitmap treasureZoomed;
	private Bitmap deadlyGhostZoomed;
	private Bitmap deadlyGhost2Zoomed;
	private Bitmap ghostZoomed;
	private Bitmap ghost2Zoomed;
	private Bitmap player_1_1_zoomed;
	private Bitmap player_1_2_zoomed;
	private Bitmap player_2_1_zoomed;
	private Bitmap player_2_2_zoomed;
	private Bitmap player_3_1_zoomed;
	private Bitmap player_3_2_zoomed;
	private Bitmap player_4_1_zoomed;
	private Bitmap player_4_2_zoomed;
	private Bitmap player_5_1_zoomed;
	private Bitmap player_5_2_zoomed;
	private Bitmap player_6_1_zoomed;
	private Bitmap player_6_2_zoomed;
	private Bitmap diamondZoomed;
	private Bitmap emeraldZoomed;
	private Bitmap rubyZoomed;
	private Bitmap mineZoomed;
	private Bitmap inactiveMineZoomed;
	private Bitmap team_1_zoomed;
	private Bitmap team_2_zoomed;
	private Bitmap team_3_zoomed;
	private Bitmap team_4_zoomed;
	private Bitmap team_5_zoomed;
	private Bitmap team_6_zoomed;

	/**
	 * Sample size 1 decodes each resource at full resolution; the shrinking to sprite size is done
	 * by createScaledBitmap.
	 */
	private BitmapFactory.Options options;
	/**
	 * Needed only while the constructor loads bitmaps; it is set to null afterwards, so decoding
	 * works only inside the constructor.
	 */
	private Resources res;
	/**
	 * Cached from the list by renderGameObjects and drawn at the start of the following call, so
	 * the outline first shows one frame after the area object arrives and stays even if the object
	 * later leaves the list.
	 */
	private GameArea gameArea = null;
	private Paint gameAreaPaint = new Paint();
	private Path path;
	private Paint textPaint;
	/**
	 * Player and ghost sprites are drawn 1.5 times their radius-based diameter; treasure, gem and
	 * mine sprites use the diameter as is.
	 */
	private static final double PLAYER_DRAW_MULTIPLIER = 1.5;
	private static final double GHOST_DRAW_MULTIPLIER = 1.5;
	private static final int GAME_AREA_ALPHA = 180;
	private static final int GAME_AREA_STROKE_W = 3;
	private static final int TEXT_SIZE = 20;
	/**
	 * Display density factor that dpToPx multiplies by.
	 */
	private final float scale;
	
	
	/**
	 * Counts calls from 0 to 100; each time it is a multiple of 5, firstImage flips, swapping the
	 * two animation frames. Because 100 and the following 0 are both multiples of 5, the frame
	 * flips on two calls in a row at the wrap.
	 */
	private int animationStep = 0;
	private boolean firstImage = true;
	
	public GameObjectRenderer(Resources res, TrezrhuntSettings settings, double zoomFactor, float scale) {
		gameAreaPaint.setColor(Color.argb(GAME_AREA_ALPHA, 100, 62, 10));
		gameAreaPaint.setStrokeWidth(GAME_AREA_STROKE_W);
		gameAreaPaint.setStyle(Paint.Style.STROKE);
		
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		
		this.scale = scale;
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(dpToPx(TEXT_SIZE));
		textPaint.setFakeBoldText(true);
		textPaint.setAntiAlias(true);
		
		// Each bitmap side is the world diameter times the zoom, truncated: radius 10 at zoom 1.5
		// gives 30 pixels, and a ghost or player of the same radius gets 45.
		int treasureR = (int) (settings.treasureRadius * zoomFactor * 2);
		int ghostR = (int) (settings.ghostRadius * zoomFactor * 2 * GHOST_DRAW_MULTIPLIER);
		int playerR = (int) (settings.playerRadius * zoomFactor * 2 * PLAYER_DRAW_MULTIPLIER);
		int gemR = (int) (settings.gemRadius * zoomFactor * 2);
		int mineR = (int) (settings.mineRadius * zoomFactor * 2);
		
		this.res = res;
		// In the co-op game type only team 1's sprites are loaded; the team 2 to 6 fields stay
		// null, which recycleGameObjectImages and getBitmap rely on.
		initImages(treasureR, ghostR, playerR, gemR, mineR, settings.gameType == TrezrSettingsFactory.TYPE_COOP);

		// Pre-scaled bitmaps for the doubled zoom level
		zoomFactor *= 2;
		// The sizes are recomputed from the doubled zoom factor, not by doubling the truncated
		// values: radius 10 at zoom 1.5 now gives 60 pixels.
		treasureR = (int) (settings.treasureRadius * zoomFactor * 2);
		ghostR = (int) (settings.ghostRadius * zoomFactor * 2 * GHOST_DRAW_MULTIPLIER);
		playerR = (int) (settings.playerRadius * zoomFactor * 2 * PLAYER_DRAW_MULTIPLIER);
		gemR = (int) (settings.gemRadius * zoomFactor * 2);
		mineR = (int) (settings.mineRadius * zoomFactor * 2);
		initZoomImages(treasureR, ghostR, playerR, gemR, mineR, settings.gameType == TrezrSettingsFactory.TYPE_COOP);
		// From here on getBitmap(int, int) has no Resources to decode from.
		this.res = null;
	}

	/**
	 * Fills the *_zoomed fields with the same resources and rules as initImages; the two,
	 * recycleGameObjectImages and getBitmap(GameObject, boolean) must list the same sprites.
	 */
	private void initZoomImages(int treasureR, int ghostR, int playerR, int gemR, int mineR, boolean singleTeam) {
		treasureZoomed = getBitmap(R.drawable.treasure, treasureR);
		
		deadlyGhostZoomed = getBitmap(R.drawable.ghost1_red, ghostR);
		deadlyGhost2Zoomed = getBitmap(R.drawable.ghost2_red, ghostR);
		ghostZoomed = getBitmap(R.drawable.ghost1_white, ghostR);
		ghost2Zoomed = getBitmap(R.drawable.ghost2_white, ghostR);
		
		player_1_1_zoomed = getBitmap(R.drawable.player_1_1, playerR);
		player_1_2_zoomed = getBitmap(R.drawable.player_1_2, playerR);
		if (!singleTeam) {
			player_2_1_zoomed = getBitmap(R.drawable.player_2_1, playerR);
			player_2_2_zoomed = getBitmap(R.drawable.player_2_2, playerR);
			player_3_1_zoomed = getBitmap(R.drawable.player_3_1, playerR);
			player_3_2_zoomed = getBitmap(R.drawable.player_3_2, playerR);
			player_4_1_zoomed = getBitmap(R.drawable.player_4_1, playerR);
			player_4_2_zoomed = getBitmap(R.drawable.player_4_2, playerR);
			player_5_1_zoomed = getBitmap(R.drawable.player_5_1, playerR);
			player_5_2_zoomed = getBitmap(R.drawable.player_5_2, playerR);
			player_6_1_zoomed = getBitmap(R.drawable.player_6_1, playerR);
			player_6_2_zoomed = getBitmap(R.drawable.player_6_2, playerR);
		}
		
		// Other players' markers are 80% of the own player's sprite size: playerR 45 gives 36
		// pixels.
		team_1_zoomed = getBitmap(R.drawable.opponent_1, (int) (playerR * 0.8));
		if (!singleTeam) {
			team_2_zoomed = getBitmap(R.drawable.opponent_2, (int) (playerR * 0.8));
			team_3_zoomed = getBitmap(R.drawable.opponent_3, (int) (playerR * 0.8));
			team_4_zoomed = getBitmap(R.drawable.opponent_4, (int) (playerR * 0.8));
			team_5_zoomed = getBitmap(R.drawable.opponent_5, (int) (playerR * 0.8));
			team_6_zoomed = getBitmap(R.drawable.opponent_6, (int) (playerR * 0.8));
		}

		diamondZoomed = getBitmap(R.drawable.diamond, gemR);
		emeraldZoomed = getBitmap(R.drawable.emerald, gemR);
		rubyZoomed = getBitmap(R.drawable.ruby, gemR);
		
		mineZoomed = getBitmap(R.drawable.mine, mineR);
		inactiveMineZoomed = getBitmap(R.drawable.mine_inactive, mineR);
	}

	/**
	 * Fills the unzoomed fields; singleTeam skips teams 2 to 6 for both own-player and opponent
	 * sprites.
	 */
	private void initImages(int treasureR, int ghostR, int playerR, int gemR, int mineR, boolean singleTeam) {
		treasure = getBitmap(R.drawable.treasure, treasureR);
		
		deadlyGhost = getBitmap(R.drawable.ghost1_red, ghostR);
		deadlyGhost2 = getBitmap(R.drawable.ghost2_red, ghostR);
		ghost = getBitmap(R.drawable.ghost1_white, ghostR);
		ghost2 = getBitmap(R.drawable.ghost2_white, ghostR);
		
		player_1_1 = getBitmap(R.drawable.player_1_1, playerR);
		player_1_2 = getBitmap(R.drawable.player_1_2, playerR);
		if (!singleTeam) {
			player_2_1 = getBitmap(R.drawable.player_2_1, playerR);
			player_2_2 = getBitmap(R.drawable.player_2_2, playerR);
			player_3_1 = getBitmap(R.drawable.player_3_1, playerR);
			player_3_2 = getBitmap(R.drawable.player_3_2, playerR);
			player_4_1 = getBitmap(R.drawable.player_4_1, playerR);
			player_4_2 = getBitmap(R.drawable.player_4_2, playerR);
			player_5_1 = getBitmap(R.drawable.player_5_1, playerR);
			player_5_2 = getBitmap(R.drawable.player_5_2, playerR);
			player_6_1 = getBitmap(R.drawable.player_6_1, playerR);
			player_6_2 = getBitmap(R.drawable.player_6_2, playerR);
		}
		
		team_1 = getBitmap(R.drawable.opponent_1, (int) (playerR * 0.8));
		if (!singleTeam) {
			team_2 = getBitmap(R.drawable.opponent_2, (int) (playerR * 0.8));
			team_3 = getBitmap(R.drawable.opponent_3, (int) (playerR * 0.8));
			team_4 = getBitmap(R.drawable.opponent_4, (int) (playerR * 0.8));
			team_5 = getBitmap(R.drawable.opponent_5, (int) (playerR * 0.8));
			team_6 = getBitmap(R.drawable.opponent_6, (int) (playerR * 0.8));
		}

		diamond = getBitmap(R.drawable.diamond, gemR);
		emerald = getBitmap(R.drawable.emerald, gemR);
		ruby = getBitmap(R.drawable.ruby, gemR);
		
		mine = getBitmap(R.drawable.mine, mineR);
		inactiveMine = getBitmap(R.drawable.mine_inactive, mineR);
	}
	
	/**
	 * Releases the pixel memory of every loaded bitmap; rendering after this call would draw
	 * recycled bitmaps. The team 2 to 6 fields are null-checked because the co-op game type never
	 * loads them.
	 */
	public void recycleGameObjectImages() {
		// Unzoomed
		treasure.recycle();
		
		deadlyGhost.recycle();
		deadlyGhost2.recycle();
		ghost.recycle();
		ghost2.recycle();
		
		player_1_1.recycle();
		player_1_2.recycle();
		
		if (player_2_1 != null) {
			player_2_1.recycle();
			player_2_2.recycle();
			player_3_1.recycle();
			player_3_2.recycle();
			player_4_1.recycle();
			player_4_2.recycle();
			player_5_1.recycle();
			player_5_2.recycle();
			player_6_1.recycle();
			player_6_2.recycle();
		}
		
		team_1.recycle();
		if (team_2 != null) {
			team_2.recycle();
			team_3.recycle();
			team_4.recycle();
			team_5.recycle();
			team_6.recycle();
		}

		diamond.recycle();
		emerald.recycle();
		ruby.recycle();
		
		mine.recycle();
		inactiveMine.recycle();

		// Zoomed
		treasureZoomed.recycle();
		
		deadlyGhostZoomed.recycle();
		deadlyGhost2Zoomed.recycle();
		ghostZoomed.recycle();
		ghost2Zoomed.recycle();
		
		player_1_1_zoomed.recycle();
		player_1_2_zoomed.recycle();
		if (player_2_1_zoomed != null) {
			player_2_1_zoomed.recycle();
			player_2_2_zoomed.recycle();
			player_3_1_zoomed.recycle();
			player_3_2_zoomed.recycle();
			player_4_1_zoomed.recycle();
			player_4_2_zoomed.recycle();
			player_5_1_zoomed.recycle();
			player_5_2_zoomed.recycle();
			player_6_1_zoomed.recycle();
			player_6_2_zoomed.recycle();
		}
		
		team_1_zoomed.recycle();
		if (team_2_zoomed != null) {
			team_2_zoomed.recycle();
			team_3_zoomed.recycle();
			team_4_zoomed.recycle();
			team_5_zoomed.recycle();
			team_6_zoomed.recycle();
		}

		diamondZoomed.recycle();
		emeraldZoomed.recycle();
		rubyZoomed.recycle();
		
		mineZoomed.recycle();
		inactiveMineZoomed.recycle();
	}

	/**
	 * Decodes the resource and scales it to an r by r square with filtering; r must be positive,
	 * since createScaledBitmap throws for a size of 0 or less.
	 */
	private Bitmap getBitmap(int id, int r) {
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, id, options), r, r, true);
	}

	
	int playerCount;

	/**
	 * zoom and the offsets place objects, while zoomed only picks which pre-scaled bitmap set is
	 * drawn, so the caller must keep the two in step with the zoom factors the constructor used.
	 */
	public void renderGameObjects(Canvas canvas, List<GameObject> gameObjects, double zoom, float xOffset, float yOffset, boolean zoomed, int ownPlayerId) {
		playerCount = 0;
		// The flip happens before any drawing, so all animated sprites in one call show the same
		// frame.
		if (animationStep % 5 == 0) {
			firstImage = !firstImage;
		}
		// Other threads that change this list must lock on the same list object for this lock to
		// protect the iteration.
		synchronized (gameObjects) {
			// Drawn before the sprites so they appear on top of the outline.
			if (gameArea != null) {
				renderGameArea(canvas, gameArea, zoom, xOffset, yOffset);
			}
			for (GameObject go : gameObjects) {
				
				// 100 = game area
				if (go.getType() == ObjectTypes.GAME_AREA) {
					// Only cached here; it is drawn at the start of the next call.
					gameArea = (GameArea) go;
					continue;
				}
				
				// Treasure objects are never drawn here, although getBitmap has a treasure case.
				if (go.getType() == ObjectTypes.TREASURE) {
					continue;
				}
				
				Bitmap bm = getBitmap(go, zoomed);
		
				// bm is null for unknown types or gem subtypes, for team ids outside 1 to 6, and
				// for teams 2 to 6 in the co-op game type; those objects are not drawn.
				if (bm != null) {
					// Centres the bitmap on the object; world y grows upward and screen y
					// downward, hence the negation. Example: x 10, zoom 2, xOffset 100, width 30
					// gives 10*2 + 100 - 15 = 105.
					float x = (float) (go.getLocation().getX() * zoom + xOffset - (bm.getWidth() / 2));
					float y = (float) (go.getLocation().getY() * zoom * -1 + yOffset - (bm.getHeight() / 2));
					
					canvas.drawBitmap(bm, x, y, null);
					
					// 101 = player
					if (go.getType() == ObjectTypes.PLAYER) {
						// getBitmap has already run for this object, so the own-player flag set
						// here changes its sprite only from the next call on.
						if (go.getId() == ownPlayerId) {
							Player p = (Player) go;
							p.setIsOwnPlayer(true);
							// The player's world radius is passed as the radius the mine dot is
							// placed around.
							renderMineData(canvas, p, zoom, xOffset, yOffset, p.getRadius());
							if (!p.isInsideGameArea()) {
								// Whole seconds left out of 60, counted from when the player left
								// the area: 12.5 seconds out gives 60 - 12 = 48.
								String timeLeft = "" + (60 - (System.currentTimeMillis() - p.getLeftGameArea()) / 1000);
								Rect r = new Rect();
								textPaint.getTextBounds(timeLeft, 0, timeLeft.length(), r);
								int height = r.height();
								// The countdown is raised above the "Return to" line by dpToPx of
								// the zoomed diameter plus the zoom; radius 5 at zoom 2 raises it
								// by dpToPx(22).
								y = (int) (((p.getLocation().getY() * -1d) + p.getRadius() * 2) * zoom + yOffset) - dpToPx((int)((p.getRadius() * 2 * zoom) + zoom));
								x = (int) (p.getLocation().getX() * zoom + xOffset) - (r.width() / 2);
								canvas.drawText(timeLeft, x, y, textPaint);
								String returnTo = "Return to";
								String theGameArea = "the game area";
								float length = textPaint.measureText(returnTo);
								x = ((int) (p.getLocation().getX() * zoom + xOffset)) - (length / 2f);
								// "Return to" sits one zoomed diameter below the player's centre
								// on screen, centred horizontally on the player.
								y = (int) (((p.getLocation().getY() * -1d) + p.getRadius() * 2) * zoom + yOffset);
								canvas.drawText(returnTo, x, y, textPaint);
								length = textPaint.measureText(theGameArea);
								x = ((int) (p.getLocation().getX() * zoom + xOffset)) - (length / 2f);
								// The second message line goes one text height below the first,
								// using the height measured from the countdown string.
								y = (int) (((p.getLocation().getY() * -1d) + p.getRadius() * 2) * zoom + yOffset) + height;
								canvas.drawText(theGameArea, x, y, textPaint);

							}
						} else {
							((Player) go).setIsOwnPlayer(false);
						}
					}
				}
			}
		}
		// Keeps the counter in 0 to 100 so the modulo-5 flip repeats.
		animationStep ++;
		if (animationStep > 100) {
			animationStep = 0;
		}
	}

	// Draws a dot next to the player pointing towards the nearest mine; alpha depends on the distance
	private void renderMineData(Canvas canvas, Player player, double zoom, float xOffset, float yOffset, double drawR) {
		// Index 0 is compared against 100 and 200 to pick the dot's alpha; index 1 is used as an
		// angle in degrees.
		int[] currentMineData = player.getCurrentMineDirectionData();
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(dpToPx(1));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// 0 hides the dot, values up to 100 draw it fully opaque, and 101 to 199 draw it at alpha
		// 150.
		int alpha = 255;
		if (currentMineData[0] == 0) {
			alpha = 0;
		} else if (currentMineData[0] <= 100) {
			alpha = 255;
		} else if (currentMineData[0] < 200) {
			alpha = 150;
		}
		paint.setAlpha(alpha);
		int dir = currentMineData[1];
		// With the angle mirrored, the dot lands at the player position plus sin(d) and cos(d)
		// times 1.3 radii, so 0 points up and 90 points right: radius 10 and 90 degrees put it 13
		// units to the right.
		dir = 360 - dir;
		// The world position is rounded to whole units before zooming, so the dot moves in steps
		// of zoom pixels.
		int mineX = (int) ((int)Math.round(player.getLocation().getX() - (Math.sin(Math.toRadians(dir)) * (1.3d * drawR))) * zoom + xOffset);
		int mineY = (int) ((int)Math.round(player.getLocation().getY() - ((-1d)*(Math.cos(Math.toRadians(dir))) * (1.3d * drawR))) * -1 * zoom + yOffset);
		canvas.drawCircle(mineX, mineY, dpToPx(3), paint);
	}

	/**
	 * Draws the area's points as a closed outline with the stroke paint; a list with no points
	 * draws nothing.
	 */
	private void renderGameArea(Canvas canvas, GameArea go, double zoom, float xOffset, float yOffset) {
		
		path = new Path();
		boolean first = true;
		for (Position p : go.getGameArea().getPoints()) {
			if (first) {
				// The first point both starts the path and gets a zero-length line to itself,
				// which leaves the shape unchanged.
				path.moveTo((float) ((p.getX() * zoom) + xOffset), (float) ((p.getY() * zoom * -1) + yOffset));
				first = false;
			}
			path.lineTo((float) ((p.getX() * zoom) + xOffset), (float) ((p.getY() * zoom * -1) + yOffset));
		}
		path.close();
		canvas.drawPath(path, gameAreaPaint);
	}

	/**
	 * Looks up the pre-loaded bitmap for an object's type, subtype, team, animation frame and zoom
	 * set; returns null when no case matches.
	 */
	private Bitmap getBitmap(GameObject go, boolean zoomed) {
		Bitmap bm = null;
		
		switch (go.getType()) {
		case ObjectTypes.GEM:
			switch (((Gem)go).getGemSubType()) {
				case Gem.DIAMOND:
					if (zoomed) {
						bm = diamondZoomed;
					} else {
						bm = diamond;
					}
					break;
				case Gem.EMERALD:
					if (zoomed) {
						bm = emeraldZoomed;
					} else {
						bm = emerald;
					}
					break;
				case Gem.RUBY:
					if (zoomed) {
						bm = rubyZoomed;
					} else {
						bm = ruby;
					}
					break;
			}
			break;
		case ObjectTypes.PLAYER:
			// Only the own player gets the two-frame animation; other players get one static
			// marker per team.
			if (((Player)go).isOwnPlayer()) {
				switch (((Player)go).getTeamId()) {
					case 1:
						
						if (firstImage) {
							if (zoomed) {
								bm = player_1_1_zoomed;
							} else {
								bm = player_1_1;
							}
						} else {
							if (zoomed) {
								bm = player_1_2_zoomed;
							} else {
								bm = player_1_2;
							}
						}
						break;
					case 2:
						if (firstImage) {
							if (zoomed) {
								bm = player_2_1_zoomed;
							} else {
								bm = player_2_1;
							}
						} else {
							if (zoomed) {
								bm = player_2_2_zoomed;
							} else {
								bm = player_2_2;
							}
						}
						break;
					case 3:
						if (firstImage) {
							if (zoomed) {
								bm = player_3_1_zoomed;
							} else {
								bm = player_3_1;
							}
						} else {
							if (zoomed) {
								bm = player_3_2_zoomed;
							} else {
								bm = player_3_2;
							}
						}
						break;
					case 4:
						if (firstImage) {
							if (zoomed) {
								bm = player_4_1_zoomed;
							} else {
								bm = player_4_1;
							}
						} else {
							if (zoomed) {
								bm = player_4_2_zoomed;
							} else {
								bm = player_4_2;
							}
						}
						break;
					case 5:
						if (firstImage) {
							if (zoomed) {
								bm = player_5_1_zoomed;
							} else {
								bm = player_5_1;
							}
						} else {
							if (zoomed) {
								bm = player_5_2_zoomed;
							} else {
								bm = player_5_2;
							}
						}
						break;
					case 6:
						if (firstImage) {
							if (zoomed) {
								bm = player_6_1_zoomed;
							} else {
								bm = player_6_1;
							}
						} else {
							if (zoomed) {
								bm = player_6_2_zoomed;
							} else {
								bm = player_6_2;
							}
						}
						break;
				}
				
			} else {
				switch (((Player)go).getTeamId()) {
					case 1:
						if (zoomed) {
							bm = team_1_zoomed;
						} else {
							bm = team_1;
						}
						break;
					case 2:
						if (zoomed) {
							bm = team_2_zoomed;
						} else {
							bm = team_2;
						}
						break;
					case 3:
						if (zoomed) {
							bm = team_3_zoomed;
						} else {
							bm = team_3;
						}
						break;
					case 4:
						if (zoomed) {
							bm = team_4_zoomed;
						} else {
							bm = team_4;
						}
						break;
					case 5:
						if (zoomed) {
							bm = team_5_zoomed;
						} else {
							bm = team_5;
						}
						break;
					case 6:
						if (zoomed) {
							bm = team_6_zoomed;
						} else {
							bm = team_6;
						}
						break;
				}
			}
			break;
		case ObjectTypes.MINE:
			// Active and inactive mines use different sprites.
			if (((Mine)go).isActivated()) {
				if (zoomed) {
					bm = mineZoomed;
				} else {
					bm = mine;
				}
			} else {
				if (zoomed) {
					bm = inactiveMineZoomed;
				} else {
					bm = inactiveMine;
				}
			}
			break;
		case ObjectTypes.GHOST:
			// Deadly ghosts use the red frame pair and other ghosts the white pair, both switching
			// on firstImage.
			if (((Ghost)go).isDeadly()) {
				if (firstImage) {
					if (zoomed) {
						bm = deadlyGhostZoomed;
					} else {
						bm = deadlyGhost;
					} 
				} else {
					if (zoomed) {
						bm = deadlyGhost2Zoomed;
					} else {
						bm = deadlyGhost2;
					}
				}
			} else {
				if (firstImage) {
					if (zoomed) {
						bm = ghostZoomed;
					} else {
						bm = ghost;
					}
				} else {
					if (zoomed) {
						bm = ghost2Zoomed;
					} else {
						bm = ghost2;
					}
				}
			}
			break;
		// Not reached from renderGameObjects, which skips treasure before calling this method.
		case ObjectTypes.TREASURE:
			if (zoomed) {
				bm = treasureZoomed;
			} else {
				bm = treasure;
			}
			break;
		}
		
		return bm;
	}

	/**
	 * Converts density-independent units to pixels, rounding to the nearest: 20 at scale 2.625
	 * gives 52.5 + 0.5, so 53.
	 */
	private int dpToPx(int dp) {
		return (int) ((dp * scale) + 0.5f); 
	} 
}
