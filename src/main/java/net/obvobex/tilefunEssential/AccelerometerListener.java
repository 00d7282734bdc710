package net.obvobex.tilefunEssential;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Shake logic for the ShakeDetector.
 *
 */
final class AccelerometerListener implements SensorEventListener {
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	// Store the squared acceleration in a window of 8 samples, compute the
	// variance of the window and report a shake when it exceeds the threshold.

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// Readings are truncated to int before squaring. A reading of (0, 9.8, 0) gives a2 = 81.
		int ax = (int) event.values[0];
		int ay = (int) event.values[1];
		int az = (int) event.values[2];

		int a2 = ax*ax + ay*ay + az*az ;

		if (ShakeDetector.sampleIndex < ShakeDetector.sampleWindow.length) {
			ShakeDetector.sampleWindow[ShakeDetector.sampleIndex++] = a2;
		} else {
			ShakeDetector.sampleIndex = 0;
			ShakeDetector.sampleWindow[ShakeDetector.sampleIndex++] = a2;
		}

		// mean of the window (divide by 8)
		int asum = 0;
		for (int t : ShakeDetector.sampleWindow) {
			asum += t;
		}
		// Shifting by 3 divides by 8, matching the window length. Both shifts must change if the
		// window size changes.
		int asum_N = asum >> 3;

		// variance of the window
		int s2 = 0;
		for (int a : ShakeDetector.sampleWindow) {
			s2 += (a - asum_N) * (a - asum_N);
		}
		int s2_scaled = s2 >> 3;

		// No shake is reported until the warm-up count reaches zero.
		if (ShakeDetector.warmupSamples >= 0) {
			if (s2_scaled > ShakeDetector.shakeThreshold) {
				final long now = System.currentTimeMillis();
				// Shakes closer together than minShakeIntervalMs are dropped.
				if (now - ShakeDetector.lastShakeTime > ShakeDetector.minShakeIntervalMs) {
					ShakeDetector.lastShakeTime = now;
					ShakeDetector.callback.onShake();
				}
			}
		} else {
			ShakeDetector.warmupSamples++;
		}
	}
}
