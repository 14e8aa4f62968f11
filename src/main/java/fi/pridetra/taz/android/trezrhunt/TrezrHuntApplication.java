/*
 * Builds process-wide game state when the Android application starts: a database manager, the
 * GameHandler given the system location service, and the sound effects loaded into its sound
 * logic. It then tries to turn mobile data on through reflection and starts a thread that
 * refreshes the online flag every two seconds. The GameHandler and online flag are public fields,
 * readable wherever this Application instance is available.
 */
package fi.pridetra.taz.android.trezrhunt;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TrezrHuntApplication extends Application {
	public GameHandler gameHandler;
	/**
	 * Written by the polling thread; volatile makes each write visible to other threads reading
	 * the field.
	 */
	public volatile boolean online;

	// Controls whether this is the multiplayer version or local
	public static final boolean MULTIPLAYER_VERSION = false;
	/**
	 * Size of the sound table, so every TrezrSoundEvents constant used in initSounds must be below
	 * 16.
	 */
	private static final int SOUND_EFFECT_COUNT = 16;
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
		// Must follow GameHandler creation, because initSounds passes the pool and table to its
		// sound logic.
		initSounds();

		
		 ConnectivityManager dataManager;  
		 dataManager  = (ConnectivityManager)  
		    getSystemService(Context.CONNECTIVITY_SERVICE);  
		 Method dataMtd;
		// Looks up setMobileDataEnabled(boolean) on ConnectivityManager and calls it with true;
		// any failure, including a missing method, is only printed and startup carries on.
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
		
		// Loops without end, so the thread runs for the life of the process; an interrupt is
		// printed and polling continues.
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
		// Up to 10 sounds play at once on the music stream; the last argument is the sample-rate
		// conversion quality.
		SoundPool sp = new SoundPool(MAX_CONCURRENT_SOUNDS,
				AudioManager.STREAM_MUSIC, 0);
		// Indexed by sound effect id
		int[] sounds = new int[SOUND_EFFECT_COUNT];
		// Entries are raw resource ids from R.raw; slots never assigned stay 0.
		sounds[TrezrSoundEvents.GEM_COLLECTED] = R.raw.jewel_collected;
		sounds[TrezrSoundEvents.OUT_OF_GAMEAREA] = R.raw.out_of_gamearea;
		sounds[TrezrSoundEvents.BANDIT_DIGGED] = R.raw.bandit_digged;

		sounds[TrezrSoundEvents.TREASURE_DIGGED] = R.raw.treasure_digged;
		sounds[TrezrSoundEvents.MINE_HIT] = R.raw.mine_hit;
		sounds[TrezrSoundEvents.MINE_SET] = R.raw.mine_set;
		sounds[TrezrSoundEvents.GPS_FOUND] = R.raw.gps_found;
		sounds[TrezrSoundEvents.GHOST_HIT] = R.raw.ghost_hit;
		sounds[TrezrSoundEvents.GAME_OVER_FAIL] = R.raw.game_over_fail;
		sounds[TrezrSoundEvents.GAME_OVER_WIN] = R.raw.game_over_win;
		sounds[TrezrSoundEvents.NEW_CHALLENGE] = R.raw.new_mission;
		sounds[TrezrSoundEvents.CHALLENGE_SUCCEEDED] = R.raw.mission_success;
		sounds[TrezrSoundEvents.GAME_START] = R.raw.game_start;

		sounds[TrezrSoundEvents.TREASURE_OPEN] = R.raw.trezr_open;

		gameHandler.getSoundLogic().setSoundPool(sp);
		gameHandler.getSoundLogic().setSounds(sounds);
	}
	public boolean isOnline() {
		// The starting true is always overwritten by one of the three branches below.
		boolean connected=true;
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Null network info means no active network and falls to the last branch; a network that
	    // is still connecting also counts as online.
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
