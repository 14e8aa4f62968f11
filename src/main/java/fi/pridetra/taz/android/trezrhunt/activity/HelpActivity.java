/*
 * Shows the help screen by setting the help layout after the menu base class setup.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.os.Bundle;

import fi.pridetra.taz.android.trezrhunt.R;

/**
 * Displays the help view
 */
public class HelpActivity extends MenuActivity
{
	/* (non-Javadoc)
	 * @see fi.pridetra.taz.android.trezrhunt.activity.MenuActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.help );
	}
}
