package net.obvobex.tilefunEssential;

import android.content.DialogInterface;

/**
 * Confirm handler for the main screen: resets the continue button, then starts a new random game.
 */
final class MainConfirmListener implements DialogInterface.OnClickListener {
	final TileFunMain main;

	MainConfirmListener(TileFunMain main) {
		this.main = main;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		main.resetContinueButton();
		main.startGame(TileFunMain.RANDOM);
	}
}
