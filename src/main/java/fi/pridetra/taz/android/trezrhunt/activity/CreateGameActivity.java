/*
 * Screen for choosing game settings before calibration. Type, size and difficulty are indices from
 * 0 to 2 into the TrezrSettingsFactory item arrays; they are loaded from the SETTINGS preferences
 * on creation and saved again on each button click. Starting a game stores the settings in the
 * GameHandler and opens CalibrationActivity. A co-op game first swaps in a team-name layout, and a
 * back press there restores the creation layout through loadCreateView.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;

import java.util.Timer;
import java.util.TimerTask;

public class CreateGameActivity extends MenuActivity{
	
	private GameHandler gameHandler;
	
	/**
	 * Index into TYPE_ITEMS; loadCreateView resets it to 0.
	 */
	private int gameType = 0;
	private int size = 0;
	private int difficulty = 0;
	private String defaultCoopTeamName;
	
	/**
	 * True while the co-op team-name layout is shown; decides what back does.
	 */
	private boolean coopNameViewOpen;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	Button gameTypeButton;
	
	private Button gameSizeButton;
	private Button gameDifficultyButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_game);
		gameHandler = ((TrezrHuntApplication)getApplication()).gameHandler;
		((TrezrHuntApplication)getApplication()).gameHandler.initLocationProvider((LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE));
		
		// Private preferences file; the editor below is reused for every commit.
		settings = getSharedPreferences("SETTINGS",
				MODE_PRIVATE);
		editor = settings.edit();

		gameType = settings.getInt("GAME_TYPE", 0);
		size = settings.getInt("SIZE", 0);
		difficulty = settings.getInt("DIFFICULTY", 0);
		
		loadCreateView();
		
		
	}
	
	/**
	 * Fetches the buttons again on each call, since setContentView after the co-op view creates
	 * new ones.
	 */
	private void loadCreateView() {
		gameTypeButton = (Button) findViewById(R.id.btnGameType);
		gameTypeButton.setVisibility(View.GONE);
		// The type button is hidden and the type is forced to 0 here, replacing the value read
		// from preferences.
		gameType=0;
		((Button) findViewById(R.id.btnStart)).setText(R.string.play_here);
		gameSizeButton = (Button) findViewById(R.id.btnSize);
		gameDifficultyButton = (Button) findViewById(R.id.btnDifficulty);
		updateGameType();
		updateSize();
		updateDifficulty();
	}

	public void onGiveNameClicked(View v) {
		coopNameViewOpen = false;
		EditText et = (EditText) findViewById(R.id.etTeamName);
		String coopTeamName = et.getText().toString();
		if(coopTeamName.length()==0){
			// if no name entered, use the default team name
			coopTeamName = defaultCoopTeamName;
		}
		Intent i = new Intent(getApplicationContext(), CalibrationActivity.class);
		gameHandler.setSettings(difficulty, size, gameType);
		gameHandler.setCoopTeamName(coopTeamName);
		startActivity(i);
		this.finish();
	}

	public void onStartGameClicked(View v) {

		// Any type other than single player needs the application to be online; otherwise a dialog
		// is shown and nothing starts.
		if (gameType != TrezrSettingsFactory.TYPE_SINGLE && !((TrezrHuntApplication)getApplication()).online) {
			showNetworkNeededDialog();
		} else if (gameType == TrezrSettingsFactory.TYPE_COOP) {
			coopNameViewOpen = true;
			setContentView(R.layout.coop_team_name);
			EditText et = (EditText) findViewById(R.id.etTeamName);
			defaultCoopTeamName = getResources().getString(R.string.default_coop_team_name);
			et.setHint(defaultCoopTeamName);
		} else {
			// start calibration
			Intent i = new Intent(getApplicationContext(),
					CalibrationActivity.class);
			gameHandler.setSettings(difficulty, size, gameType);
			// Only the single-player type gets its controller created here.
			if(gameType == TrezrSettingsFactory.TYPE_SINGLE)
				gameHandler.initSinglePlayerGameController(getApplicationContext());
			startActivity(i);
			this.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		if(coopNameViewOpen) {
			// hideCoopNameView restores the creation layout, and loadCreateView then binds and
			// fills its buttons.
			hideCoopNameView();
			loadCreateView();
		} else {
			super.onBackPressed();
		}
		
	}
	
	private void hideCoopNameView() {
		
		if(coopNameViewOpen) {
			
			coopNameViewOpen = false;
			setContentView(R.layout.create_game);
		}
		
	}
	
	public void onGameTypeClicked(View v) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		gameType++;
		// The update runs before saving, so a value past 2 wraps to 0 first: 2 becomes 3, and then
		// 0 is stored.
		updateGameType();
		editor.putInt("GAME_TYPE", gameType);
		editor.commit();

	}

	public void onSizeClicked(View v) {

		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		size++;
		updateSize();
		editor.putInt("SIZE", size);
		editor.commit();

	}

	public void onDifficultyClicked(View v) {

		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		difficulty++;
		updateDifficulty();
		editor.putInt("DIFFICULTY", difficulty);
		editor.commit();

	}
	
	private void updateGameType() {

		// Also catches stored values above 2 read in onCreate.
		if (gameType > 2) {
			gameType = 0;
		}
		gameTypeButton.setText(TrezrSettingsFactory.TYPE_ITEMS[gameType]);

	}
	private void updateSize() {

		if (size > 2) {
			size = 0;
		}

		gameSizeButton.setText(TrezrSettingsFactory.SIZE_ITEMS[size]);

	}

	private void updateDifficulty() {

		if (difficulty > 2) {
			difficulty = 0;
		}
		gameDifficultyButton
				.setText(TrezrSettingsFactory.DIFFICULTY_ITEMS[difficulty]);

	}
	
	private void showNetworkNeededDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		ProgressBar pb = (ProgressBar) layout
				.findViewById(R.id.pbDialogWait);
		// The shared dialog layout includes a progress bar that this message does not use.
		pb.setVisibility(View.GONE);
		TextView text = (TextView) layout.findViewById(R.id.tvDialogMessage);
		text.setText(getString(R.string.network_needed));
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(layout);
		WindowManager.LayoutParams lp = dialog.getWindow()
				.getAttributes();
		lp.dimAmount = 0.0f;// Dim level. 0.0 - no dim, 1.0 - completely
							// opaque
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.show();
		// The dialog closes itself after 2000 ms; the dismiss runs on the timer's thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 2000L);
	}
	
}
