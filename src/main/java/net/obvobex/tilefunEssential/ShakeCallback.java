package net.obvobex.tilefunEssential;

/**
 * Simple callback interface used to respond to a shake event.
 *
 */
public interface ShakeCallback {
	/**
	 * Called from AccelerometerListener at most once per minShakeIntervalMs.
	 */
	void onShake();
}
