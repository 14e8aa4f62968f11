/*
 * Manages one game session: it routes GPS fixes either to a running game controller or into a
 * five-sample calibration buffer, creates the single- or multiplayer controller, and moves between
 * activities as a game starts, ends or is stopped. Location updates come in through
 * onLocationUpdated from the GPSProvider built in initLocationProvider. Calibration must be
 * started with startCalibration, and useCurrentFilterLocation then fixes the buffered point as the
 * game-area origin. setSettings, an init*GameController call and startGame are expected in that
 * order, because startGame builds settings from the stored ints and hands them to whichever
 * controller is current.
 */
package fi.pridetra.taz.android.trezrhunt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.engine.util.LocationUtil;
import fi.pridetra.taz.android.platform.location.GPSProvider;
import fi.pridetra.taz.android.platform.location.LocationHandler;
import fi.pridetra.taz.android.trezrhunt.activity.CreateGameActivity;
import fi.pridetra.taz.android.trezrhunt.activity.GameActivity;
import fi.pridetra.taz.android.trezrhunt.activity.GameLobbyActivity;
import fi.pridetra.taz.android.trezrhunt.activity.GameStatisticsActivity;
import fi.pridetra.taz.android.trezrhunt.controllers.GameController;
import fi.pridetra.taz.android.trezrhunt.controllers.MultiPlayerController;
import fi.pridetra.taz.android.trezrhunt.controllers.SinglePlayerController;
import fi.pridetra.taz.android.trezrhunt.eventhandling.StatisticsListener;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for handling the gameplay and its resources
 */
public class GameHandler implements LocationHandler, StatisticsListener {
	private GPSProvider locationProvider;
	private GameController gameController = null;
	private Location filteredLocation;
	private final int FILTER_LENGTH = 5;

	/**
	 * Ring buffer of the latest absolute fixes; it counts as full once the last slot is non-null,
	 * and after that each new fix overwrites the oldest.
	 */
	private Location[] filterLocations = new Location[FILTER_LENGTH];
	private int filterIndex;
	/**
	 * calibrationReady stops sampling for good once an origin is chosen, while calibrating only
	 * gates whether samples are accepted; startCalibration resets both.
	 */
	private boolean calibrationReady;
	
	private CalibrationCallback calibrationCallBack;
	
	/**
	 * Stays -1, like size and difficulty, until setSettings is called, so startGame passes these
	 * sentinels to the settings factory if it runs first.
	 */
	private int gameType = -1;
	private int size = -1;
	private int difficulty = -1;
	private boolean calibrating;
	private String gameCode = null;
	private TAZ.CreateGameData.GameVisibility gameVisibility = TAZ.CreateGameData.GameVisibility.Local;
	private String coopTeamName;

	private SoundLogic soundLogic;
	private TrezrhuntSettings settings;
	private DbManager dbManager;
	private GameActivity gameActivity;
	private String previousGameResult;
	private Statistics previousGameStatistics;
	
	public GameHandler(DbManager dbManager, Context context)
	{
		soundLogic = new SoundLogic(context);
		this.dbManager = dbManager;
	}
	
	public GPSProvider getLocationProvider()
	{
		return locationProvider;
	}

	/**
	 * Inits the location calculations
	 * @param manager
	 */
	public void initLocationProvider(LocationManager manager)
	{
		// The previous provider was registered with this handler, so its updates are stopped
		// before it is replaced; without this, both providers could keep calling
		// onLocationUpdated.
		if (locationProvider != null)
			locationProvider.stopLocationUpdates();
		locationProvider = new GPSProvider();
		locationProvider.setLocationHandler(this);
		locationProvider.init(manager);
	}
	
	public void setGameActivity(GameActivity gameActivity)
	{
		this.gameActivity = gameActivity;
	}
	
	public String getPreviousGameResult()
	{
		return previousGameResult;
	}

	public DbManager getDbManager() {
		return dbManager;
	}

	public void initSinglePlayerGameController(Context context)
	{
		stopController();
		gameController = new SinglePlayerController(context, this, getSoundLogic(), this.dbManager);		
		gameController.setStatisticsListener(this);
	}
	
	public void initMultiPlayerGameController(Context context, String userName) throws Exception
	{
		stopController();
		gameController = new MultiPlayerController(userName, context, this, getSoundLogic(), this.dbManager);	
		gameController.setStatisticsListener(this);
		// Only the multiplayer controller is started on its own thread here; the single-player
		// path does this in replay.
		new Thread(gameController).start();
	}

	public void useCurrentFilterLocation()
	{
		// Expects a current controller and a filtered location from a full buffer; setting
		// calibrationReady first makes onLocationUpdated stop adding samples.
		calibrationReady = true;
		gameController.setGameAreaOrigo(new GPSLocation(filteredLocation));
		Log.d("Location", "Calibration ready");
	}
	
	private void showNetworkErrorDialog()
	{
	}
	
	/**
	 * Starts the game
	 * @param source Activity initiating the game start
	 */
	public void startGame(Activity source)
	{
		settings = new TrezrSettingsFactory().getSettings(this.difficulty, this.size, this.gameType);
		
		// Any non-single game type relies on gameController being the MultiPlayerController set up
		// by initMultiPlayerGameController; it is marked as this device's own game and the lobby
		// opens instead of the game view.
		if(gameType != TrezrSettingsFactory.TYPE_SINGLE){
			((MultiPlayerController)gameController).setGameVisibility(this.gameVisibility);
			((MultiPlayerController)gameController).setIsOwnGame(true);
			Intent i = new Intent(source.getApplicationContext(), GameLobbyActivity.class);		
			source.startActivity(i);
		}else{
			Intent i = new Intent(source.getApplicationContext(), GameActivity.class);
			source.startActivity(i);
		}
		// The source activity is finished before the controller starts, using the game code from
		// setSettings or setGameCode, whichever ran last.
		source.finish();
		gameController.startGame(settings, gameCode);
	}
	
	public void sendMultiPlayerStart(CreateGameActivity source, GPSLocation location)
	{
	}

	
	public void setCalibrationCallback(CalibrationCallback calibrationCallBack)
	{
		this.calibrationCallBack = calibrationCallBack;
		
	}
	
	@Override
	public void onLocationUpdated(Location location) {
		// A running game takes every update; otherwise only absolute fixes taken during an
		// unfinished calibration are buffered, and everything else is just logged.
		if (gameController != null && gameController.isGameRunning()) {
			Log.d("Location", "Added to controller ");
			gameController.locationUpdated(location);
		} else if (!calibrationReady && calibrating && location.isAbsolute()) {
			Log.d("Location", "Added to calibration");
			addToCalibration(location);
			// The callback fires on the first fix that yields a filtered location and is then
			// cleared, so later buffer updates do not notify again unless a new callback is set.
			if (filteredLocation != null && calibrationCallBack != null) {
				Log.d("Location", "Buffer ready");
				calibrationCallBack.calibrationBufferReady();
				calibrationCallBack = null;
			}
		} else
			Log.d("Location", "ignored");
	}

	@Override
	public void onProviderStateChanged(Object locationProvider) {
		
	}

	/**
	 * Initializes the calibration process
	 */
	public void startCalibration()
	{
		// A fresh array is used so samples from an earlier calibration cannot count toward filling
		// the buffer.
		filterLocations = new Location[FILTER_LENGTH];
		filteredLocation = null;
		filterIndex = 0;
		calibrationReady = false;
		calibrating = true;
	}
	
	public void cancelCalibration()
	{
		calibrating = false;
	}

	private void addToCalibration(Location newLocation)
	{
		if(!newLocation.isAbsolute())
			return;
		
		// filterIndex wraps to 0 after the fifth sample, so the sixth fix replaces slot 0, the
		// seventh slot 1, and so on.
		if(filterIndex < FILTER_LENGTH)
		{
			filterLocations[filterIndex] = new Location(newLocation.getX(), newLocation.getY());
			filterLocations[filterIndex].setIsAbsolute(true);
			filterIndex++;
			if(filterIndex == FILTER_LENGTH)
				filterIndex = 0;
		}
		
		//wait until buffer is full
		if(filterLocations[FILTER_LENGTH-1] == null)
			return;
		
		// Picks the sample whose summed distance to the other four is smallest. Example: four
		// fixes clustered around one point and one fix 100 units away give the outlier a sum near
		// 400 and each cluster point a sum near 100, so a cluster point is kept.
		double minDist = Double.MAX_VALUE;
		int minDistIndex = -1;
		
		//Finds the point with least distance to other points, since when walking with a mobile phone, the sensors can make some quite random inputs in small range
		for(int g = 0; g < filterLocations.length; g++)
		{
			double dist = 0.0;
			Location l = filterLocations[g];
			
			for(int f = 0; f < filterLocations.length; f++)
			{
				if(f != g)
				{
					Location l2 = filterLocations[f];
					dist += LocationUtil.getDistance(l, l2);
				}
			}
			
			//keep the point with the smallest total distance
			if(dist < minDist)
			{
				minDist = dist;
				minDistIndex = g;
			}
		}
		
		if(minDistIndex > -1)
		{
			// The found sound plays only the first time a filtered location appears; later
			// recalculations replace the location silently.
			if(soundLogic != null && filteredLocation == null)
				soundLogic.playSound(TrezrSoundEvents.GPS_FOUND);

			filteredLocation = new Location(filterLocations[minDistIndex].getX(), filterLocations[minDistIndex].getY());
			filteredLocation.setIsAbsolute(true);
		}
	}

	public SoundLogic getSoundLogic() {
		return soundLogic;
	}

	public void setSettings(int difficulty, int size, int gameType) {
		this.difficulty = difficulty;
		this.size = size;
		this.gameType = gameType;
		// Each call makes a new random code, so a code given through setGameCode must be set after
		// this call or it is overwritten.
		this.gameCode = GameUtil.generateName();
	}
	
	public int getSelectedGameType()
	{
		return gameType;
	}

	public void gameEnded(final Context source, final GameController gameController) {
		// Delay before the statistics screen opens: 3000 ms, or 5000 ms for single player.
		int interval = 3000;
		
		if(this.gameType == TrezrSettingsFactory.TYPE_SINGLE)
			interval = 5000;
	final GameHandler handler = this;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				// Runs once on the Timer's own thread and cancels the timer; it re-registers this
				// handler for statistics and copies the finished game's result for
				// getPreviousGameResult.
				timer.cancel();
				Intent i = new	Intent(source, GameStatisticsActivity.class);
				gameActivity.startActivity(i);				
				gameActivity.finish();
				
				gameController.setStatisticsListener(handler);
				previousGameResult = gameController.getPreviousGameResult();
			}},interval);
			
			// Saving the profile and showing the game-over view happen right away, before the
			// delayed switch to statistics.
			gameController.saveProfile();
		
			gameActivity.showGameOver(false);
	}

	public void gameStopped(Context context, MultiPlayerController multiPlayerController) {
		final GameActivity thisActivity = gameActivity;
		
		// The dialog is built on the UI thread because this method may be called from the
		// multiplayer controller's thread.
		thisActivity.runOnUiThread(new Runnable() {
		      public void run() { 
		    	  LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		    	  
		    	  View layout = inflater.inflate(R.layout.common_dialog,
		  				(ViewGroup)thisActivity.findViewById(R.id.layout_root));
		    	  
		    	  TextView text = ((TextView)layout.findViewById(R.id.tvDialogMessage));
		    	  text.setText("Game was ended by the creator");
		    	  
		    	  final Dialog dialog = new Dialog(thisActivity, R.style.dialog);
		    	  dialog.setContentView(layout);
		    	  
		    	  WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		    	  // A dim amount of zero together with the blur flag leaves the game view undimmed
		    	  // behind the message.
		    	  lp.dimAmount=0.0f;
		    	  dialog.getWindow().setAttributes(lp);
		    	  dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		    	  dialog.show();
		    	 
		    	  
		    	  // After 2000 ms the dialog is dismissed and the activity finished back on the UI
		    	  // thread, and the menu music loop is restarted through the application's own
		    	  // handler.
		    	  final Timer timer = new Timer();
		    	  timer.schedule(new TimerTask() {
		    		  public void run(){
		    			  timer.cancel();
		    			  thisActivity.runOnUiThread(new Runnable() {
			    		      public void run() { 
			    		    	  dialog.dismiss();
			    		    	  thisActivity.finish();
			    		    	  ((TrezrHuntApplication)thisActivity.getApplication()).gameHandler.getSoundLogic().startLooping(thisActivity.getApplicationContext(), R.raw.menu_bg);
			    		      	}
			    		      });
		    		  	}
		    		  }, 2000);
		    	  	
		      }
		});
	}

	public TrezrhuntSettings getSettings() {
		return settings;
	}
	
	public GameController getGameController() {
		return gameController;
	}
	
	public Location getCurrentLocation()
	{
		return filteredLocation;
	}

	public void replay(Activity source) {
		initSinglePlayerGameController(source.getApplicationContext());
		// This must follow the controller init, because it hands the stored filtered location to
		// the new controller as its origin, so the earlier calibration is reused without sampling
		// again.
		useCurrentFilterLocation();
		new Thread(gameController).start();
		startGame(source);
		source.finish();
		
	}
	
	

	public void handleChallengeSuccessEvent(TrezrStringEvent trezrStringEvent) {
		// Expects at least two ';'-separated fields; for example "a;b" shows a dialog with "a" and
		// "b", and a value without ';' throws an index error.
		String[] challengeStats = trezrStringEvent.getStringValue().split(";");
		gameActivity.showChallengeDialog(challengeStats[0],challengeStats[1]);		
	}
	
	public void handleTreasureEvent(TrezrStringEvent trezrStringEvent) {
		gameActivity.showTreasureDialog(gameController.getPreviousTreasureStats(), false);
	}

	public void handleBanditTreasureEvent(TrezrStringEvent trezrStringEvent)
	{
		gameActivity.showTreasureDialog(gameController.getPreviousTreasureStats(), true);
	}

	public void setSettings(TrezrhuntSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public void statisticsReceived(TrezrCom.GameSpecificStatisticsData data) {
		//NOP
	}

	@Override
	public void statisticsReady(Statistics data) {
		// Kept until the next game's statistics arrive, and read by getStatistics.
		previousGameStatistics = data;
	}

	public Statistics getStatistics()
	{
		return this.previousGameStatistics;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;		
	}

	public String getGameCode()
	{
		return this.gameCode;
	}

	public void setGameVisibility(TAZ.CreateGameData.GameVisibility gameVisibility) {
		this.gameVisibility = gameVisibility;		
	}
	
	public void setCoopTeamName(String value)
	{
		this.coopTeamName = value;
	}
	
	public String getCoopTeamName()
	{
		return this.coopTeamName;
	}
	
	public void stopController()
	{
		if(gameController != null)
			gameController.stop();
	}
	
	public void gameOverFail() {
		boolean viewMode = true;
		
		// Single-player games show game over in normal mode; every other type uses view mode.
		if(this.gameType == TrezrSettingsFactory.TYPE_SINGLE)
			viewMode = false;
		
		gameActivity.showGameOver(viewMode);
	}
	
	public void showNetworkDelayDialog()
	{
		if(gameActivity != null)
			gameActivity.showNetworkDelayDialog();
	}
	
	public void dismissNetworkDelayDialog()
	{
		if(gameActivity != null)
			gameActivity.dismissNetworkDelayDialog();
	}
	
	public void gameStarting(final Activity sourceActivity) {
		Intent i = new Intent(sourceActivity.getApplicationContext(), GameActivity.class);
		sourceActivity.startActivity(i);				
		sourceActivity.finish();	
	}
}
