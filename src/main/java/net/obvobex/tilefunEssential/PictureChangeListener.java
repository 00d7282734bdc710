package net.obvobex.tilefunEssential;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

/**
 * Saves a built-in picture, or lets the user choose one of their own.
 */
final class PictureChangeListener implements Preference.OnPreferenceChangeListener {
	final Prefs prefs;
	private final Context context;
	
	PictureChangeListener(Prefs prefs, Context context) {
		this.prefs = prefs;
		this.context = context;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// "s" plus a digit selects a built-in asset. Unknown digits fall back to bird.jpg.
		if (((String) newValue).startsWith("s")) {
			switch (((String) newValue).charAt(1)) {
				case '1':  Prefs.saveCurPic(context, "bird.jpg"); break;
				case '2':  Prefs.saveCurPic(context, "lion.jpg"); break;
				case '3':  Prefs.saveCurPic(context, "kitten.jpg"); break;
				case '4':  Prefs.saveCurPic(context, "beach.jpg"); break;
				case '5':  Prefs.saveCurPic(context, "flower.jpg"); break;
				default:   Prefs.saveCurPic(context, "bird.jpg"); break;  // reasonable default
			}
		}
		else if (((String) newValue).equals("p")) {
			// "p" opens a system chooser for any image. The result returns to prefs with request
			// code SELECT_PICTURE.
			Intent choosePictureIntent = new Intent();    
			choosePictureIntent.setType("image/*");
			choosePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
			prefs.startActivityForResult(
					Intent.createChooser(
							choosePictureIntent,
							prefs.getString(R.string.select_picture)),
							Prefs.SELECT_PICTURE);
		}
		// Every value is accepted, including ones that match neither branch.
		return true;
	}
}
