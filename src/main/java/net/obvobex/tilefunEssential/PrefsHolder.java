package net.obvobex.tilefunEssential;

/**
 * Holds a reference to the preferences activity.
 */
final class PrefsHolder {
	/**
	 * Final, so the holder always refers to the same Prefs instance.
	 */
	final Prefs prefs;
	PrefsHolder(Prefs prefs) {
		this.prefs = prefs;
	}
}
