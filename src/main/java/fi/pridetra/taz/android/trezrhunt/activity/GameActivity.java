/*
 * Runs the game screen. onCreate takes the shared GameHandler from the application, registers this
 * activity with it, and wires GameView, ChallengeView and GameInfoView to the handler's game
 * controller. The public show and dismiss methods post their view work with runOnUiThread, so they
 * can be called from any thread. One-shot java.util.Timer tasks swap the treasure image and close
 * popups after a fixed delay. The background flag is set on the first onResume; from then on,
 * onPause and onResume pause and unpause a single-player game, until exit or game over clears the
 * flag.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.controllers.SinglePlayerController;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.view.ChallengeView;
import fi.pridetra.taz.android.trezrhunt.view.GameInfoView;
import fi.pridetra.taz.android.trezrhunt.view.GameView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The GameActivity is responsible for showing the actual game and all of its
 * components
 */
public class GameActivity extends Activity implements ViewSwitcher.ViewFactory {

    private GameView gameView;
    private GameHandler gameHandler;
    private ChallengeView challengeView;
    /**
     * True from the end of the first onResume until exit or showGameOver clears it. Only while it
     * is true do onPause and onResume pause and unpause a single-player game.
     */
    private boolean background;
    /**
     * Makes sure only the first onResume arms the background flag; later resumes leave it as exit
     * or showGameOver set it.
     */
    private boolean firstRun = true;
    private GameInfoView gameInfoView;
    /**
     * The treasure or challenge popup shown now. Each new popup dismisses the old one and takes
     * its place here, so only one is open at a time.
     */
    private Dialog gameEventDialog;
    private Dialog helpDialog;
    /**
     * Non-null while the network delay dialog is shown or being built. The show and dismiss
     * methods use it to avoid duplicate dialogs.
     */
    private Dialog networkDialog;
    /**
     * All three times are in milliseconds. The treasure image swaps at 1500 and the dialog closes
     * at 3500, so the opened chest or bandit stays on screen about 2000 ms.
     */
    private static final long TREASURE_DIALOG_DISPLAY_TIME = 3500;
    private static final long CHALLENGE_DIALOG_DISPLAY_TIME = 3000;
    private static final long TREASURE_DIALOG_SWAP_TIME = 1500;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrezrHuntApplication app = (TrezrHuntApplication) getApplication();
        // Stops the menu background music before the game screen appears; confirming exit starts
        // it again.
        app.gameHandler.getSoundLogic().stopLooping();
        setContentView(R.layout.game_view);
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        gameHandler = ((TrezrHuntApplication) getApplication()).gameHandler;
        // Registers this activity so the handler can reach its show and dismiss methods.
        gameHandler.setGameActivity(this);
        gameView = (GameView) findViewById(R.id.gameView);
        gameInfoView = (GameInfoView) findViewById(R.id.svInfo);
        // The game width from the settings is cast to int, so any fraction is dropped.
        gameView.initGameView(getApplicationContext(),
                (int) gameHandler.getSettings().gameWidth,
                gameHandler.getGameController());
        gameView.startDrawing(gameHandler.getSettings());
        challengeView = (ChallengeView) findViewById(R.id.svChallenge);
        challengeView.initChallengeView();
        gameInfoView.setGameController(gameHandler.getGameController());
        // Challenge state changes in the controller are passed straight to challengeView's
        // listener.
        gameHandler.getGameController().setChallengeListener(
                challengeView.getChallengeStateListener());
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        super.onStop();
        TrezrHuntApplication app = (TrezrHuntApplication) getApplication();
        // Location updates are stopped in onStop and started again in onResume.
        app.gameHandler.getLocationProvider().stopLocationUpdates();
    }

    /**
     * Toggles between normal and zoomed view
     * 
     * @param v
     */
    public void onZoomButtonClicked(View v) {
        // Workaround to get haptic feedback with a button
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The game view and the challenge view are both told, so the two stay in the same zoom
        // state.
        gameView.toggleZoom();
        challengeView.onZoomButtonPressed();
    }

    /**
     * Tries to set a mine in the player's current location
     * 
     * @param v
     */
    public void onSetMineButtonClicked(View v) {
        // Workaround to get haptic feedback with a button
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (gameHandler != null) {
            gameHandler.getGameController().setMine();
        }
        // challengeView is notified even when gameHandler is null and no mine is set.
        challengeView.onTrapButtonPressed();
    }

    /**
     * Shows the treasure dialog with the captured scores. If the treasure was
     * a trap, a bandit is shown instead of the opened treasure
     * 
     * @param stats
     * @param isBandit
     */
    public void showTreasureDialog(final List<StatValue> stats,
            final boolean isBandit) {
        final GameActivity activity = this;
        // All inflation and dialog work goes through runOnUiThread, so callers off the UI thread
        // are allowed.
        runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.treasure_dialog,
                        (ViewGroup) findViewById(R.id.layout_root));
                // Show scores
                for (StatValue sv : stats) {
                    // Keys are matched exactly, and the first three show the count cast to int.
                    // Any other key is taken as the total and shows its points instead. For
                    // example, points 250.9 shows "Total score: 250".
                    if (sv.getKey().equals("Diamond")) {
                        TextView text = (TextView) layout
                                .findViewById(R.id.tvDiamondScore);
                        text.setText("" + (int) sv.getCount());
                    } else if (sv.getKey().equals("Emerald")) {
                        TextView text = (TextView) layout
                                .findViewById(R.id.tvEmeraldScore);
                        text.setText("" + (int) sv.getCount());
                    } else if (sv.getKey().equals("Ruby")) {
                        TextView text = (TextView) layout
                                .findViewById(R.id.tvRubyScore);
                        text.setText("" + (int) sv.getCount());
                    } else {
                        TextView text = (TextView) layout
                                .findViewById(R.id.tvTotalScore);
                        text.setText("Total score: " + (int) sv.getPoints());
                    }
                }

                // The switcher builds its image views through this activity's makeView.
                final ImageSwitcher iSwitcher = (ImageSwitcher) layout
                        .findViewById(R.id.treasureSwitcher);
                iSwitcher.setFactory(activity);
                iSwitcher.setImageResource(R.drawable.treasure);
                // Treasure is opened with a sound and an image swap effect
                gameHandler.getSoundLogic().playSound(TrezrSoundEvents.CHALLENGE_SUCCEEDED);
                // The Timer fires on its own thread, so the image change is posted back to the UI
                // thread. Cancelling inside run ends the timer thread after its single task.
                final Timer swapTimer = new Timer();
                swapTimer.schedule(new TimerTask() {
                    public void run() {
                        swapTimer.cancel();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (isBandit) {
                                    gameHandler.getSoundLogic().playSound(TrezrSoundEvents.BANDIT_DIGGED);
                                    iSwitcher.setImageResource(R.drawable.treasure_bandit);
                                } else {
                                    gameHandler.getSoundLogic().playSound(TrezrSoundEvents.TREASURE_OPEN);
                                    iSwitcher.setImageResource(R.drawable.treasure_open);
                                }
                            }
                        });
                    }
                }, TREASURE_DIALOG_SWAP_TIME);
                // A popup that is still showing is closed before this one replaces it in the
                // field.
                if (gameEventDialog != null) {
                    gameEventDialog.dismiss();
                    gameEventDialog = null;
                }
                // Hide the treasure dialog after 'x' seconds
                gameEventDialog = new Dialog(activity, R.style.dialog);
                gameEventDialog.setContentView(layout);
                WindowManager.LayoutParams lp = gameEventDialog.getWindow()
                        .getAttributes();
                // The dialog does not darken the game behind it; FLAG_BLUR_BEHIND asks the window
                // to blur it instead.
                lp.dimAmount = 0f;
                gameEventDialog.getWindow().setAttributes(lp);
                gameEventDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                gameEventDialog.show();
                // The timer captures this exact dialog, so it closes the dialog it opened even if
                // gameEventDialog has been replaced by then.
                final Dialog shownDialog = gameEventDialog;
                final Timer dismissTimer = new Timer();
                dismissTimer.schedule(new TimerTask() {
                    public void run() {
                        dismissTimer.cancel();
                        shownDialog.dismiss();
                    }
                }, TREASURE_DIALOG_DISPLAY_TIME);
            }
        });
    }

    /**
     * Shows the challenge dialog
     * 
     * @param bonus
     * @param totalScore
     */
    public void showChallengeDialog(final String bonus, final String totalScore) {
        final GameActivity activity = this;
        runOnUiThread(new Runnable() {

            public void run() {

                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Same replace-and-auto-close pattern as the treasure dialog, with a 3000 ms
                // lifetime.
                final View layout = inflater.inflate(R.layout.challenge_dialog,
                        (ViewGroup) findViewById(R.id.layout_root));
                TextView text = (TextView) layout
                        .findViewById(R.id.tvChallengeScore);
                // Both values are shown as given. For example, totalScore "120" and bonus "2" give
                // "120 points" and "Challenge bonus (2x)".
                text.setText(totalScore + " points");
                TextView text1 = (TextView) layout.findViewById(R.id.tvBonus);
                text1.setText("Challenge bonus (" + bonus + "x)");
                if (gameEventDialog != null) {
                    gameEventDialog.dismiss();
                    gameEventDialog = null;
                }
                // Hides the challenge dialog after 'x' seconds
                gameHandler.getSoundLogic().playSound(TrezrSoundEvents.CHALLENGE_SUCCEEDED);
                gameEventDialog = new Dialog(activity, R.style.dialog);
                gameEventDialog.setContentView(layout);
                WindowManager.LayoutParams lp = gameEventDialog.getWindow()
                        .getAttributes();
                lp.dimAmount = 0f;
                gameEventDialog.getWindow().setAttributes(lp);
                gameEventDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                gameEventDialog.show();
                final Dialog shownDialog = gameEventDialog;
                final Timer dismissTimer = new Timer();
                dismissTimer.schedule(new TimerTask() {
                    public void run() {
                        dismissTimer.cancel();
                        shownDialog.dismiss();
                    }
                }, CHALLENGE_DIALOG_DISPLAY_TIME);
            }
        });
    }

    /** {@inheritDoc} */
    public View makeView() {
        // Builds each child view for the treasure ImageSwitcher. It fills the parent, keeps the
        // image's aspect ratio, and has a transparent background so the dialog style shows
        // through.
        ImageView iView = new ImageView(this);
        iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        iView.setBackgroundColor(Color.TRANSPARENT);
        return iView;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key is consumed here to show help; every other key falls through to the default
        // Activity handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Pressing the menu button will show a help dialog
            showHelpDialog();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Shows the help dialog
     */
    private void showHelpDialog() {
        // Called only from onKeyDown, which already runs on the UI thread, so no runOnUiThread is
        // needed.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.common_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        ProgressBar pbar = (ProgressBar) layout
                .findViewById(R.id.pbDialogWait);
        // The shared common_dialog layout has a progress spinner, which is hidden for plain text.
        pbar.setVisibility(ProgressBar.GONE);
        TextView text = (TextView) layout.findViewById(R.id.tvDialogMessage);
        text.setText(getString(R.string.game_help));
        // Each menu press replaces the field with a new dialog. An earlier one is still closed by
        // its own timer through its captured reference.
        helpDialog = new Dialog(this, R.style.dialog);
        helpDialog.setContentView(layout);
        WindowManager.LayoutParams lp = helpDialog.getWindow().getAttributes();
        lp.dimAmount = 0f;
        helpDialog.getWindow().setAttributes(lp);
        helpDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        helpDialog.show();
        final Dialog shownDialog = helpDialog;
        final Timer helpTimer = new Timer();
        // The help dialog closes itself after 3000 ms.
        helpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                helpTimer.cancel();
                shownDialog.dismiss();
            }
        }, 3000);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Exit dialog will be shown before back is really pressed
        exit();
    }

    /**
     * Asks if player wants to really exit the game
     */
    private void exit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Activity activity = this;
        // Not cancelable, so only Yes or No can close the prompt.
        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Stops the game and returns to the menu music
                    public void onClick(DialogInterface dialog, int id) {
                        // Stops the controller and clears background so the following onPause does
                        // not pause a finished game. It then finishes the screen and restarts the
                        // menu music loop.
                        gameHandler.stopController();
                        background = false;
                        activity.finish();
                        TrezrHuntApplication app = (TrezrHuntApplication) getApplication();
                        app.gameHandler.getSoundLogic().startLooping(
                                getApplicationContext(), R.raw.menu_bg);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Dialog will be cancelled
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the game over screen and disables all the buttons and touch
     * gestures
     */
    public void showGameOver(final boolean showViewMode) {
        // Clearing background stops later onPause and onResume calls from pausing or unpausing the
        // ended game.
        background = false;
        challengeView.setChallenge(null);
        challengeView.stop();
        gameView.setGameOver(true);
        gameView.showGameOver(showViewMode);
        gameInfoView.setViewMode(showViewMode);
        // Only outside view mode is the clock forced to "00:00" and the info view stopped. The 200
        // ms delay runs on a timer thread and is posted back to the UI thread.
        if (!showViewMode) {
            gameHandler.getGameController().setTimeLeft("00:00");
            final Activity activity = this;
            // Stop the info view after a short delay
            final Timer stopTimer = new Timer();
            stopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopTimer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((GameInfoView) activity
                                    .findViewById(R.id.svInfo)).stop();
                        }
                    });
                }
            }, 200);
        }
    }

    /**
     * Shows a network delay dialog
     */
    public void showNetworkDelayDialog() {
        // The outer check skips posting when a dialog already exists.
        if (networkDialog == null) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {

                public void run() {
                    // The check is repeated on the UI thread because two calls can both pass the
                    // outer check before either posted runnable runs.
                    if (networkDialog != null) {
                        return;
                    }
                    LayoutInflater inflater = (LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View layout = inflater.inflate(
                            R.layout.common_dialog,
                            (ViewGroup) findViewById(R.id.layout_root));
                    ProgressBar pbar = (ProgressBar) layout
                            .findViewById(R.id.pbDialogWait);
                    pbar.setVisibility(ProgressBar.GONE);
                    TextView text = (TextView) layout
                            .findViewById(R.id.tvDialogMessage);
                    text.setText(getString(R.string.network_delay));
                    networkDialog = new Dialog(activity, R.style.dialog);
                    networkDialog.setContentView(layout);
                    WindowManager.LayoutParams lp = networkDialog.getWindow()
                            .getAttributes();
                    lp.dimAmount = 0f;
                    networkDialog.getWindow().setAttributes(lp);
                    networkDialog.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    networkDialog.show();
                }
            });
        }
    }

    /**
     * Dismisses the network delay dialog
     */
    public void dismissNetworkDelayDialog() {
        // As with showing, the field is checked again on the UI thread. It is then set to null so
        // the next delay builds a fresh dialog.
        if (networkDialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (networkDialog != null) {
                        networkDialog.dismiss();
                    }
                    networkDialog = null;
                }
            });
        }
    }

    /**
     * Dismisses all shown dialogs
     */
    private void dismissAllDialogs() {
        // onDestroy runs on the UI thread, so runOnUiThread runs this block right away.
        runOnUiThread(new Runnable() {
            public void run() {
                if (networkDialog != null) {
                    networkDialog.dismiss();
                    networkDialog = null;
                }
                if (gameEventDialog != null) {
                    gameEventDialog.dismiss();
                    gameEventDialog = null;
                }
                if (helpDialog != null) {
                    helpDialog.dismiss();
                    helpDialog = null;
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        // Selected game type 0 is cast to SinglePlayerController; other game types are not paused
        // here.
        if (background) {
            // Game type 0 is the single player game
            if (gameHandler.getSelectedGameType() == 0) {
                ((SinglePlayerController) gameHandler.getGameController())
                        .pauseGame();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // Location updates restart on every resume, to pair with stopLocationUpdates in onStop.
        gameHandler.initLocationProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        if (background) {
            if (gameHandler.getSelectedGameType() == 0) {
                ((SinglePlayerController) gameHandler.getGameController())
                        .unpauseGame();
            }
        }
        // On the first resume background is still false, so nothing is unpaused; it is armed only
        // now. For example: first onResume arms the flag, onPause pauses, and the next onResume
        // unpauses.
        if (firstRun) {
            background = true;
            firstRun = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Dialogs are closed and images recycled before the view fields are cleared, since the
        // recycle calls need those references.
        dismissAllDialogs();
        gameView.recycleImages();
        challengeView.recycleImages();
        gameView = null;
        challengeView = null;
        gameInfoView = null;
        networkDialog = null;
        super.onDestroy();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

}
