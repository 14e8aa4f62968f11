package fi.pridetra.taz.android.trezrhunt;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TrezrHuntApplication extends Application {
	public GameHandler gameHandler;
	public volatile boolean online;

	// Controls whether this is the multiplayer version or local
	public static final boolean MULTIPLAYER_VERSION = false;
	/**
	 * Length of the sounds array, so sound effect ids must stay below 16.
	 */
	private static final int SOUND_EFFECT_COUNT = 16;
	/**
	 * Most streams the SoundPool plays at the same time.
	 */
	private static final int MAX_CONCURRENT_SOUNDS = 10;

	public boolean firstRun = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// Get and store the GameHandler
		DbManager manager = new DbManager(getApplicationContext(),
				MULTIPLAYER_VERSION);
		gameHandler = new GameHandler(manager, getApplicationContext());
		gameHandler.initLocationProvider((LocationManager) getSystemService(LOCATION_SERVICE));
		// Must run after gameHandler is set, because it hands the pool to the handler's sound
		// logic.
		initSounds();

		
		 ConnectivityManager dataManager;  
		 dataManager  = (ConnectivityManager)  
		    getSystemService(Context.CONNECTIVITY_SERVICE);  
		 Method dataMtd;
		// Turns on mobile data through reflection; any failure is only printed and startup carries
		// on.
		try {
			dataMtd = ConnectivityManager.class  
			 .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);  
			 dataMtd.setAccessible(true);  
			 dataMtd.invoke(dataManager, true);  
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}  
		
		// Refreshes online every 2 seconds for the life of the process, so readers may see a value
		// up to that old.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					online = isOnline();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void initSounds() {
		SoundPool sp = new SoundPool(MAX_CONCURRENT_SOUNDS,
				AudioManager.STREAM_MUSIC, 0);
		// Indexed by sound effect id
		int[] sounds = new int[SOUND_EFFECT_COUNT];
		// Slots 0 and 15 stay 0, so those ids have no sound.
		sounds[1] = R.raw.jewel_collected;
		sounds[2] = R.raw.out_of_gamearea;
		sounds[3] = R.raw.bandit_digged;

		sounds[4] = R.raw.treasure_digged;
		sounds[5] = R.raw.mine_hit;
		sounds[6] = R.raw.mine_set;
		sounds[7] = R.raw.gps_found;
		sounds[8] = R.raw.ghost_hit;
		sounds[9] = R.raw.game_over_fail;
		sounds[10] = R.raw.game_over_win;
		sounds[11] = R.raw.new_mission;
		sounds[12] = R.raw.mission_success;
		sounds[13] = R.raw.game_start;

		sounds[14] = R.raw.trezr_open;

		gameHandler.getSoundLogic().setSoundPool(sp);
		gameHandler.getSoundLogic().setSounds(sounds);
	}
	/**
	 * A network that is still connecting also counts as online; only a missing or disconnected one
	 * gives false.
	 */
	public boolean isOnline() {
		boolean connected=true;
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	    	Log.d("Network", "connected");
	    	connected=true;
	    }
	    else if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	Log.d("Network", "connected or connecting");
	    	connected=true;

	    }
	    else {
	    	Log.d("Network","Not connected");
	    	connected=false;

	    }
	    return connected;
	}
}
