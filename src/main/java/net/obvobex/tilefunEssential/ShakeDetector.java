package net.obvobex.tilefunEssential;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Implements shake detection based on a primitive variance computation.
 * Usage requires one-time initialization, register for sensor events while
 * one is desiring shake callbacks, and ensuring that sensor events are
 * deregistered whenever they are no longer needed.
 *
 */
public final class ShakeDetector {

	/** Called when device is shaken */
	static ShakeCallback callback;
	
	/** Accelerometer used to detect shakes. */
	private static Sensor accelerometer;
	private static SensorManager sensorManager;
	 
	/** We keep a window of the last 8 values for analysis */
	static int[] sampleWindow = new int[8];
	/**
	 * Index of the next slot to write. It wraps to 0 after the last slot.
	 */
	static int sampleIndex = 0;

	/** Samples still to skip before detection starts, counting up to zero */
	static int warmupSamples;
	static long lastShakeTime = 0L;
	/**
	 * Overwritten by start() with the caller's sensitivity.
	 */
	static int shakeThreshold = 1000;
	/** Allows us to gate the frequency at which callbacks are dispatched */
	static int minShakeIntervalMs = 1000;

	/** Keep track of whether we're currently listening for events */
	private static boolean listening = false;
	
	/** Sensor event handler for shakes */
	private static SensorEventListener listener = new AccelerometerListener();
	
	/** One-time initialization.  Releases any previous sensor and looks up
	 *  the accelerometer.
	 */
	public static void init(Context c) {
		// Releasing first means a repeated init never leaves an earlier listener registered.
		ShakeDetector.release();
		sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
	}
	
	/** Stop listening for sensor events.  Returns false if unregistering failed.
	 */
	public static boolean stop() {
		boolean success = true;
		// listening is cleared before unregistering, so a failed unregister still counts as
		// stopped.
		if (listening) {
			listening = false;
			try {
				sensorManager.unregisterListener(listener);
			}
			catch (Exception e) {
				success = false;
			}
		}
		return success;
	}
	 
	/** Start detecting shakes. Call stop() to halt detection.
	 * 
	 * Sensitivity is the variance above which a shake is reported.
	 */
	public static boolean start(ShakeCallback listen, int sensitivity) {
		boolean result;
		
		// While already listening, the earlier callback and sensitivity stay in effect.
		if (listening) {
			result = true;
		} else {
			// Negative by the window length, so the window fills with 8 samples before any shake
			// can be reported.
			warmupSamples = -sampleWindow.length;
			
			// Compared with the scaled variance of the window. Larger values need a harder shake.
			shakeThreshold = sensitivity;

			// Gate callback invocations
			minShakeIntervalMs = 500;

			ShakeDetector.callback = listen;
		
			// Without init(), sensorManager is null and start reports false.
			if (sensorManager != null) {
				listening = sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
				result = listening;
			} else {
				result = false;
			}
		}
		return result;
	} 

    /** Allow resources used by the shake detector to be reclaimed.  The
     * 	detector needs another call to init() before it can be started again.
     */
    public static void release() {
    	stop();
    	// init() must run again before the next start().
    	accelerometer = null;
    	sensorManager = null;
    }
	 
   /** Is accelerometer listener running? */
	public static boolean isListening() {
		return listening;
	}
}
