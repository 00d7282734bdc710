package net.obvobex.tilefunEssential;

import android.os.Handler;
import android.os.Message;

/**
 * msgUpdateTitle always reposts itself, so once sent it repeats every 500 ms, whatever
 * measureEnabled is.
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
			case TileFunView.msgStartTimer:
				view.game.timer.start();
				
				/* Update title on half-second intervals */
				if (view.measureEnabled)
					sendEmptyMessage(TileFunView.msgUpdateTitle);
				
				/* Loading is finished */
				view.loadTask = null;
				break;
			/* Loop around and update window title for this game */
			case TileFunView.msgUpdateTitle:
				if (view.measureEnabled)
					view.game.setTitle(view.buildScoreText(view.game.bestMoves > 0));
				else
					view.handleMessage(TileFunView.msgSetTitle);
				
				sendEmptyMessageDelayed(TileFunView.msgUpdateTitle, 500);					
				break;
			/* Reset stopwatch and move count for a new puzzle */
			case TileFunView.msgNewPuzzle:
				view.game.timer.reset();
				view.game.moves = 0;
				break;
			/* Pause stopwatch */
			case TileFunView.msgPauseTimer:
				view.game.timer.stop();
				// Refreshes the title at once so a pause shows the frozen time.
				if (view.measureEnabled)
					view.game.setTitle(view.buildScoreText(view.game.bestMoves > 0));
		}
	}

}
