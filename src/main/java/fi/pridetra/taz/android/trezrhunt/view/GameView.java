/*
 * Draws the main game field on a SurfaceView: the background and logo, an intro animation, then
 * game and info objects supplied by a GameController, and finally the game-over and view-mode
 * texts. The required order is initGameView, which sets the base zoom and registers the surface
 * callback, then startDrawing, which builds the renderers and an unstarted GameViewThread.
 * surfaceCreated then starts a fresh thread, which calls onDraw about 30 times a second.
 * toggleZoom switches between a whole-field view and a doubled zoom centred on the player. The
 * object lists are filled by the controller inside a lock on gameObjects.
 */
package fi.pridetra.taz.android.trezrhunt.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;
import fi.pridetra.taz.android.trezrhunt.objects.InfoObject;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.renderers.GameObjectRenderer;
import fi.pridetra.taz.android.trezrhunt.renderers.InfoObjectRenderer;
import fi.pridetra.taz.android.trezrhunt.renderers.IntroRenderer;

import java.util.ArrayList;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

  private static final long GAME_OVER_LENGTH = 2000;
  private static final long VIEW_MODE_TEXT_LENGTH = 4000;
  private static final String GAME_OVER_TEXT = "GAME OVER";
  private static final String VIEW_MODE_TEXT = "VIEW MODE";
  private static final float GAME_INFO_TEXT_SIZE = 32; // Unscaled text size
  private Bitmap background;
  private Bitmap gameLogo;
  private GameViewThread drawThread;
  private final ArrayList<GameObject> gameObjects = new ArrayList<GameObject>();
  private final ArrayList<InfoObject> infoObjects = new ArrayList<InfoObject>();
  private float xOffset;
  private float yOffset;
  private double zoom = 1;
  private boolean zoomed = false;
  private int gameDiameter;
  private int displayWidth;
  private int displayHeight;
  private float displayCenterX;
  private boolean gameOver = false;
  /**
   * Time of the first game-over frame. Both text phases are measured from it.
   */
  private long gameOverRenderStart = -1;
  private boolean renderGameOver = false;
  private boolean renderViewMode = false;
  private boolean gameLogoScaled = false;
  private int bgHeight;
  private final Resources res = getResources();
  private GameController gameController;
  private IntroRenderer introRenderer;
  private GameObjectRenderer objectRenderer;
  private InfoObjectRenderer infoRenderer;
  private Paint paint;
  private static final int SIDE_MARGIN = 5;
  private static final float TOP_MARGIN = 15;
  private final float scale;

  public GameView(Context c, AttributeSet s) {
    super(c, s);
    this.setZOrderOnTop(true);
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    this.paint.setColor(Color.WHITE);
    // Unscaled size. renderGameOver later switches this paint to black, bold, dpToPx(40) for good.
    this.paint.setTextSize(GAME_INFO_TEXT_SIZE);
    this.scale = res.getDisplayMetrics().density;
  }

  public void setGameOver(boolean gameOver) {
    this.gameOver = gameOver;
  }

  public void showGameOver(boolean showViewModeText) {
    this.renderGameOver = true;
    this.renderViewMode = showViewModeText;
  }

  private int dpToPx(int dp) {
    return (int) ((dp * this.scale) + 0.5f);
  }

  public void initGameView(Context context, int gameDiameter, GameController gameController) {
    this.gameController = gameController;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    this.gameDiameter = gameDiameter;
    this.displayWidth = display.getWidth();
    this.displayCenterX = this.displayWidth / 2;
    this.displayHeight = display.getHeight();
    // Fits the game diameter into the display width minus 5 px. For example, a 480 px display and
    // a diameter of 1000 give zoom 0.475, xOffset 2 + 500 * 0.475 = 239.5 and yOffset 237.5.
    // gameDiameter / 2 is integer division.
    this.zoom = (double) (displayWidth - SIDE_MARGIN) / gameDiameter;
    this.xOffset = (float) (2.0 + ((gameDiameter / 2) * this.zoom));
    this.yOffset = (float) ((gameDiameter / 2) * this.zoom);
    getHolder().addCallback(this);
  }

  public void playIntro(float playerW) {
    // The intro is drawn instead of game objects until calculateIntro reports that it has
    // finished.
    introRenderer = new IntroRenderer(res, this.displayCenterX, playerW, xOffset, yOffset, scale);
    introRenderer.startIntro();
  }

  public void setBgHeight(int h) {
    if (h != this.bgHeight)
      this.bgHeight = h;
  }

  /**
   * Must follow initGameView, because it uses zoom and the display size. The thread it creates is
   * not started. surfaceCreated starts a new one only if this thread exists and is not running.
   */
  public void startDrawing(TrezrhuntSettings settings) {
    this.objectRenderer = new GameObjectRenderer(res, settings, zoom, scale);
    this.infoRenderer = new InfoObjectRenderer(scale);

    int height = this.bgHeight;
    // bgHeight comes from the draw thread's canvas. Before any frame has been drawn, 76% of the
    // display height is used.
    if (height == 0) {
      height = (int) (this.displayHeight * 0.76);
    }

    // OutOfMemoryError is caught, which leaves background or gameLogo possibly null.
    // renderBackground skips null bitmaps and retries the logo on each frame until scaling
    // succeeds.
    try {
      background = Bitmap.createScaledBitmap(
          BitmapFactory.decodeResource(res, R.drawable.mid_background), displayWidth, height, true);
      System.gc();
      System.gc();
      System.gc();
      gameLogo = BitmapFactory.decodeResource(res, R.drawable.game_logo);
      System.gc();
      System.gc();
      System.gc();
      gameLogo = Bitmap.createScaledBitmap(gameLogo, displayWidth,
          displayWidth * gameLogo.getHeight() / gameLogo.getWidth(), true);
      gameLogoScaled = true;
    } catch (OutOfMemoryError ex) {
      ex.printStackTrace();
    }

    if (drawThread != null && drawThread.isAlive())
      drawThread.stop();
    // The intro is given a player width of 2.5 times the scaled player radius.
    this.playIntro((float) (settings.playerRadius * this.zoom * 2.5));
    drawThread = new GameViewThread(this);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.renderBackground(canvas);
    if (!renderGameOver && !renderViewMode) {
      // The lock is held while the controller refills both lists and while they are rendered.
      synchronized (gameObjects) {
        if (this.gameController != null) {
          this.gameController.updateGameObjects(gameObjects);
          this.gameController.updateInfoObjects(infoObjects);
          if (introRenderer != null) {
            if (introRenderer.calculateIntro(canvas)) {
              introRenderer.recycleImages();
              introRenderer = null;
            }
          } else {
            Player p = this.gameController.getOwnPlayer();
            // Render in big mode
            if (zoomed || (p != null && !p.isInsideGameArea())) {
              // When zoomed, or when the player is outside the game area, the player's location is
              // placed at the view centre. y is added because world y grows upward while screen y
              // grows downward. Without a player, the centre is used as it stands.
              this.xOffset = this.getWidth() / 2;
              this.yOffset = this.getHeight() / 2;
              if (p != null) {
                this.xOffset -= p.getLocation().getX() * this.zoom;
                this.yOffset += p.getLocation().getY() * this.zoom;
              }
            } else { // Render in smallmode
              this.xOffset = this.getWidth() / 2;
              this.yOffset = this.getHeight() / 2;
            }
            this.objectRenderer.renderGameObjects(canvas, gameObjects, zoom, xOffset, yOffset,
                zoomed, (p != null ? p.getId() : -1));
            this.infoRenderer.renderInfoObjects(canvas, infoObjects, zoom, xOffset, yOffset);
          }
        }
      }
    } else {
      if (renderGameOver)
        renderGameOver(canvas);
      else if (renderViewMode)
        renderViewMode(canvas);
    }
  }

  private void renderBackground(Canvas canvas) {
    canvas.drawColor(Color.BLACK);
    if (background != null)
      canvas.drawBitmap(background, 0, 0, null);

    if (!gameLogoScaled) {
      try {
        gameLogo = BitmapFactory.decodeResource(res, R.drawable.game_logo);
        gameLogo = Bitmap.createScaledBitmap(gameLogo, displayWidth,
            displayWidth * gameLogo.getHeight() / gameLogo.getWidth(), true);
        gameLogoScaled = true;
      } catch (OutOfMemoryError ex) {
        ex.printStackTrace();
      }
    }
    if (gameLogo != null)
      canvas.drawBitmap(gameLogo, 0, 0, null);
  }

  /**
   * The game-over text is drawn at least until GAME_OVER_LENGTH has passed. After that, if
   * view-mode text was requested, renderGameOver is cleared and renderViewMode takes over.
   * Otherwise the text stays on screen. For example, starting at t, the view-mode text shows from
   * t+2000 until t+4000, and then normal drawing resumes.
   */
  private void renderGameOver(Canvas canvas) {
    if (gameOverRenderStart == -1)
      gameOverRenderStart = System.currentTimeMillis();
    paint.setColor(Color.BLACK);
    paint.setTextSize(dpToPx(40));
    paint.setFakeBoldText(true);

    if (System.currentTimeMillis() - gameOverRenderStart >= GAME_OVER_LENGTH && renderViewMode) {
      if (renderViewMode)
        renderGameOver = false;
    } else {
      int txtHalfW = (int) paint.measureText(GAME_OVER_TEXT) / 2;
      // The text is centred horizontally on the display and drawn at the current yOffset.
      canvas.drawText(GAME_OVER_TEXT, this.displayCenterX - txtHalfW, this.yOffset, paint);
    }
  }

  private void renderViewMode(Canvas canvas) {
    if (System.currentTimeMillis() - gameOverRenderStart < VIEW_MODE_TEXT_LENGTH) {
      int txtHalfW = (int) paint.measureText(VIEW_MODE_TEXT) / 2;
      canvas.drawText(VIEW_MODE_TEXT, this.displayCenterX - txtHalfW, this.yOffset, paint);
    } else {
      renderViewMode = false;
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Draws one frame directly on the UI thread whenever the surface size or format changes.
    Canvas canvas = holder.lockCanvas();
    onDraw(canvas);
    holder.unlockCanvasAndPost(canvas);
  }

  public void surfaceCreated(SurfaceHolder holder) {
    if (drawThread != null && !drawThread.isAlive()) {
      drawThread = new GameViewThread(this);
      drawThread.setRunning(true);
      drawThread.start();
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    if (drawThread.isAlive())
      drawThread.setRunning(false);
  }

  /**
   * Zooming in doubles the fit-to-width zoom. Zooming out restores it and resets the offsets with
   * an extra top margin. After the intro, onDraw recomputes the offsets on every frame.
   */
  public void toggleZoom() {
    this.zoomed = !zoomed;
    if (!zoomed) {
      this.zoom = (double) (displayWidth - SIDE_MARGIN) / gameDiameter;
      this.xOffset = (float) (2.0 + ((gameDiameter / 2) * this.zoom));
      this.yOffset = (float) ((gameDiameter / 2) * this.zoom) + TOP_MARGIN;
    } else {
      this.zoom = ((double) (displayWidth - SIDE_MARGIN) / gameDiameter) * 2.0;
    }
  }

  public void setGameController(GameController gameController) {
    this.gameController = gameController;
  }

  public void recycleImages() {
    this.objectRenderer.recycleGameObjectImages();
  }
}
