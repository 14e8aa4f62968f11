/*
 * Base for menu screens that loops the menu background music while the screen is in the
 * foreground, starting it in onResume and stopping it in onPause.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Activity;

import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;

public abstract class MenuActivity extends Activity {
	
	@Override
	protected void onResume() {
		super.onResume();
		
		((TrezrHuntApplication) getApplication()).gameHandler
		.getSoundLogic().startLooping(
				getApplicationContext(), R.raw.menu_bg);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((TrezrHuntApplication) getApplication()).gameHandler
		.getSoundLogic().stopLooping();
	}
}
