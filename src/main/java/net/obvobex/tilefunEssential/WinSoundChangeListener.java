/*
 * Previews a win sound when one is picked in settings: the chosen list value is parsed as a sound
 * number and played, and then the choice is accepted.
 */
package net.obvobex.tilefunEssential;

import android.preference.Preference;

final class WinSoundChangeListener implements Preference.OnPreferenceChangeListener {
	final Prefs prefs;
	WinSoundChangeListener(Prefs prefs) {
		this.prefs = prefs;
	}
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// test sound effect for newly selected value
		int soundResourceId = Integer.parseInt((String) newValue);
		SoundEffects.playSound(soundResourceId);
		// Returning true accepts the new value after the sound has been previewed.
		return true;
	}
}
