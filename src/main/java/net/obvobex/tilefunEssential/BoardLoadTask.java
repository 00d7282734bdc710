package net.obvobex.tilefunEssential;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Loads the board off the UI thread; every publishProgress code reaches view.handleMessage on the
 * UI thread through onProgressUpdate.
 */
final class BoardLoadTask extends AsyncTask {
	final TileFunView view;

	BoardLoadTask(TileFunView view) {
		this.view = view;
	}
	
	private Integer loadBoard(Context... params) {
		Context context = params[0];
		String tileStyle = Prefs.getTileStyle(context);
		String overlayColor = "Red";
		Uri curPic = null;
		
		/* Tile style "s" is loaded as "p" */
		if (tileStyle.equals("s"))
			tileStyle = "p";
		
		publishProgress(new Integer[]{TileFunView.msgDisableTouch});
		
		try {
			publishProgress(new Integer[]{TileFunView.msgSetTitle});
			
			// Read before any shuffle, since the title updates started by msgStartTimer show
			// bestMoves.
			view.game.bestMoves = view.game.scoreDatabase.getBestMoves(view.game, view.columns, view.rows);
			view.game.bestTime = view.game.scoreDatabase.getBestTime(view.game, view.columns, view.rows);
			
			if (tileStyle == "p") {
				String curFilePath = Prefs.getCurPic(context);

				// Without a saved picture path the style falls back to "w".
				if (curFilePath == null)
					tileStyle = "w";
				else
					curPic = Uri.parse(curFilePath);
				
				if (curPic == null)
					tileStyle = "w";
			}
			
			/* Set suffix for desired bitmap */
			String suffix = "Tile";
			if (tileStyle == "p")
				suffix = "TileAlpha";
			else if (tileStyle == "g")
				suffix = "TileAlpha2";
			
			Cell[] renderedTiles = TileGrid.render(context, view.tileWidth, view.tileHeight, tileStyle,
					suffix, "Tile" + overlayColor, "Number", ".png", curPic);
			
			// A null render result ends loading early with msgDismissDialog and msgPictureFailed,
			// skipping the shuffle and the stopwatch start.
			if (renderedTiles == null) {
				publishProgress(new Integer[]{TileFunView.msgDismissDialog});
				publishProgress(new Integer[]{TileFunView.msgPictureFailed});
				return 0;
			}
			
			/* Don't wait if Continue button pressed on game menu */
			if (view.game.gameMode != TileFunMain.CURRENT) {
				view.handler.sendEmptyMessage(TileFunView.msgNewPuzzle);
	    		view.game.showingBest = false;
				
				/* Animate the shuffle only for boards within the animation limit */
	    		if (!view.animatedShuffle || view.rows*view.columns > Prefs.getAnimationLimit()) {
	    			// Seven moves per cell, e.g. a 4x4 board gets 112 shuffle moves.
	    			TileGrid.shuffle(view.rows*view.columns*7);
	    			publishProgress(new Integer[]{TileFunView.msgDismissDialog});
	    		} else {
	        		publishProgress(new Integer[]{TileFunView.msgDismissDialog});
					view.state = RedrawMode.ALL;
					publishProgress(new Integer[]{TileFunView.msgRedraw});

					/* Show the solved grid for a moment before shuffling */
					try { Thread.sleep(1000); }
					catch (InterruptedException e) {
						// When interrupted, shuffle instantly and finish loading; returning here
						// skips the final redraw and msgStartTimer.
						publishProgress(new Integer[]{TileFunView.msgEnableTouch});
						TileGrid.shuffle(view.rows*view.columns*7);
						
						publishProgress(new Integer[]{TileFunView.msgSavePrefs});
						view.game.setCurrentMode();
						return 0;
					}
	    			
	    			// Start the slide animation from the empty cell.
	    			GridPosition prevPoint = TileGrid.moveBlank(TileGrid.findEmptyCell(), true);
	    			
	    			/* Shuffle grid with a slide animation */
	    			for (int aniMoves = view.columns*view.rows*7; aniMoves > 0; aniMoves--) {
	    				// One blank move per 100 ms frame, redrawn after each, with the same move
	    				// count as the instant shuffle.
	    				prevPoint = TileGrid.moveBlank(prevPoint, false);
	    				try { Thread.sleep(100); }
	    				catch (InterruptedException e) {
	    					publishProgress(new Integer[]{TileFunView.msgEnableTouch});
	    					TileGrid.shuffle(view.rows*view.columns*7);
	    					
	    					publishProgress(new Integer[]{TileFunView.msgSavePrefs});
	    					view.game.setCurrentMode();
	    					return 0;
	    				}
	    				publishProgress(new Integer[]{TileFunView.msgRedraw});
	    			}
	    	    }
				
				// A shuffle can end on the solved order, so single moves repeat until it does not.
				while (TileGrid.isSolved())
					TileGrid.shuffle(1);
				
				publishProgress(new Integer[]{TileFunView.msgSavePrefs});
				view.game.setCurrentMode();
			} else {
				publishProgress(new Integer[]{TileFunView.msgDismissDialog});
			}

			/* Update grid */
			view.state = RedrawMode.ALL;
			publishProgress(new Integer[]{TileFunView.msgRedraw});
    		publishProgress(new Integer[]{TileFunView.msgEnableTouch});
			view.handler.sendEmptyMessage(TileFunView.msgStartTimer);
		} catch (Exception e) {
    		// Any failure while loading still sends msgEnableTouch and returns without starting the
    		// stopwatch.
    		publishProgress(new Integer[]{TileFunView.msgEnableTouch});
			return 0;
		}
		// The result is always 0 and carries no success flag.
		return 0;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		// The first argument passed to execute must be a Context.
		return loadBoard((Context) params[0]);
	}
	
	@Override
    protected final void onProgressUpdate(Object... progress) {
		view.handleMessage(((Integer[]) progress)[0]);
	}
}
