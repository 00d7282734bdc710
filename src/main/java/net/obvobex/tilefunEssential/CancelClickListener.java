/*
 * Dialog button listener that cancels the dialog it belongs to, whichever button was pressed.
 */
package net.obvobex.tilefunEssential;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final TileFunMain main;

	CancelClickListener(TileFunMain main) {
		this.main = main;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
