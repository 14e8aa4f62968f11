/*
 * Runs ChallengeView's render loop and forwards challenge updates to it. While runViewThread is
 * true, each pass locks the surface canvas, draws through onDraw, posts the canvas and sleeps 33
 * ms. The flag is volatile, so setRunning(false) from another thread ends the loop after the
 * current pass.
 */
package fi.pridetra.taz.android.trezrhunt.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.eventhandling.ChallengeStateListener;

public class ChallengeViewThread extends Thread implements ChallengeStateListener {

  private static final int FRAME_RATE = 30;
  private ChallengeView challengeView;
  private SurfaceHolder mHolder;
  private volatile boolean runViewThread = false;

  public ChallengeViewThread(ChallengeView panel) {
    this.challengeView = panel;
    this.mHolder = this.challengeView.getHolder();
  }

  public void setRunning(boolean run) {
    this.runViewThread = run;
  }

  @Override
  public void run() {
    while (this.runViewThread) {
      Canvas canvas = mHolder.lockCanvas();
      if (canvas != null) {
        challengeView.onDraw(canvas);
        try {
          // Errors from posting the canvas are printed and do not end the loop.
          mHolder.unlockCanvasAndPost(canvas);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      try {
        // 1000 / 30 is 33 ms in integer division, so a frame takes 33 ms plus drawing time.
        Thread.sleep(1000 / FRAME_RATE);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onChallengeUpdated(Challenge challenge) {
    this.challengeView.setChallenge(challenge);
  }
}
