package net.obvobex.tilefunEssential;

import android.content.DialogInterface;

/**
 * Confirm handler for the main screen: the continue button state is reset before access$100 runs.
 */
final class MainConfirmListener implements DialogInterface.OnClickListener {
	final TileFunMain main;

	MainConfirmListener(TileFunMain main) {
		this.main = main;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		main.resetContinueButton();
		TileFunMain.access$100(main);
	}
}
