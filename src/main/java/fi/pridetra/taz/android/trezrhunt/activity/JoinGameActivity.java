/*
 * Lists multiplayer games near the player and lets them join one, or join a global game by a short
 * name. onCreate starts the multiplayer controller with the profile name, then starts GPS
 * calibration behind a "Wait for GPS..." dialog. calibrationBufferReady asks for local games at
 * the current location, and localGamesLoaded fills the shared list, closes that dialog and sets
 * gameListLoaded so row taps start working. A join from a row or from the name screen swaps in the
 * wait-for-start layout, which updateStatus, gameCancelled and noGlobalGamesFound then update.
 * globalNameOpen records whether the name screen has replaced the list, and that decides what back
 * does.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.trezrhunt.CalibrationCallback;
import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.InteractiveArrayAdapter;
import fi.pridetra.taz.android.trezrhunt.ListModel;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.controllers.GameListCallBack;
import fi.pridetra.taz.android.trezrhunt.controllers.MultiPlayerController;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JoinGameActivity extends MenuListActivity implements
		GameListCallBack, CalibrationCallback {

	/**
	 * Kept so anonymous Runnables can reach the activity, where a bare this would mean the inner
	 * object.
	 */
	private final JoinGameActivity thisActivity = this;

	private GameHandler gameHandler;

	/**
	 * Backing data for every adapter this activity creates; it is cleared and refilled on each
	 * game list, and reused when the list layout is restored after a failed global join.
	 */
	private List<ListModel> list = new ArrayList<ListModel>();

	private TextView tvPlayerCount;

	private TextView tvPlayerJoined;

	private Dialog errorDialog;

	/**
	 * True only while the game-name layout is showing; showRename and hideGlobalJoin switch it
	 * together with the content view.
	 */
	private boolean globalNameOpen = false;

	/**
	 * Stays false until the first game list arrives, so taps on the empty list are ignored.
	 */
	private boolean gameListLoaded;

	private Resources res;

	/**
	 * Wait dialog opened in onCreate; its text moves from waiting for GPS to loading games, and
	 * localGamesLoaded dismisses it.
	 */
	private Dialog dialog;

	private TextView tvDialogMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res = getResources();

		gameHandler = ((TrezrHuntApplication) getApplication()).gameHandler;

		setContentView(R.layout.joingame);
		// The adapter starts over an empty list, which is filled once the controller reports local
		// games.
		ArrayAdapter<ListModel> adapter = new InteractiveArrayAdapter(this,
				list, R.layout.local_gamelist_adapter);
		setListAdapter(adapter);

		String name = gameHandler.getDbManager().loadProfile().getName();

		try {
			// Any exception here shows the network error dialog and closes the activity after 3000
			// ms; the return skips the GPS and dialog setup below, which rely on a started
			// controller.
			gameHandler.initMultiPlayerGameController(getApplicationContext(),
					name);
		} catch (Exception e) {
			showNetworkErrorDialog();

			final JoinGameActivity activity = this;
			Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					errorDialog.dismiss();
					activity.finish();
				}
			}, 3000);
			return;
		}

		// The callback is set before calibration starts so calibrationBufferReady is delivered to
		// this activity.
		gameHandler.setCalibrationCallback(this);
		gameHandler
				.initLocationProvider((LocationManager) getSystemService(LOCATION_SERVICE));
		gameHandler.startCalibration();

		this.gameListLoaded = false;

		((MultiPlayerController) gameHandler.getGameController())
				.setJoinActivity(this);

		LayoutInflater inflater = (LayoutInflater) thisActivity
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		tvDialogMessage = (TextView) layout.findViewById(R.id.tvDialogMessage);
		tvDialogMessage.setText("Wait for GPS...");

		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(layout);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// A dim amount of 0 leaves the screen behind undarkened, and the blur flag blurs it
		// instead; every dialog in this file uses the same setup.
		lp.dimAmount = 0.f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.show();
	}

	private void showNetworkErrorDialog() {
		final JoinGameActivity activity = this;
		// errorDialog is assigned only inside this Runnable, and the timer in onCreate dismisses
		// that same field.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) getApplication()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.common_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				TextView tvDialogMessage = (TextView) layout
						.findViewById(R.id.tvDialogMessage);
				tvDialogMessage.setText(getResources().getString(
						R.string.network_error));

				errorDialog = new Dialog(activity, R.style.dialog);
				errorDialog.setContentView(layout);
				WindowManager.LayoutParams lp = errorDialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.f;
				errorDialog.getWindow().setAttributes(lp);
				errorDialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				errorDialog.show();
			}
		});
	}

	public void onJoinGlobalButtonClicked(View v) {
		showRename();
	}

	public void onRenameClicked(View view) {
		EditText et = (EditText) findViewById(R.id.etRename);
		// The typed text is the global game name; the watcher in showRename enables the button
		// only for one to four characters.
		String code = et.getEditableText().toString();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

		// The list layout is restored and globalNameOpen cleared first, so once waiting, back
		// stops the controller and leaves instead of closing the name screen; this activity is
		// passed as the callback for noGlobalGamesFound.
		hideGlobalJoin();

		((MultiPlayerController) gameHandler.getGameController())
				.sendGlobalJoinGame(code, this);
		// The current filtered location is fixed for the game, as a local join does too.
		gameHandler.useCurrentFilterLocation();
		setContentView(R.layout.wait_for_game_start);

		TextView tv = (TextView) findViewById(R.id.tvWaitingForStartHeader);
		tv.setText("Joining game");

	}

	private void showRename() {
		// The guard stops repeated clicks from inflating the layout again and adding a second text
		// watcher.
		if (!globalNameOpen) {
			globalNameOpen = true;
			setContentView(R.layout.game_name);

			EditText et = (EditText) findViewById(R.id.etRename);
			et.setHint("Global game name");

			TextView tv = (TextView) findViewById(R.id.tvRenameHeader);
			tv.setText(res.getString(R.string.join_global));

			final Button b = (Button) findViewById(R.id.btnUseName);
			b.setText(R.string.join_game);
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					// Join is allowed only for a name of one to four characters
					String value = s.toString();
					// For example "" and "ABCDE" leave the button disabled, while "A" and "AB12"
					// enable it.
					if (value.length() > 0 && value.length() <= 4) {
						b.setEnabled(true);
					} else {
						b.setEnabled(false);
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// With the name screen open, back only returns to the list; otherwise the controller is
		// stopped before the activity closes.
		if (!globalNameOpen) {
			gameHandler.stopController();
			super.onBackPressed();
		} else {
			hideGlobalJoin();
		}
	}

	private void hideGlobalJoin() {
		if (globalNameOpen) {
			globalNameOpen = false;
			setContentView(R.layout.joingame);
		}
	}

	@Override
	public void localGamesLoaded(final List<TAZ.GameDetails> gameDetails) {
		// Posted to the UI thread because the list and its views are changed here.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				list.clear();
				if (gameDetails.size() > 0) {
					for (int i = 0; i < gameDetails.size(); i++) {
						try {
							TrezrCom.GameSettingsMessage gsm;
							// Each game's settings arrive as bytes from getGameSpecificSettings
							// and are parsed into a settings message; a game whose bytes fail to
							// parse has its stack trace printed and is left out of the list.
							gsm = TrezrCom.GameSettingsMessage
									.parseFrom(gameDetails.get(i)
											.getGameSpecificSettings());

							ListModel lm = new ListModel();
							// The row label joins the game name with difficulty, short size and
							// type labels, each looked up by the index the settings hold; for
							// difficulty 1 the second DIFFICULTY_ITEMS entry is used.
							lm.setName(gameDetails.get(i).getGameName() + " "
									+ (TrezrSettingsFactory.DIFFICULTY_ITEMS[gsm.getDifficulty()])
									+ " " + (TrezrSettingsFactory.SHORT_SIZE_ITEMS[gsm.getSize()])
									+ " " + (TrezrSettingsFactory.TYPE_ITEMS[gsm.getType()]));

							// Id, size and difficulty are kept on the row for the join request and
							// the wait-screen header.
							lm.setId(gameDetails.get(i).getGameId());
							lm.setSize(gsm.getSize());
							lm.setDifficulty(gsm.getDifficulty());
							list.add(lm);

						} catch (InvalidProtocolBufferException e) {
							e.printStackTrace();
						}

					}
				} else {
					// An empty result gets one placeholder row with id -1, which onListItemClick
					// treats as not joinable, and the list view is disabled.
					ListModel lm = new ListModel();

					lm.setId(-1);
					lm.setName("No games found");
					list.add(lm);
					ListView lv = (ListView) findViewById(android.R.id.list);
					lv.setEnabled(false);
				}
				// The wait dialog is closed and a fresh adapter set over the refilled list before
				// the flag lets taps through.
				dialog.dismiss();
				thisActivity.setListAdapter(new InteractiveArrayAdapter(
						thisActivity, list, R.layout.local_gamelist_adapter));
				gameListLoaded = true;
			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		super.onListItemClick(l, v, position, id);
		// Taps before the first list arrives, and on the "No games found" row, do nothing.
		if (gameListLoaded && ((ListModel) getListAdapter().getItem(position)).getId() != -1) {

			ListModel lm = ((ListModel) getListAdapter().getItem(position));
			int gameId = lm.getId();

			// The location is fixed before the join request goes out; the player is sent as
			// "Player" here, not under the profile name.
			gameHandler.useCurrentFilterLocation();
			((MultiPlayerController) gameHandler.getGameController())
					.sendJoinGame(gameId, "Player");
			setContentView(R.layout.wait_for_game_start);

			TextView tvHeader = (TextView) findViewById(R.id.tvWaitingForStartHeader);
			// The header shows the labels for the row's difficulty and size, looked up the same
			// way as the row name.
			tvHeader.setText("Join game (" + TrezrSettingsFactory.DIFFICULTY_ITEMS[lm.getDifficulty()] + ", " + TrezrSettingsFactory.SHORT_SIZE_ITEMS[lm.getSize()] + ")");
		}
	}

	/**
	 * Runs once calibration reports its buffer ready; it asks for games around the current
	 * location with this activity as the receiver of localGamesLoaded.
	 */
	@Override
	public void calibrationBufferReady() {
		((MultiPlayerController) gameHandler.getGameController())
				.requestLocalGames(new GPSLocation(
						gameHandler.getCurrentLocation()), this);

		tvDialogMessage.setText("Loading games...");

	}

	public void updateStatus(final String name, final int size) {

		// These views exist only in the wait-for-start layout, so this relies on a join having
		// already swapped that layout in.
		tvPlayerCount = (TextView) findViewById(R.id.tvPlayerCount);
		tvPlayerJoined = (TextView) findViewById(R.id.tvPlayerJoined);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For size 3 the count reads "3 " followed by the n_players string.
				tvPlayerCount.setText(size + " " + res.getString(R.string.n_players));
				tvPlayerJoined.setText(name + " " + res.getString(R.string.joined_game));
			}
		});

	}

	/**
	 * Shows who cancelled for 2000 ms, then closes the activity and restarts the menu music
	 * through the application's game handler.
	 */
	public void gameCancelled(final boolean isOwnGame) {
		
		final JoinGameActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.common_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				TextView tvDialogMessage = (TextView) layout
						.findViewById(R.id.tvDialogMessage);
				tvDialogMessage.setText(isOwnGame ? "You cancelled the game" : "Game was cancelled by the creator");

				final Dialog dialog = new Dialog(activity, R.style.dialog);
				dialog.setContentView(layout);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.show();

				// The Timer runs off the UI thread, so the dismiss and finish are posted back to
				// it.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialog.dismiss();
								activity.finish();
								((TrezrHuntApplication) getApplication()).gameHandler
									.getSoundLogic().startLooping(
											getApplicationContext(), R.raw.menu_bg);
							}
						});

					}
				}, 2000);
			}
		});
		
	}

	/**
	 * Shows "No such game found" for 2000 ms, then brings back the join list layout with a new
	 * adapter over the last list, since the wait layout had replaced it.
	 */
	@Override
	public void noGlobalGamesFound() {

		final JoinGameActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.common_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				TextView tvDialogMessage = (TextView) layout
						.findViewById(R.id.tvDialogMessage);
				tvDialogMessage.setText("No such game found");

				final Dialog dialog = new Dialog(activity, R.style.dialog);
				dialog.setContentView(layout);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.f;
				dialog.getWindow().setAttributes(lp);
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.show();

				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dialog.dismiss();
								activity.setContentView(R.layout.joingame);

								ArrayAdapter<ListModel> adapter = new InteractiveArrayAdapter(
										activity, list,
										R.layout.local_gamelist_adapter);
								activity.setListAdapter(adapter);
								((TrezrHuntApplication) getApplication()).gameHandler
								.getSoundLogic().startLooping(
										getApplicationContext(), R.raw.menu_bg);
							}
						});
						
					}
				}, 2000);
			}
		});
		
	}
}
