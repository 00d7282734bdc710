/*
 * Saves four scores in setUp, then opens HighScores from main's menu and checks the row order, the
 * rule for when a new score replaces old ones, and what picking a row does. Picking a row finishes
 * the list with a result, and main acts on it: it starts a game at that size at once, or asks
 * first when a puzzle is unfinished. pickRow hands the list's result code to main by hand, as the
 * activity stack would.
 */
package net.obvobex.tilefunEssential;

import static net.obvobex.tilefunEssential.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The high score list from the main menu, picking a size from it, and the scores it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {

  private TileFunMain main;

  @Before
  public void setUp() {
    main = startMain().get();
    HighScoreDatabase database = new HighScoreDatabase(main);
    database.saveScore(3, 3, 90000, 30);
    database.saveScore(4, 4, 200000, 80);
    database.saveScore(5, 3, 100000, 50);
    // A second 3 x 3 score, faster but with more moves than 90 s / 30, so both are kept.
    database.saveScore(3, 3, 60000, 40);
  }

  private HighScores openFromMenu() {
    shadowOf(main).clickMenuItem(R.id.highscores);
    ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
    // The list must be started for a result under HIGHSCORES, because picking a row works through
    // main's result handling.
    assertEquals(TileFunMain.HIGHSCORES, request.requestCode);
    return startNext(main, HighScores.class).get();
  }

  /** Picks a row of the list opened from the menu and hands the list's result to main. */
  private HighScores pickRow(int position) {
    HighScores scores = openFromMenu();
    ListView list = scores.getListView();
    // getChildAt(0) only fills the view argument; the position and id select the row.
    list.performItemClick(list.getChildAt(0), position, list.getItemIdAtPosition(position));
    // Main receives HighScores' result code with a fresh intent and no extras.
    shadowOf(main).receiveResult(new Intent(main, HighScores.class), shadowOf(scores).getResultCode(), null);
    return scores;
  }

  private static String row(ListView list, int position) {
    // The row view is built straight from the adapter, so no laid-out list is needed.
    View item = list.getAdapter().getView(position, null, list);
    StringBuilder text = new StringBuilder();
    for (int id : new int[] {R.id.nrows, R.id.ncols, R.id.time, R.id.moves}) {
      text.append(((TextView) item.findViewById(id)).getText()).append('|');
    }
    // The date is only required to be non-empty, since it depends on when the score was saved.
    assertFalse(((TextView) item.findViewById(R.id.date)).getText().toString().isEmpty());
    return text.toString();
  }

  @Test
  public void listShowsLargerBoardsFirstThenFastest() {
    ListView list = openFromMenu().getListView();

    assertEquals(4, list.getAdapter().getCount());
    // Larger boards lead: 4 x 4 (16 cells), then 5 x 3 (15), then 3 x 3 (9); within 3 x 3 the 60 s
    // score comes before the 90 s one. For example, 200000 ms shows as 00:03:20.
    assertEquals(" 4| 4|00:03:20|[0080]|", row(list, 0));
    assertEquals(" 3| 5|00:01:40|[0050]|", row(list, 1));
    assertEquals(" 3| 3|00:01:00|[0040]|", row(list, 2));
    assertEquals(" 3| 3|00:01:30|[0030]|", row(list, 3));
  }

  @Test
  public void newScoreReplacesOnlyScoresNoBetterInTimeAndMoves() {
    HighScoreDatabase database = new HighScoreDatabase(main);
    database.saveScore(3, 3, 50000, 35); // beats 60 s / 40 moves, not 90 s / 30 moves

    Cursor cursor = database.queryScores(main);
    // Still four rows: 50 s / 35 replaced 60 s / 40, and 90 s / 30 stayed.
    assertEquals(4, cursor.getCount());
    HighScoreDatabase.closeCursorAndDatabase(main, cursor);
    assertEquals(50000, database.getBestTime(main, 3, 3));
    assertEquals(30, database.getBestMoves(main, 3, 3));
    // A size with no scores gives 0.
    assertEquals(0, database.getBestMoves(main, 6, 6));
  }

  @Test
  public void pickingARowStartsThatSizeAtOnceWhenThePuzzleIsOver() {
    // With the puzzle over, main starts the picked size without a dialog.
    Prefs.setPuzzleOver(main);

    // Row 1 is the 5 x 3 score, so its size becomes both the preferred and the current size.
    HighScores scores = pickRow(1);

    assertTrue(scores.isFinishing());
    assertEquals(5, Prefs.getPrefCols(main));
    assertEquals(3, Prefs.getPrefRows(main));
    Intent game = shadowOf(main).getNextStartedActivity();
    assertEquals(TileFunMain.RANDOM, game.getIntExtra("net.mat.tilefun.gamemode", -1));
    assertEquals(5, Prefs.getCurCols(main));
  }


  @Test
  public void pickingARowAsksFirstWhenAPuzzleIsUnfinished() {
    // Stores an unfinished puzzle, which makes main ask before starting the picked size.
    Prefs.savePuzzleStatus(main, "1:0:0:0:2:0:0:1:1:1:2:1:0:2:1:2:");

    pickRow(0);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The negative button starts nothing and closes the dialog.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(shadowOf(main).getNextStartedActivity());
    assertFalse(dialog.isShowing());

    pickRow(0);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent game = shadowOf(main).getNextStartedActivity();
    assertEquals(Game.class.getName(), game.getComponent().getClassName());
    assertEquals(TileFunMain.RANDOM, game.getIntExtra("net.mat.tilefun.gamemode", -1));
    // Row 0 is the 4 x 4 score, so the game started after the positive button uses 4 columns.
    assertEquals(4, Prefs.getCurCols(main));
  }

  @Test
  public void menuKeyClosesTheList() {
    HighScores scores = openFromMenu();
    // The menu key closes the list.
    scores.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    assertTrue(scores.isFinishing());
  }
}
