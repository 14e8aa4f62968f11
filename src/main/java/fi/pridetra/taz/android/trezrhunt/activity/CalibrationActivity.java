/*
 * Screen shown while the location is calibrated before a game starts. On creation it prepares a
 * multiplayer controller when the selected game type is not 0, registers itself as the calibration
 * callback and starts calibration. The GameHandler later calls calibrationBufferReady, which
 * enables the start button. The player can swap in a rename layout to change the game code;
 * because setContentView replaces the views, renameOpen and calibrationBufferReady record state
 * that must be applied again when the calibration layout returns.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.CalibrationCallback;
import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.platform.socket.com.TAZ;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Activity for calibrating the location before a game is started.
 * 
 */
public class CalibrationActivity extends MenuActivity implements
		CalibrationCallback {

	/**
	 * Created on the UI thread by showNetworkErrorDialog and dismissed by the timer set in
	 * onCreate.
	 */
	private Dialog errorDialog;
	private GameHandler gameHandler;

	/**
	 * True while the rename layout replaces the calibration layout; back presses are ignored and
	 * calibration view updates are skipped meanwhile.
	 */
	private boolean renameOpen = false;
	private boolean calibrationBufferReady = false;
	/**
	 * Toggled by the visibility button and turned into Local or Global game visibility when the
	 * game starts.
	 */
	private boolean localGame = true;

	/*
	 * (non-Javadoc)
	 * @see
	 * fi.pridetra.taz.android.trezrhunt.activity.MenuActivity#onCreate(android
	 * .os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);
		gameHandler = ((TrezrHuntApplication) getApplication()).gameHandler;
		if (gameHandler.getSelectedGameType() != 0) {
			// The profile name becomes the team name for the multiplayer controller.
			String teamName = gameHandler.getDbManager().loadProfile().getName();
			try {
				gameHandler.initMultiPlayerGameController(
						getApplicationContext(), teamName);
			} catch (Exception ex) {
				// On failure the error dialog is shown and a timer closes it and this screen after
				// 3000 ms; calibration below still starts.
				showNetworkErrorDialog();
				final Activity activity = this;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						// Runs on the timer's thread. errorDialog is already set, because
						// runOnUiThread called from the UI thread runs its task at once.
						errorDialog.dismiss();
						activity.finish();
					}
				}, 3000L);
			}
		} else {
			findViewById(R.id.btnGameVisibility).setVisibility(View.GONE);
		}
		// Start calibration
		gameHandler.setCalibrationCallback(this);
		gameHandler.startCalibration();
		TextView tv = (TextView) findViewById(R.id.tvGameName);
		tv.setText(getString(R.string.game_name) + ": "
				+ gameHandler.getGameCode());

	}

	private void showNetworkErrorDialog() {
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater) getApplication()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.common_dialog,
						(ViewGroup) findViewById(R.id.layout_root));
				TextView tvDialogMessage = (TextView) layout
						.findViewById(R.id.tvDialogMessage);
				tvDialogMessage
						.setText(getResources().getString(R.string.network_error));
				errorDialog = new Dialog(activity, R.style.dialog);
				errorDialog.setContentView(layout);
				WindowManager.LayoutParams lp = errorDialog.getWindow()
						.getAttributes();
				lp.dimAmount = 0.0f;// Dim level. 0.0 - no dim, 1.0 - completely
									// opaque
				errorDialog.getWindow().setAttributes(lp);
				errorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				errorDialog.show();
			}
		});

	}

	public void onCalibrationReadyButtonClicked(View v) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		if (gameHandler.getSelectedGameType() == 0) {
			// Type 0 runs the game controller on a new thread here; other types do not start it
			// from this screen.
			new Thread(gameHandler.getGameController()).start();
		}
		gameHandler
				.setGameVisibility(localGame ? TAZ.CreateGameData.GameVisibility.Local
						: TAZ.CreateGameData.GameVisibility.Global);
		gameHandler.useCurrentFilterLocation();
		gameHandler.startGame(this);
		finish();
	}

	public void onRenameClicked(View v) {
		EditText et = (EditText) findViewById(R.id.etRename);
		String newGameCode = et.getText().toString();
		// An empty entry keeps the current game code.
		if (newGameCode.length() > 0) {
			gameHandler.setGameCode(newGameCode);
		}

		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before hideRename replaces the layout that holds the text field.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		hideRename();
		TextView tv = (TextView) findViewById(R.id.tvGameName);
		tv.setText(getString(R.string.game_name) + ": "
				+ gameHandler.getGameCode());

		// The calibration layout was just recreated, so readiness reported while renaming is
		// applied to the new views now.
		if (calibrationBufferReady) {
			calibrationBufferReady();
		}

	}

	@Override
	public void onBackPressed() {

		/*
		 * If rename is open, pressing back does nothing. Otherwise, the
		 * current activity is closed and the calibration is cancelled.
		 */
		if (!renameOpen) {
			super.onBackPressed();
			gameHandler.stopController();
			gameHandler.cancelCalibration();
		}

	}

	private void showRename() {

		if (!renameOpen) {
			renameOpen = true;
			setContentView(R.layout.game_name);
			EditText et = (EditText) findViewById(R.id.etRename);
			et.setHint(gameHandler.getGameCode());
			final Button b = (Button) findViewById(R.id.btnUseName);
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {
					String newText = s.toString();
					// The Use name button is enabled only for 1 to 4 characters.
					if (newText.length() > 0
							&& newText.length() <= 4) {
						b.setEnabled(true);
					} else {
						b.setEnabled(false);
					}

				}

			});

		}

	}

	/*
	 * Hide rename field.
	 */
	private void hideRename() {

		if (renameOpen) {
			renameOpen = false;
			setContentView(R.layout.calibration);
			// The recreated layout shows the visibility button again, so type 0 games hide it once
			// more.
			if (gameHandler.getSelectedGameType() == 0) {
				findViewById(R.id.btnGameVisibility).setVisibility(View.GONE);
			}
		}

	}

	public void onVisibilityButtonClicked(View v) {
		localGame = !localGame;

		if (localGame) {
			((Button) findViewById(R.id.btnGameVisibility)).setText("Local");
		} else {
			((Button) findViewById(R.id.btnGameVisibility)).setText("Global");
		}

	}

	public void onShowRenameButtonClicked(View v) {

		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		showRename();

	}

	@Override
	public void calibrationBufferReady() {

		// The calibration views exist only while rename is closed; the flag is set either way so
		// onRenameClicked can apply it later.
		if (!renameOpen) {
			findViewById(R.id.pbWait).setVisibility(View.INVISIBLE);
			Button b = (Button) findViewById(R.id.btnCalibrationReady);
			if (b != null) {
				b.setEnabled(true);
				b.setText(getString(R.string.play_here));
				b.setText(R.string.start_game);
			}
			((TextView) findViewById(R.id.tvGps)).setText("");
			TextView tv = (TextView) findViewById(R.id.tvOutside);
			tv.setText(getString(R.string.ready));
		}
		calibrationBufferReady = true;

	}
	
	@Override
	protected void onResume() {

		// Loops the menu background sound each time the screen returns to the foreground.
		super.onResume();
		((TrezrHuntApplication) getApplication()).gameHandler.getSoundLogic()
				.startLooping(getApplicationContext(), R.raw.menu_bg);

	}

}
