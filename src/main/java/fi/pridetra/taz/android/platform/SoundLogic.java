package fi.pridetra.taz.android.platform;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundLogic {

    public static final String VOLUME_CONTROL = "VolumeControl";
    private MediaPlayer player;
    private Context context;
    private SoundPool soundPool;
    private int[] sounds;
    private boolean soundsInPool = false;
    private int MAX_SIMULTANEOUS = 20;

    public SoundLogic(Context con) {
        context = con;
    }

    /**
     * sounds[i] holds the SoundPool id for soundPaths[i].
     */
    public void initSounds(String[] soundPaths) {
        sounds = new int[soundPaths.length];
        soundPool = new SoundPool(MAX_SIMULTANEOUS, AudioManager.STREAM_MUSIC, 0);
        for (int i = 0; i < soundPaths.length; ++i) {
            sounds[i] = soundPool.load(soundPaths[i],1);
        }
        soundsInPool = true;
    }

    public void setSoundPool(SoundPool pool) {
        soundPool = pool;
    }

    public void setSounds(int[] soundResIds) {
        sounds = soundResIds;
        soundsInPool = false;
    }

    public void stopPlaying(int id) {
    }

    /**
     * Sounds loaded by initSounds play from the pool; others each get their own thread and player,
     * released when the sound has played, so sounds can overlap. Any failure, including an index
     * outside sounds, is only printed.
     */
    public void playSound(final int index) {
       Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (soundsInPool) {
                        soundPool.play(sounds[index], 1f, 1f, 1, 0, 1f);
                        return;
                    }
                    MediaPlayer mp = MediaPlayer.create(context, sounds[index]);
                    mp.start();

                    // Keep the thread alive for the length of the sound
                    Thread.sleep(mp.getDuration ());
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

   public void startLooping(Context c, int res) {
   		// The player is created once, so later calls with a different res keep looping the first
   		// sound.
   		if (player == null) {
   			player = MediaPlayer.create(c, res);
   			player.setLooping(true);
   		}
   		if (!player.isPlaying()) {
   			player.start();
   		}
   }

    public void stopLooping() {
        if (player != null && player.isPlaying()) {
            // Pausing rather than stopping lets startLooping resume with start().
            player.pause();
        }
    }

    public void playTone(int tune, int duration, int volume) {
    }
}
