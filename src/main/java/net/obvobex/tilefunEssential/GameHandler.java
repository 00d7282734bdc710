package net.obvobex.tilefunEssential;

import android.os.Handler;
import android.os.Message;

/**
 * Case 14 always reposts itself, so once sent it repeats every 500 ms, whatever measureEnabled is.
 */
final class GameHandler extends Handler {
	final TileFunView view;

	GameHandler(TileFunView view) {
		this.view = view;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			/* Start/Resume stopwatch */
			case 13:
				view.game.timer.start();
				
				/* Update title on half-second intervals */
				if (view.measureEnabled)
					sendEmptyMessage(14);
				
				/* Loading is finished */
				view.loadTask = null;
				break;
			/* Loop around and update window title for this game */
			case 14:
				if (view.measureEnabled)
					view.game.setTitle(view.buildScoreText(view.game.bestMoves > 0));
				else
					view.handleMessage(3);
				
				sendEmptyMessageDelayed(14, 500);					
				break;
			/* Reset stopwatch and move count for a new puzzle */
			case 10:
				view.game.timer.reset();
				view.game.moves = 0;
				break;
			/* Pause stopwatch */
			case 11:
				view.game.timer.stop();
				// Refreshes the title at once so a pause shows the frozen time.
				if (view.measureEnabled)
					view.game.setTitle(view.buildScoreText(view.game.bestMoves > 0));
		}
	}

}
