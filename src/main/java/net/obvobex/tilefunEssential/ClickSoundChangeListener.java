/*
 * Previews a click sound when one is picked in settings: the new list value is parsed as a sound
 * number and played, and then the value is accepted for storing.
 */
package net.obvobex.tilefunEssential;

import android.preference.Preference;

final class ClickSoundChangeListener implements Preference.OnPreferenceChangeListener {
	final Prefs prefs;
	ClickSoundChangeListener(Prefs prefs) {
		this.prefs = prefs;
	}
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// test sound effect for newly selected value
		int soundResourceId = Integer.parseInt((String) newValue);
		SoundEffects.playSound(soundResourceId);
		// Returning true stores the value. A non-numeric value throws in parseInt before this
		// line.
		return true;
	}
}
