package net.obvobex.tilefunEssential;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Clicking on a row in the High Scores list saves that board size
 * and closes the list.
 */
final class HighScoresClickListener implements AdapterView.OnItemClickListener {
	final HighScores scores;
	
	HighScoresClickListener(HighScores scores) {
		this.scores = scores;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each item is a Cursor at the clicked row, and its columns are read by alias name.
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		int rows = c.getInt(c.getColumnIndex("nrows_formatted"));
		int cols = c.getInt(c.getColumnIndex("ncols_formatted"));
		// Arguments go in columns-then-rows order.
		Prefs.saveGridSize(scores.context, cols, rows);
		scores.setResult(Game.EXIT_GAME);
		scores.finish();
	}
}
