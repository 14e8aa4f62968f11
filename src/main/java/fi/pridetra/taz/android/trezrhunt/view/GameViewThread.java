/*
 * Runs GameView's render loop. While runViewThread is true, each pass locks the canvas and passes
 * its height to setBgHeight, so startDrawing can size the background, then draws, posts and sleeps
 * 33 ms. The volatile flag lets setRunning(false) from another thread end the loop.
 */
package fi.pridetra.taz.android.trezrhunt.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameViewThread extends Thread {

  private static final int FRAME_RATE = 30;
  private GameView gameView;
  private SurfaceHolder mHolder;
  private volatile boolean runViewThread = false;

  public GameViewThread(GameView panel) {
    this.gameView = panel;
    this.mHolder = this.gameView.getHolder();
  }

  public void setRunning(boolean run) {
    this.runViewThread = run;
  }

  @Override
  public void run() {
    while (this.runViewThread) {
      Canvas canvas = mHolder.lockCanvas();
      if (canvas != null) {
        gameView.setBgHeight(canvas.getHeight());
        gameView.onDraw(canvas);
        mHolder.unlockCanvasAndPost(canvas);
      }
      try {
        Thread.sleep(1000 / FRAME_RATE);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }
}
