/*
 * Shows the lobby for a multiplayer game the user is creating. It opens a "creating game" dialog,
 * then registers with the MultiPlayerController to receive callbacks when players join or quit,
 * when the server is full, and when the game is cancelled. Each callback posts its UI changes with
 * runOnUiThread. The Start button is enabled only when at least two players are listed and at
 * least 3000 ms have passed since the last join. Back sends a cancel and shows a "cancelling"
 * dialog, which gameCancelled later reuses before finishing and restarting the menu music.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.InteractiveArrayAdapter;
import fi.pridetra.taz.android.trezrhunt.ListModel;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.controllers.MultiPlayerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GameLobbyActivity extends MenuListActivity {

    private GameHandler gameHandler;
    /**
     * Backs the player list adapter; it is only changed inside runnables on the UI thread.
     */
    private List<ListModel> playerListModelItems = new ArrayList<ListModel>();
    private Resources res;
    private TextView tvPlayerCount;
    /**
     * Lets the anonymous runnables and timer tasks reach the activity.
     */
    private GameLobbyActivity thisActivity = this;
    /**
     * The "creating game" dialog; serverFull reuses it to show its message.
     */
    private Dialog dialog;
    private Dialog cancelDialog;
    private String playerString;
    /**
     * Time of the most recent join in milliseconds. playerJoined writes it on the caller's thread,
     * and the enable timer reads it.
     */
    private long lastPlayerJoin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        TrezrHuntApplication app = (TrezrHuntApplication) getApplication();
        gameHandler = app.gameHandler;
        setContentView(R.layout.game_lobby);
        playerString = res.getString(R.string.player_count_info);
        // Show the creating game dialog
        showCreatingDialog();
        tvPlayerCount = (TextView) findViewById(R.id.tvPlayerCount);
        ((MultiPlayerController) gameHandler.getGameController()).setGameLobbyActivity(this);
        TextView tvGameName = (TextView) findViewById(R.id.tvGameLobbyGameName);
        tvGameName.setText(res.getString(R.string.game_name) + ": " + gameHandler.getGameCode());
        // Initialize button disabled
        Button b = (Button) findViewById(R.id.startGameButton);
        // Starts disabled; it is enabled only by scheduleStartEnable.
        b.setEnabled(false);
    }

    /**
     * Show a creating game dialog
     */
    private void showCreatingDialog() {
        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.common_dialog, (ViewGroup) findViewById(R.id.layout_root));
        TextView tvDialogMessage = (TextView) layout.findViewById(R.id.tvDialogMessage);
        tvDialogMessage.setText(res.getString(R.string.creating_game));
        dialog = new Dialog(this, R.style.dialog);
        dialog.setContentView(layout);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.show();
    }

    /**
     * Starts the game for players
     * @param v
     */
    public void onStartGameButtonClicked(View v) {
        // Workaround to get haptic feedback with a button
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        ((MultiPlayerController) gameHandler.getGameController()).sendStartGame();
    }

    /**
     * A callback for the MultiPlayerController class that gets fired when a player quits the game
     */
    public void playerQuit(final String name) {
        runOnUiThread(new Runnable() {
            public void run() {
                ListModel toRemove = null;
                for (ListModel lm : playerListModelItems) {
                    // Names are matched ignoring case, and only the first match is removed. If no
                    // name matches, remove(null) leaves the list as it was.
                    if (lm.getName().equalsIgnoreCase(name)) {
                        toRemove = lm;
                        break;
                    }
                }
                playerListModelItems.remove(toRemove);
                // A new adapter is set after each change to refresh the list.
                thisActivity.setListAdapter(new InteractiveArrayAdapter(thisActivity, playerListModelItems, R.layout.gamelobby_players_adapter));
                tvPlayerCount.setText(playerString + ": " + playerListModelItems.size());
                // The button is disabled straight away. Any pending enable check also rechecks the
                // size.
                if (playerListModelItems.size() < 2) {
                    thisActivity.findViewById(R.id.startGameButton).setEnabled(false);
                }
            }
        });
    }

    /**
     * A callback for the MultiPlayerController class that gets fired when a player joins
     */
    public void playerJoined(String name) {
        // The timestamp is taken at once on the caller's thread, before the UI work is posted, so
        // the enable timer sees the newest join.
        lastPlayerJoin = System.currentTimeMillis();
        final ListModel lm = new ListModel();
        lm.setName(name);
        lm.setId(-1);
        runOnUiThread(new Runnable() {
            public void run() {
                playerListModelItems.add(lm);
                thisActivity.setListAdapter(new InteractiveArrayAdapter(thisActivity, playerListModelItems, R.layout.gamelobby_players_adapter));
                tvPlayerCount.setText(playerString + ": " + playerListModelItems.size());
                final Button b = (Button) thisActivity.findViewById(R.id.startGameButton);
                // Each join disables Start again. With two or more players an enable check is
                // scheduled, and a single player gets none.
                b.setEnabled(false);
                // Start button will be enabled 3 seconds after the last player joined
                if (playerListModelItems.size() > 1) {
                    scheduleStartEnable(b);
                }
            }
        });
    }
    
    /**
     * Back is the same as cancelling game
     */
    @Override
    public void onBackPressed() {
        // The cancel is sent first; gameCancelled is expected to update and close the dialog shown
        // here.
        gameHandler.getGameController().sendCancelGame();
        showCancellingDialog();
    }
    
    /**
     * Show a cancelling game dialog
     */
    private void showCancellingDialog() {
        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.common_dialog, (ViewGroup) findViewById(R.id.layout_root));
        TextView tvDialogMessage = (TextView) layout.findViewById(R.id.tvDialogMessage);
        tvDialogMessage.setText(res.getString(R.string.cancelling_game));
        cancelDialog = new Dialog(this, R.style.dialog);
        cancelDialog.setContentView(layout);
        WindowManager.LayoutParams lp = cancelDialog.getWindow().getAttributes();
        lp.dimAmount = 0f;
        cancelDialog.getWindow().setAttributes(lp);
        cancelDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        cancelDialog.show();
    }

    /**
     * A callback for the MultiPlayerController class that gets fired when the server is full
     */
    public void serverFull() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Writes into the creating dialog's message view. After 2000 ms the dialog closes
                // and the screen finishes.
                TextView tvDialogMessage = (TextView) dialog.findViewById(R.id.tvDialogMessage);
                tvDialogMessage.setText(res.getString(R.string.server_full));
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        dialog.dismiss();
                        dialog = null;
                        thisActivity.finish();
                    }
                }, 2000);
            }
        });

    }

    /**
     * Dismisses the creating game dialog
     */
    public void dismissCommonDialog() {
        // The field is kept after dismissal, so serverFull can still reach the dialog's views.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Schedules a task to enable Start button after 'x' seconds
     * @param b
     */
    private void scheduleStartEnable(final Button b) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                t.cancel();
                // Example: a second player joins at t=1000, and the check at 4000 sees 3000 ms and
                // enables. If a third joins at 2500, the check at 4000 sees only 1500 and
                // reschedules for 7000. The check the third join scheduled for 5500 then enables
                // the button.
                if (System.currentTimeMillis() - lastPlayerJoin >= 3000) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Re-checks the player count, since a player may have quit while the
                            // timer waited.
                            b.setEnabled(playerListModelItems.size() > 1);
                        }
                    });
                } else {
                    scheduleStartEnable(b);
                }
            }
        }, 3000);
    }

    /**
     * Shows a game cancelled dialog if the game gets cancelled
     */
    public void gameCancelled(final boolean isOwnGame) {
        final GameLobbyActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                // Builds the cancelling dialog if Back was not pressed here, so there is always a
                // dialog to show the message.
                if (cancelDialog == null) {
                    showCancellingDialog();
                }
                TextView tvDialogMessage = (TextView) cancelDialog.findViewById(R.id.tvDialogMessage);
                tvDialogMessage.setText(isOwnGame? "You cancelled the game" : "Game was cancelled by the creator");
                // After 2000 ms the close, the controller stop, the finish and the menu music all
                // run on the UI thread.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                cancelDialog.dismiss();
                                gameHandler.stopController();
                                activity.finish();
                                TrezrHuntApplication app = (TrezrHuntApplication) getApplication();
                                app.gameHandler.getSoundLogic().startLooping(getApplicationContext(), R.raw.menu_bg);
                            }
                        });

                    }
                }, 2000);
            }
        });
    }

}
