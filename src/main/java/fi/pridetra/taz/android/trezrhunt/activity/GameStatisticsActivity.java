/*
 * Shows the result of a finished game once the game handler shared through the application has
 * statistics for it. onCreate starts a poll that calls checkStatistics. When statistics appear,
 * work on the UI thread fills the header and calls showStatistics, which turns stat values into
 * list models and sets the list adapter. Single-player games show one own-stats list. Other game
 * types rotate every five seconds between own, team (coop only) and player-total lists. Uploading
 * runs on a worker thread, and a dialog is shown and dismissed through runOnUiThread.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.InteractiveArrayAdapter;
import fi.pridetra.taz.android.trezrhunt.ListModel;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.Statistics;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.com.soap.OfflineHighScoreUploader;
import fi.pridetra.taz.android.trezrhunt.controllers.MultiPlayerController;
import fi.pridetra.taz.android.trezrhunt.controllers.SinglePlayerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays statistics of a finished game
 */
public class GameStatisticsActivity extends MenuListActivity
{
	/**
	 * Taken from the application object, so it is the same handler the game screens use; it
	 * supplies settings, statistics, the controller and the profile.
	 */
	private GameHandler gameHandler;
	/** Model for own stats result listing */
	private List<ListModel> ownStats = new ArrayList<ListModel>();  
	/** Model for team stats result listing */
	private List<ListModel> teamStats = new ArrayList<ListModel>();
	/** Model for all stats result listing */
	private List<ListModel> playerTotalStats = new ArrayList<ListModel>();
	/**
	 * Drives the five-second list rotation in non-single games; both timers are cancelled in
	 * onDestroy.
	 */
	private Timer timer = new Timer();
	private Timer checkStatisticsTimer;
	/**
	 * Index of the list the next rotation tick shows; it wraps back to OWN_STATS once it passes 2.
	 */
	private int currentStats = 0;
	private final int OWN_STATS = 0;
	private final int TEAM_STATS = 1;
	private final int PLAYER_TOTAL_STATS = 2;
	/**
	 * Created in showUploadingDialog and dismissed one second after the upload result text is set.
	 */
	private Dialog uploadingDialog;
	private TextView tvDialogMessage;


	/* (non-Javadoc)
	 * @see fi.pridetra.taz.android.trezrhunt.activity.MenuListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.statistics );

		System.gc();

		gameHandler = ((TrezrHuntApplication)getApplication()).gameHandler;

		// No replays for multiplayer games
		if( gameHandler.getSettings().gameType != TrezrSettingsFactory.TYPE_SINGLE )
		{
			Button btnReplay = (Button) findViewById( R.id.btnReplay );
			btnReplay.setVisibility( View.GONE );
		}

		checkStatisticsTimer = new Timer();

		// Polls for the finished game's statistics every 500 ms, first after 500 ms, on a timer
		// thread. The timer is cancelled the first time checkStatistics returns true, so the
		// statistics are shown once.
		checkStatisticsTimer.scheduleAtFixedRate( new TimerTask() {
			@Override
			public void run()
			{
				if( checkStatistics() )
				{
					checkStatisticsTimer.cancel();
				}
			}
		}, 500, 500 );
	}

	/**
	 * Touches views, so it must run on the UI thread, which checkStatistics ensures; counts and
	 * points are rounded to int, e.g. 2.5 points becomes 3.
	 */
	private void showStatistics( final Statistics statistics )
	{
		final GameStatisticsActivity activity = this;

		TextView tvHeader = (TextView) findViewById( R.id.tvStatisticsType );

		// The header starts with the previous game result; in non-single games the first rotation
		// tick replaces it with the list's own title.
		tvHeader.setText( gameHandler.getPreviousGameResult() );

		if( gameHandler.getSettings().gameType != TrezrSettingsFactory.TYPE_SINGLE )
		{
			playerTotalStats.clear();

			for( StatValue sv : statistics.getPlayerTotalStats() )
			{
				ListModel model = new ListModel();
				model.setScoreCount( (int) Math.round( sv.getCount() ) );
				model.setPoints( (int) Math.round( sv.getPoints() ) );
				model.setScoreKey( sv.getKey() );

				playerTotalStats.add( model );
			}

			ownStats.clear();

			for( StatValue sv : statistics.getPlayerStats() )
			{
				Log.d( "Stats" , sv.getKey() + ", " + sv.getPoints() + ", " + sv.getCount() );

				ListModel model = new ListModel();
				model.setScoreCount( (int) Math.round( sv.getCount() ) );
				model.setPoints( (int) Math.round( sv.getPoints() ) );
				model.setScoreKey( sv.getKey() );

				ownStats.add( model );
			}

			// Team stats are built only for coop games; otherwise teamStats stays empty and the
			// rotation never shows it.
			if( gameHandler.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP )
			{
				teamStats.clear();

				for( StatValue sv : statistics.getTeamStats() )
				{
					ListModel model = new ListModel();
					model.setScoreCount( (int) Math.round( sv.getCount() ) );
					model.setPoints( (int) Math.round( sv.getPoints() ) );
					model.setScoreKey( sv.getKey() );

					teamStats.add( model );
				}
			}

			// First tick runs at once, then every 5000 ms; each tick posts to the UI thread
			// because TimerTask runs on the timer's own thread.
			timer.scheduleAtFixedRate( new TimerTask() {
				@Override
				public void run()
				{
					runOnUiThread( new Runnable() {
						
						@Override
						public void run()
						{
							ArrayAdapter<ListModel> adapter = null;

							// Wraps after PLAYER_TOTAL_STATS: after index 2 is shown currentStats
							// is 3, which resets to 0.
							if( currentStats > 2 )
								currentStats = OWN_STATS;

							// Non-coop games skip TEAM_STATS: the tick at 0 shows own stats, at 1
							// it moves to 2 and shows player totals, and at 3 it wraps to 0.
							if( gameHandler.getSettings().gameType != TrezrSettingsFactory.TYPE_COOP )
							{
								if( currentStats == TEAM_STATS )
								{
									currentStats++;
								}
							}

							TextView tvStatType = (TextView) activity.findViewById( R.id.tvStatisticsType );

							switch( currentStats )
							{
								case OWN_STATS:
									tvStatType.setText( statistics.getResult() );
									((TextView) activity.findViewById( R.id.tvPointsAndRank )).setText( "Points" );
									((TextView) activity.findViewById( R.id.tvCountAndScore )).setText( "Count" );

									adapter = new InteractiveArrayAdapter( activity , ownStats , R.layout.singleplayer_stats_adapter );
									break;

								case TEAM_STATS:
									// Team score is the rounded sum of score counts in
									// playerTotalStats, e.g. counts 3 and 4 give "Team score: 7".
									double total = 0;

									for( ListModel model : playerTotalStats )
									{
										total += model.getScoreCount();
									}

									tvStatType.setText( "Team score: " + (int) Math.round( total ) );
									((TextView) activity.findViewById( R.id.tvPointsAndRank )).setText( "Points" );
									((TextView) activity.findViewById( R.id.tvCountAndScore )).setText( "Count" );

									adapter = new InteractiveArrayAdapter( activity , teamStats , R.layout.singleplayer_stats_adapter );
									break;

								case PLAYER_TOTAL_STATS:
									tvStatType.setText( "Player scores" );
									((TextView) activity.findViewById( R.id.tvPointsAndRank )).setText( "Rank" );
									((TextView) activity.findViewById( R.id.tvCountAndScore )).setText( "Score" );

									adapter = new InteractiveArrayAdapter( activity , playerTotalStats , R.layout.singleplayer_stats_adapter );
									break;
								default:
									break;
							}

							// Advanced after showing, so the next tick picks the following list.
							currentStats++;

							setListAdapter( adapter );
						}
					});
				}
			}, 0, 5000 );
		}
		else
		{
			// Single-player games get one own-stats list with no rotation.
			ownStats.clear();

			for( StatValue sv : statistics.getPlayerStats() )
			{
				ListModel model = new ListModel();
				model.setScoreCount( (int) Math.round( sv.getCount() ) );
				model.setPoints( (int) Math.round( sv.getPoints() ) );
				model.setScoreKey( sv.getKey() );

				ownStats.add( model );
			}

			ArrayAdapter<ListModel> adapter = new InteractiveArrayAdapter( this , ownStats , R.layout.singleplayer_stats_adapter );

			setListAdapter( adapter );
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the poll and the rotation so no further ticks post UI work for this finished
		// activity.
		checkStatisticsTimer.cancel();
		timer.cancel();
	}

	public void onMainMenuButtonClicked( View v )
	{
		v.setHapticFeedbackEnabled( true );
		v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );

		finish();
	}
	
	public void onUploadButtonClicked( View v )
	{
		// The button is disabled after the upload starts, so one click leads to one upload from
		// this screen.
		uploadStats();
		((Button) findViewById( R.id.btnUpload )).setEnabled( false );
	}

	public void onReplayButtonClicked( View v )
	{
		v.setHapticFeedbackEnabled( true );
		v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );

		gameHandler.replay( this );
	}

	/**
	 * Checks if the game is finished and statistics can be shown
	 * @return true if the game is finished, false otherwise
	 */
	public boolean checkStatistics()
	{
		// Returns true as soon as statistics exist, before the posted UI work has run; the poll is
		// then cancelled, so this runnable is posted once.
		if( gameHandler != null && gameHandler.getStatistics() != null )
		{
			runOnUiThread( new Runnable() {
				@Override
				public void run()
				{
					Statistics statistics = gameHandler.getStatistics();

					TextView header = (TextView) findViewById( R.id.statisticsHeader );
					header.setText( statistics.getGameName() + ", " + statistics.getSize() + ", " + statistics.getDifficulty() );

					showStatistics( statistics );
					
					// Own games upload at once when the profile enables automatic upload and hide
					// the button; for other games the button is only hidden.
					if( gameHandler.getGameController().isOwnGame() )
					{
						if( gameHandler.getDbManager().loadProfile().isAutomaticUploadEnabled() )
						{
							findViewById( R.id.btnUpload ).setVisibility( View.GONE );
							uploadStats();
						}
					}
					else
					{
						findViewById( R.id.btnUpload ).setVisibility( View.GONE );
					}
				}
			});

			return true;
		}

		return false;
	}
	
	/**
	 * The dialog is posted to the UI thread before the network thread starts, so it is queued
	 * ahead of the later dismiss.
	 */
	private void uploadStats()
	{
		showUploadingDialog();
		
		new Thread( new Runnable() {
			
			@Override
			public void run()
			{
				// The device ID is passed to the uploader together with the high score value.
				String imei = ((TelephonyManager) getSystemService( TELEPHONY_SERVICE )).getDeviceId();
				boolean succeeded = false;
				
				// Each controller type supplies its previous high score value; the uploader's
				// boolean is false for single-player and true for every other game type.
				if( gameHandler.getSettings().gameType == TrezrSettingsFactory.TYPE_SINGLE )
				{
					HighScoreValue hsv = ((SinglePlayerController) gameHandler.getGameController()).getPreviousHighscoreValue();
					
					if( OfflineHighScoreUploader.upload( hsv , "scores.game.example" , false , getResources() , imei ) )
					{
						Log.d( "Score" , "Upload successful" );
						succeeded = true;
					}
					else
					{
						Log.d( "Score" , "Upload failed" );
					}
				}
				else
				{
					HighScoreValue hsv = ((MultiPlayerController) gameHandler.getGameController()).getPreviousHighscoreValue();
					
					if( OfflineHighScoreUploader.upload( hsv , "scores.game.example" , true , getResources() , imei ) )
					{
						Log.d( "Score" , "Upload successful" );
						succeeded = true;
					}
					else
					{
						Log.d( "Score" , "Upload failed" );
					}
				}
				
				// The controller is stopped whether or not the upload succeeded; only then is the
				// result shown.
				gameHandler.stopController();
				
				dismissUploadingDialog( succeeded );
			}
		}).start();
	}

	/**
	 * Inflates the common dialog layout with zero dim and blur behind, and keeps tvDialogMessage
	 * so dismissUploadingDialog can change its text.
	 */
	private void showUploadingDialog()
	{
		final GameStatisticsActivity activity = this;

		runOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService( LAYOUT_INFLATER_SERVICE );
				View layout = inflater.inflate( R.layout.common_dialog , (ViewGroup)findViewById( R.id.layout_root ) );

				tvDialogMessage = (TextView) layout.findViewById( R.id.tvDialogMessage );
				tvDialogMessage.setText( getResources().getString( R.string.uploading ) );

				uploadingDialog = new Dialog( activity , R.style.dialog );
				uploadingDialog.setContentView( layout );
				WindowManager.LayoutParams lp = uploadingDialog.getWindow().getAttributes();
				lp.dimAmount=0.0f;
				uploadingDialog.getWindow().setAttributes( lp );
				uploadingDialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
				uploadingDialog.show();
			}
		});
	}

	/**
	 * Sets the success or failure text, then after 1000 ms a separate Timer posts the dismiss back
	 * to the UI thread, so the result stays readable for a second.
	 */
	private void dismissUploadingDialog( final boolean succeeded )
	{
		runOnUiThread( new Runnable() {

			@Override
			public void run()
			{
				if( succeeded )
				{
					tvDialogMessage.setText( R.string.upload_successful );
				}
				else
				{
					tvDialogMessage.setText( R.string.upload_failed );
				}
				
				new Timer().schedule( new TimerTask() {

					@Override
					public void run()
					{
						runOnUiThread( new Runnable() {
							
							@Override
							public void run()
							{
								uploadingDialog.dismiss();
							}
						});
					}
				}, 1000 );
			}
		});
	}
}
