/*
 * Static sound player shared across the app. init builds a two-stream SoundPool on the music
 * stream, loadSound maps caller keys to loaded sample ids, playSound plays a key at the current
 * music stream volume, and release frees the pool. Load and play calls made before init or after
 * release are ignored, as are keys of 0 or below.
 */
package net.obvobex.tilefunEssential;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public final class SoundEffects {
	private static Context mContext;
	private static SoundPool mSoundPool = null;
	private static AudioManager mAudioManager;
	private static HashMap mSoundPoolMap; // Save loaded sound id's.
	
	public static void init(Context context) {
        if (context != null) {
        	mContext = context;
    		mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            mSoundPoolMap = new HashMap();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
	}
	
	public static void routeVolumeControl(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);	
	}
	
	public static void loadSound(int key, int resId) {
		if ((key > 0) && (mSoundPoolMap != null) && (mSoundPool != null))
			mSoundPoolMap.put(key, mSoundPool.load(mContext, resId, 1));
	}
	
	public static void playSound(int key) {
        if (key > 0 && mSoundPoolMap != null && mSoundPool != null) {
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSoundPool.play((Integer) mSoundPoolMap.get(key), volume, volume, 1, 0, 1f);
        }
    }
	
	public static void release() {
        if (mSoundPool != null) {
        	mSoundPool.release();
        	// Clearing both fields turns later loadSound and playSound calls into no-ops until
        	// init runs again.
        	mSoundPool = null;
        	mSoundPoolMap = null;
        }
	}
}
