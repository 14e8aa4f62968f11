/*
 * Shows the about screen by loading its layout on creation and inherits all other behaviour from
 * MenuActivity.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.os.Bundle;

import fi.pridetra.taz.android.trezrhunt.R;

/**
 * 
 * Activity for about dialog.
 * 
 */
public class AboutActivity extends MenuActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
	
}
