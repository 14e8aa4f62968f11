/*
 * Shows the stored player profile and saves edits to it. onCreate loads the profile once through
 * the database manager and fills the name field, the two checkboxes and rounded distance and
 * calorie totals. onSaveClicked copies only the name and the two flags back into that same object,
 * saves it and closes the screen.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.Profile;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

public class ProfileActivity extends MenuActivity {
	
	private EditText tvName;
	private CheckBox checkBoxLocation;
	private CheckBox checkBoxAutoUpload;
	public static final String NAME = "NAME";
	public static final String PROFILE = "PROFILE";
	public static final String SHARE_LOCATION = "SHARE_LOCATION";
	public static final String DISTANCE = "DISTANCE";
	public static final String CALORIES = "CALORIES";
	private SharedPreferences settings;
	private TextView tvDistance;
	private TextView tvCalories;
	private Profile profile;
	private DbManager dbManager;
	
	@Override	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		
		// The database manager comes from the application's shared game handler, the same one
		// JoinGameActivity reads the profile name through.
		dbManager = ((TrezrHuntApplication) getApplication())
		.gameHandler.getDbManager();
		
		profile = dbManager.loadProfile();
		
		tvName = (EditText) findViewById(R.id.editTextName);
		checkBoxLocation = (CheckBox) findViewById(R.id.checkBoxLocation);
		checkBoxAutoUpload = (CheckBox) findViewById(R.id.cbAutoUpload);

		tvDistance = (TextView) findViewById(R.id.textViewDistance);
		tvCalories = (TextView) findViewById(R.id.textViewCalories);		
		
		tvName.setText(profile.getName());
		checkBoxLocation.setChecked(profile.isLocationSendingAllowed());
		checkBoxAutoUpload.setChecked(profile.isAutomaticUploadEnabled());
		// Totals are rounded to whole numbers, so 1234.6 shows as "1235 m" and 0.4 calories as "0
		// kCal".
		tvDistance.setText(Math.round(profile.getTotalDistance()) + " m");
		tvCalories.setText(Math.round(profile.getTotalCalories()) + " kCal");
	}
	
	public void onSaveClicked(View v) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Distance and calories are not edited here; they go back with the values loaded in
		// onCreate.
		profile.setName(tvName.getText().toString());
		profile.setLocationSendingAllowed(checkBoxLocation.isChecked());
		profile.setAutomaticUploadEnabled(checkBoxAutoUpload.isChecked());
		
		dbManager.saveProfile(profile);
		
		finish();
	}
}
