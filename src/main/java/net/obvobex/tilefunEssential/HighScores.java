package net.obvobex.tilefunEssential;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.SimpleCursorAdapter;

/**
 * This Activity displays high scores and related information.
 */
public class HighScores extends ListActivity  {
  
  private Cursor cursor = null;
  private HighScoreDatabase scoreDatabase = null;
  Context context = this;
  
  // These arrays are used to display the database columns in the list.
  private static final String[] columnNames =
    HighScoreDatabase.getFormattedColumns();
  /**
   * Must list one view per entry of columnNames, in the same order: rows, cols, time, moves, date.
   */
  private static final int[] viewIds = {R.id.nrows, R.id.ncols, R.id.time,
      R.id.moves, R.id.date};
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.highscores);
    
    // Open database and query scores.
    scoreDatabase = new HighScoreDatabase(this);
    this.cursor = scoreDatabase.queryScores(this);
    
    // If the query yields no cursor, the list gets no adapter and no click listener.
    if (cursor != null) {
      setListAdapter(new SimpleCursorAdapter(this, R.layout.highscores_item,
          cursor, columnNames, viewIds));
      getListView().setOnItemClickListener(new HighScoresClickListener(this));
    }
    
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Here we close our connection.
    if (scoreDatabase != null) {
      HighScoreDatabase.closeCursorAndDatabase(this, cursor);
    }
  }
  
  /**
   * Exit on Menu key.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    switch(keyCode) {
      // The Menu key closes this screen; all other keys get the default handling.
      case KeyEvent.KEYCODE_MENU:
        finish();
        handled = true;
        break;
    }
    
    return handled || super.onKeyDown(keyCode, event);
  }
  
}
