/*
 * Draws the top information bar: a background image, the score or a game-over view mode notice,
 * the time left, and the distance to the nearest treasure. The constructor starts its own thread
 * right away. That thread renders about every 33 ms until stop is called, locking the holder's
 * canvas and calling onDraw directly. Only the background appears until setGameController supplies
 * a controller. viewMode and gameController are set from outside and read by the render thread.
 */
package fi.pridetra.taz.android.trezrhunt.view;

import android.content.Context;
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

import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;

public class GameInfoView extends SurfaceView {

  private static final int SIDE_MARGIN = 10;
  private static final int INFO_TEXT_Y = 25;
  private static final int TREASURE_INFO_Y = 45;
  private static final int UNSCALED_INFO_TEXT_SIZE = 20;
  private Bitmap topBackground;
  private SurfaceHolder holder;
  private GameController gameController;
  private final float scale;
  /**
   * Volatile so that stop, called on another thread, ends the render loop after its current pass.
   */
  private volatile boolean renderInfo = true;
  private float displayWidth;
  private String timeLeft;
  private boolean viewMode = false;
  private static final String VIEW_MODE_STRING = "Game over, view mode";
  private Paint paint;

  public GameInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.scale = getContext().getResources().getDisplayMetrics().density;
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.WHITE);
    paint.setTextSize(dpToPx(UNSCALED_INFO_TEXT_SIZE));

    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    // This is the full display width, not the view's width, and it is used to right-align the time
    // text.
    this.displayWidth = display.getWidth();

    new Thread(new Runnable() {

      @Override
      public void run() {
        // Rendering starts before the view has a surface. lockCanvas then gives null, and render
        // skips the frame.
        while (renderInfo) {
          render();
          try {
            Thread.sleep(1000 / 30);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }

  public void stop() {
    this.renderInfo = false;
  }

  private void render() {
    if (this.holder == null)
      this.holder = getHolder();
    Canvas canvas = this.holder.lockCanvas();
    if (canvas != null) {
      onDraw(canvas);
      this.holder.unlockCanvasAndPost(canvas);
    }
  }

  private int dpToPx(int dp) {
    return (int) ((dp * this.scale) + 0.5f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (topBackground == null) {
      // Scaled once to the view size at the first draw and reused afterwards.
      topBackground = Bitmap.createScaledBitmap(
          BitmapFactory.decodeResource(getResources(), R.drawable.top_background), getWidth(),
          getHeight(), true);
    }

    canvas.drawBitmap(topBackground, 0, 0, paint);
    renderGameInfo(canvas);
  }

  public void setViewMode(boolean viewMode) {
    this.viewMode = viewMode;
  }

  private void renderGameInfo(Canvas canvas) {
    if (this.gameController != null) {
      String text;
      // In view mode the fixed notice replaces the score. The time and treasure lines are still
      // drawn.
      if (!this.viewMode)
        text = this.gameController.getCurrentScore();
      else
        text = VIEW_MODE_STRING;
      canvas.drawText(text, dpToPx(SIDE_MARGIN), dpToPx(INFO_TEXT_Y), paint);
      this.timeLeft = "" + this.gameController.getTimeLeft();
      float w = paint.measureText(this.timeLeft);
      // Right-aligned 10 px (not dp) from the display edge. For example, with a 480 px display and
      // text 40 px wide, the text starts at x = 430.
      float x = this.displayWidth - w - 10;
      int y = dpToPx(INFO_TEXT_Y);
      canvas.drawText(this.timeLeft, x, y, paint);
      canvas.drawText(this.gameController.getNearestTreasureDistance(), dpToPx(SIDE_MARGIN),
          dpToPx(TREASURE_INFO_Y), paint);
    }
  }

  public void renderTreasureInfo(Canvas canvas, String infoString) {
  }

  public void setGameController(GameController gameController) {
    this.gameController = gameController;
  }
}
