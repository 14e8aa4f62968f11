/*
 * Main menu, from which each button opens another screen. On the application's first run, marked
 * by its firstRun flag, onCreate shows two splash layouts for 2000 ms each before the menu; later
 * creations show the menu at once. Every path that shows the menu also hides the join button and
 * relabels the create button, so those three setups must stay in step. Join only opens its screen
 * while the application's online flag is set, and a short dialog appears otherwise.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.Profile;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.util.Timer;
import java.util.TimerTask;

public class TrezrHuntActivity extends MenuActivity {
	
    String packageString = "fi.pridetra.taz.android.trezrhunt.activity";
    
    @Override	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys then adjust the music stream, which carries the looping menu music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// On first run show the two splash screens before the main menu
		if (((TrezrHuntApplication) getApplication()).firstRun ) {
			((TrezrHuntApplication) getApplication()).firstRun = false;
			// The flag is cleared before scheduling, so any later onCreate in the same application
			// skips the splash.
			setContentView(R.layout.splash);
			// One Timer carries both steps: the first task shows game_splash at 2000 ms and
			// schedules the second, which shows the menu about 2000 ms later and cancels the timer
			// so its thread ends.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Layout changes are posted to the UI thread since a TimerTask runs on the
					// timer's own thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setContentView(R.layout.game_splash);
						}
					});
					t.schedule(new TimerTask() {
						
						@Override
						public void run() {
							t.cancel();
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									setContentView(R.layout.main);
									// Same menu setup as the else branch and
									// onUsePlayerNameClicked.
									findViewById(R.id.btnJoinGame).setVisibility(View.GONE);
									((Button) findViewById(R.id.btnCreateGame)).setText(getString(R.string.new_game));
								}
							});
						}
					}, 2000);
				}
			}, 2000);
		} else {
			setContentView(R.layout.main);
			findViewById(R.id.btnJoinGame).setVisibility(View.GONE);
			((Button) findViewById(R.id.btnCreateGame)).setText(getString(R.string.new_game));
		}
    	
		((TrezrHuntApplication) getApplication()).gameHandler
		.getSoundLogic().startLooping(getApplicationContext(), R.raw.menu_bg);
    	
    }
    
    public void onCreateGameClicked(View v)
    {
        // Each button handler gives a virtual-key haptic pulse before starting its screen.
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	Intent i = new Intent(getApplicationContext(), CreateGameActivity.class);
    	startActivity(i);
    }
    
    public void onJoinClicked(View v)
    {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The join screen opens only while the application reports being online; otherwise the
        // network-needed dialog is shown.
        if (((TrezrHuntApplication) getApplication()).online) {
	    	Intent i = new Intent(getApplicationContext(), JoinGameActivity.class);
	    	startActivity(i);
        } else {
        	showNetworkNeededDialog();
        }
    }
    
    public void onProfileClicked(View v)
    {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
    	startActivity(i);
    }
    
    public void onHelpClicked(View v)
    {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	Intent i = new Intent(getApplicationContext(), HelpActivity.class);
    	startActivity(i);
    }
    
    public void onAboutClicked(View v)
    {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	Intent i = new Intent(getApplicationContext(), AboutActivity.class);
    	startActivity(i);
    }
    
    public void onHighScoreButtonClicked(View v) {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	Intent i = new Intent(getApplicationContext(), HighScoreActivity.class);
    	startActivity(i);
    }
    
    public void onExitClicked(View v)
    {
    	// Ends the whole process at once, not just this activity.
    	System.exit(0);
    }
    
    private void showNetworkNeededDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.common_dialog,
	                                   (ViewGroup) findViewById(R.id.layout_root));
	    // The common dialog's progress bar is hidden since this one only shows a message.
	    ProgressBar pb = (ProgressBar) layout.findViewById(R.id.pbDialogWait);
	    pb.setVisibility(View.GONE);
	    TextView text = (TextView) layout.findViewById(R.id.tvDialogMessage);
	    text.setText(getString(R.string.network_needed));
	    
	    final Dialog dialog = new Dialog(this, R.style.dialog);
	    dialog.setContentView(layout);
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    lp.dimAmount = 0.f;
	    dialog.getWindow().setAttributes(lp);
	    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	    dialog.show();
	    
	    // The dialog closes after 2000 ms and the timer is cancelled so its thread does not
	    // linger.
	    final Timer timer = new Timer();
	    timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				timer.cancel();
				dialog.dismiss();
			}
		}, 2000);
	}

	public void onUsePlayerNameClicked(View v) {
    	
    	EditText et = (EditText) findViewById(R.id.etPlayerName);
    	// An empty field leaves the stored name as it is; the keyboard is still hidden and the
    	// menu still shown.
    	if (et.getText() != null && et.getText().length() > 0) {
    		
    		DbManager dbManager = ((TrezrHuntApplication) getApplication())
    				.gameHandler.getDbManager();
    		// Only the name is changed on the loaded profile before it is saved.
    		Profile p = dbManager.loadProfile();
    		
    		p.setName(et.getText().toString());
    		dbManager.saveProfile(p);
    	}
    	InputMethodManager imm = (InputMethodManager) 
    			getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    	
        setContentView(R.layout.main);
        findViewById(R.id.btnJoinGame).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnCreateGame)).setText(getString(R.string.new_game));
    }
}
