/*
 * Draws the challenge strip on a SurfaceView: a background, trap and zoom buttons, the gems still
 * to be found in the current challenge, and a countdown once less than a minute is left. A
 * ChallengeViewThread redraws it about 30 times a second by calling onDraw on a locked canvas. The
 * same thread is the ChallengeStateListener, so challenge updates reach setChallenge from
 * whichever thread reports them. The Challenge object is shared between that caller and the draw
 * thread, and both lock on it. initChallengeView must run first, because the listener getter and
 * surfaceCreated both depend on the thread it creates.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.eventhandling.ChallengeStateListener;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;

public class ChallengeView extends SurfaceView implements SurfaceHolder.Callback {

  private static final int LEFT_MARGIN = 150;
  private static final int TOP_MARGIN = 0;
  private static final int GEM_SPACING = 20;
  /**
   * Milliseconds a pressed button image stays on screen after its press method is called.
   */
  private static final long PRESS_IMG_LEN = 500;
  private final float scale;
  private int spacing;
  private int leftMargin;
  private int topMargin;
  private float textXPos;
  private float textYPos;
  private Bitmap diamond;
  private Bitmap emerald;
  private Bitmap ruby;
  private Bitmap challengeBg;
  private Bitmap trapButton;
  private Bitmap trapButtonPressed;
  private Bitmap zoomButton;
  private Bitmap zoomButtonPressed;
  private ChallengeViewThread drawThread;
  private SurfaceHolder holder;
  private Paint paint;
  private Challenge challenge = null;
  /**
   * -1 means the button has never been pressed, so the normal image is drawn.
   */
  private long lastTrapButtonPress = -1;
  private long lastZoomButtonPress = -1;

  public ChallengeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Display density, used by dpToPx to turn dp values into pixels.
    this.scale = getContext().getResources().getDisplayMetrics().density;
    this.spacing = dpToPx(GEM_SPACING);
    this.leftMargin = dpToPx(LEFT_MARGIN);
    this.topMargin = TOP_MARGIN;
    this.textYPos = dpToPx(30);

    paint = new Paint();
    paint.setTextSize(dpToPx(20));
    paint.setFakeBoldText(true);
    paint.setColor(Color.BLACK);
    paint.setAntiAlias(true);
  }

  /**
   * Until this runs, drawThread is null, so getChallengeStateListener returns null and
   * surfaceCreated starts nothing. The thread made here is never started. surfaceCreated replaces
   * it with a fresh thread and starts that one.
   */
  public void initChallengeView() {
    getHolder().addCallback(this);
    drawThread = new ChallengeViewThread(this);
  }

  public ChallengeStateListener getChallengeStateListener() {
    return drawThread;
  }

  public void onZoomButtonPressed() {
    this.lastZoomButtonPress = System.currentTimeMillis();
  }

  public void onTrapButtonPressed() {
    this.lastTrapButtonPress = System.currentTimeMillis();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (challengeBg == null) {
      initImages();
    }

    // Draw the background and trap button images
    canvas.drawBitmap(challengeBg, 0, 0, paint);
    // For example, a press at 10000 ms keeps trapButtonPressed on screen while the clock reads
    // 10000 to 10499. From 10500 the normal image is drawn again.
    if (this.lastTrapButtonPress > -1
        && System.currentTimeMillis() - this.lastTrapButtonPress < PRESS_IMG_LEN) {
      canvas.drawBitmap(trapButtonPressed, 5, 2, null);
    } else {
      canvas.drawBitmap(trapButton, 5, 2, null);
    }

    if (this.lastZoomButtonPress > -1
        && System.currentTimeMillis() - this.lastZoomButtonPress < PRESS_IMG_LEN) {
      canvas.drawBitmap(zoomButtonPressed, dpToPx(65), 2, null);
    } else {
      canvas.drawBitmap(zoomButton, dpToPx(65), 2, null);
    }

    // Draw the gems and other challenge data
    if (this.challenge != null) {
      synchronized (challenge) {
        // Any error thrown while drawing gems or time is printed, and the frame is still posted
        // with the background and buttons already drawn.
        try {
          if (this.challenge.getChallengeState() == Challenge.CHALLENGE_IN_PROGRESS) {
            int j = 0;
            // Only gems from getGemIndex to the end are drawn, last one first. With 5 gems and
            // index 2, the start x is leftMargin + 3*spacing, and i = 4, 3, 2 land at that x minus
            // 0, 1 and 2 spacings. The gem at the current index therefore ends up leftmost, at
            // leftMargin + spacing. The gems are 45dp wide and step 20dp, so they overlap.
            for (int i = this.challenge.getGemTypes().length - 1; i >= this.challenge.getGemIndex(); i--) {
              float x = this.leftMargin
                  + (this.challenge.getGemTypes().length - this.challenge.getGemIndex()) * spacing;
              x -= (spacing * j);
              switch (this.challenge.getGemTypes()[i]) {
              case Gem.DIAMOND:
                canvas.drawBitmap(diamond, x, this.topMargin, paint);
                break;
              case Gem.RUBY:
                canvas.drawBitmap(ruby, x, this.topMargin, paint);
                break;
              case Gem.EMERALD:
                canvas.drawBitmap(emerald, x, this.topMargin, paint);
                break;
              }
              j++;
            }

            long timeLeft = this.challenge.getChallengeTimeLeftInSeconds();
            // The countdown appears only from 59 down to 0 seconds.
            if (timeLeft < 60 && timeLeft >= 0) {
              String timeStr = String.valueOf(timeLeft);
              // The x position is taken from the width of "60", so the text always starts where a
              // two-digit number fits 5 px from the right edge. Single digits start at that same
              // x.
              textXPos = getWidth() - paint.measureText("60") - 5;
              canvas.drawText(timeStr, textXPos, textYPos, paint);
            }
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Called lazily from onDraw and again from surfaceCreated. The background is scaled to the
   * view's current size, and the gems and buttons to 45dp squares.
   */
  private void initImages() {
    int gemSize = dpToPx(45);
    Resources res = getResources();
    diamond = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.diamond),
        gemSize, gemSize, true);
    challengeBg = Bitmap.createScaledBitmap(
        BitmapFactory.decodeResource(res, R.drawable.challenge_bg), getWidth(), getHeight(), true);
    emerald = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.emerald),
        gemSize, gemSize, true);
    ruby = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.ruby), gemSize,
        gemSize, true);
    trapButton = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.trap_button),
        gemSize, gemSize, true);
    trapButtonPressed = Bitmap.createScaledBitmap(
        BitmapFactory.decodeResource(res, R.drawable.trap_button_pressed), gemSize, gemSize, true);
    zoomButton = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.zoom_button),
        gemSize, gemSize, true);
    zoomButtonPressed = Bitmap.createScaledBitmap(
        BitmapFactory.decodeResource(res, R.drawable.zoom_button_pressed), gemSize, gemSize, true);
  }

  public void recycleImages() {
    diamond.recycle();
    challengeBg.recycle();
    emerald.recycle();
    ruby.recycle();
  }

  /**
   * Rounds to the nearest pixel. At density 1.5, 45dp gives 67.5 + 0.5 = 68 px.
   */
  private int dpToPx(int dp) {
    return (int) ((dp * this.scale) + 0.5f);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Do nothing for now
  }

  /**
   * A new thread is started only when initChallengeView has already created one that is not
   * running. This lets a recreated surface restart drawing after the previous thread ended.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    initImages();
    if (drawThread != null && !drawThread.isAlive()) {
      drawThread = new ChallengeViewThread(this);
      drawThread.setRunning(true);
      drawThread.start();
    }
  }

  /**
   * The loop stops after its current frame and sleep, and the thread then ends.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (drawThread.isAlive()) {
      drawThread.setRunning(false);
    }
  }

  /**
   * When no challenge is set yet, synchronizing on the null field throws NullPointerException, and
   * the catch block assigns the first challenge without a lock.
   */
  public void setChallenge(Challenge challenge) {
    try {
      synchronized (this.challenge) {
        this.challenge = challenge;
      }
    } catch (NullPointerException ex) {
      this.challenge = challenge;
    }
  }

  public void stop() {
    drawThread.setRunning(false);
  }
}
