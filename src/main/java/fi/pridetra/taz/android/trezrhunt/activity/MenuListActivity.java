/*
 * Gives list-based menu screens the same music handling as MenuActivity: the menu loop starts in
 * onResume and stops in onPause.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.ListActivity;

import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;

public class MenuListActivity extends ListActivity {
	
	@Override
	protected void onResume() {
		super.onResume();

		((TrezrHuntApplication) getApplication()).gameHandler
				.getSoundLogic().startLooping(getApplicationContext(),
						R.raw.menu_bg);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((TrezrHuntApplication) getApplication()).gameHandler
		.getSoundLogic().stopLooping();
	}
}
