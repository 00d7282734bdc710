/*
 * Plays whole games from TileFunMain through Robolectric. Each test presses a main-screen button
 * through TestSupport.startGame, waits for the board to load, and then makes moves by dragging
 * tiles through TileFunView's touch handling. TileGrid is static: tests read it and reset it
 * directly, and its state belongs to whichever Game is live. Results go back to main by passing
 * Game's result code to receiveResult, as the activity stack would. setUp turns animated shuffle
 * off so boards load at once, unless a test turns it back on.
 */
package net.obvobex.tilefunEssential;

import static net.obvobex.tilefunEssential.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/**
 * A whole game from TileFunMain: load, shuffle, play, win, continue, recreate, tile styles, title.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

  private ActivityController<TileFunMain> mainController;
  private TileFunMain main;

  @Before
  public void setUp() {
    // Stored before main starts, so every game below deals its shuffled board without the sliding
    // animation.
    setPrefs("animatedshuffle", "false");
    mainController = startMain();
    main = mainController.get();
  }

  @Test
  public void newGameLoadsAShuffledBoardWithTimeAndMovesAtZero() {
    // Stale moves and time are saved first, so the checks below show that a new game resets them
    // rather than reading them back.
    Prefs.saveMoves(main, 7);
    Prefs.saveElapsedTime(main, 50000);

    Game game = startGame(main, R.id.new_button).get();

    assertNull(TileFunView.loadingDialog);
    // The view is its own touch listener, which is how drag() reaches the game logic.
    assertEquals(game.tileView, shadowOf(game.tileView).getOnTouchListener());
    assertFalse(TileGrid.isSolved());
    for (Cell tile : TileGrid.getTiles()) {
      assertNotNull(tile.image);
    }
    assertEquals(0, game.moves);
    // The bound is under 5 seconds rather than zero because the clock runs while the test idles;
    // the saved 50000 must not carry over.
    assertTrue(game.timer.getElapsedMillis() < 5000);
  }

  @Test
  public void animatedShuffleSlidesTilesWhileTheBoardShows() {
    // With animation on, loadTask stays non-null while tiles slide, so the loop below can step
    // through the shuffle frame by frame.
    setPrefs("animatedshuffle", "true", "prefcols", "2", "prefrows", "2");
    main.findViewById(R.id.new_button).performClick();
    TileFunView view = startNext(main, Game.class).get().tileView;

    Set<String> seen = new HashSet<>();
    // Each idle advances the animation. States are recorded only after the loading dialog closes,
    // so three or more distinct boards show that tiles moved visibly.
    while (view.loadTask != null) {
      idle();
      if (TileFunView.loadingDialog == null) {
        seen.add(TileGrid.toStateString());
      }
    }
    assertTrue("frames seen: " + seen.size(), seen.size() >= 3);
    assertFalse(TileGrid.isSolved());
  }

  @Test
  public void dragsSlideTilesTowardsTheBlankOnly() {
    Game game = startGame(main, R.id.new_button).get();
    TileFunView view = game.tileView;
    TileGrid.resetToSolved(); // tiles 0-7 in order, blank at col 2, row 2
    // These Cell objects are shared with TileGrid, so their col and row fields change in place as
    // moves are made.
    Cell[] tiles = TileGrid.getTiles();

    drag(view, 0, 2, 1, 0); // the row of tiles 6 and 7 slides right
    assertEquals(1, game.moves);
    assertEquals(1, tiles[6].col);
    assertEquals(2, tiles[7].col);
    // The accepted move played click1 through the SoundEffects pool that soundPool() reads.
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click1));

    // Two rejected drags follow; the state string and the move count must both stay unchanged, so
    // a rejected drag costs no move.
    String before = TileGrid.toStateString();
    drag(view, 1, 2, 1, 0); // away from the blank at col 0
    drag(view, 2, 1, 0, 1); // tile 5 down, but there is no blank below it
    assertEquals(before, TileGrid.toStateString());
    assertEquals(1, game.moves);

    drag(view, 0, 1, 0, 1); // tile 3 down into the blank
    assertEquals(2, game.moves);
    assertEquals(2, tiles[3].row);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void winSavesTheScoreAndMainShowsTheNewBest() {
    // Real draw traversals need native graphics mode, which this test's annotation sets.
    setPrefs("measure", "true");
    // The win animation ends, and closes the game, only when frames are drawn as on a device.
    ShadowView.setUseRealDrawTraversals(true);
    ShadowView.setUseRealViewAnimations(true);

    // No earlier 3 x 3 score exists here, so one move at 0 ms becomes the best, and the result
    // code checked below is BEST_TIMES.
    Game game = winInOneMove(0);

    assertTrue(TileGrid.isSolved());
    assertTrue(Prefs.isPuzzleOver(game));
    assertEquals(1, game.scoreDatabase.getBestMoves(game, 3, 3));
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.ff1));
    // Three seconds of looper time lets the win animation run to its end and close the game.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertTrue(game.isFinishing());
    // These ShadowView settings are static, so they are switched back before later tests run.
    ShadowView.setUseRealDrawTraversals(false);
    ShadowView.setUseRealViewAnimations(false);

    assertEquals(Game.BEST_TIMES, shadowOf(game).getResultCode());
    // Passes Game's result to main as the activity stack would, so that main relabels its continue
    // button.
    shadowOf(main).receiveResult(game.getIntent(), shadowOf(game).getResultCode(),
        shadowOf(game).getResultIntent());
    Button continueButton = (Button) main.findViewById(R.id.continue_button);
    assertTrue(continueButton.getText().toString().startsWith("New best time!"));
    continueButton.performClick();
    assertEquals(HighScores.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  /** Starts a new game at 3 x 3, sets the clock, then makes the one move that solves it. */
  private Game winInOneMove(long elapsedMillis) {
    Game game = startGame(main, R.id.new_button).get();
    TileGrid.resetToSolved();
    TileGrid.getTiles()[7].col = 2; // one move from solved: blank at col 1, row 2
    game.timer.setElapsedMillis(elapsedMillis);
    long start = System.currentTimeMillis();
    // Moves the tile at col 2, row 2 one column left into the blank at col 1, which solves the
    // board.
    drag(game.tileView, 2, 2, -1, 0);
    assertTrue("the win held up the UI thread", System.currentTimeMillis() - start < 1500);
    return game;
  }

  @Test
  public void winSavesOnlyAScoreThatBeatsTheBestTimeOrMoves() {
    // With winanimation 0 the result code is already set when winInOneMove returns, with no real
    // drawing needed.
    setPrefs("measure", "true", "winanimation", "0");
    HighScoreDatabase database = new HighScoreDatabase(main);
    // An existing 30 s / 5 move score: a 60 s win in one move beats it on moves only.
    database.saveScore(3, 3, 30000, 5);

    Game game = winInOneMove(60000); // slower, but fewer moves
    assertEquals(Game.BEST_MOVES, shadowOf(game).getResultCode());
    assertEquals(1, database.getBestMoves(game, 3, 3));
    assertEquals(30000, database.getBestTime(game, 3, 3));
    shadowOf(main).receiveResult(game.getIntent(), Game.BEST_MOVES, shadowOf(game).getResultIntent());
    Button continueButton = (Button) main.findViewById(R.id.continue_button);
    assertTrue(continueButton.getText().toString().startsWith("New best moves!"));

    // A second 60 s win in one move ties the best moves and is slower, so nothing is saved and the
    // result is RESULT_CANCELED.
    game = winInOneMove(60000); // beats neither
    assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
    Cursor scores = database.queryScores(game);
    // Two rows remain, 30 s / 5 moves and 60 s / 1 move, because each is better than the other in
    // one measure.
    assertEquals(2, scores.getCount());
    HighScoreDatabase.closeCursorAndDatabase(game, scores);
    // The puzzle is marked over even when the score is not kept.
    assertTrue(Prefs.isPuzzleOver(game));
  }

  @Test
  public void continueResumesTheSavedPuzzleOrStartsANewOne() {
    ActivityController<Game> first = startGame(main, R.id.new_button);
    TileGrid.resetToSolved();
    // One move on the solved board gives a distinct state and a move count of 1 to save.
    drag(first.get().tileView, 1, 2, 1, 0);
    String saved = TileGrid.toStateString();
    // Destroying the game stores its puzzle, moves and time; the board is then reset, so a match
    // after continuing proves that the saved puzzle was reloaded.
    first.pause().stop().destroy();
    long savedTime = Prefs.getElapsedTime(main);
    TileGrid.resetToSolved();

    Game game = startGame(main, R.id.continue_button).get();
    assertEquals(saved, TileGrid.toStateString());
    assertNotNull(TileGrid.parseState(saved));
    assertEquals(1, game.moves);
    // The check is >= rather than equality because the restored clock keeps running.
    assertTrue(game.timer.getElapsedMillis() >= savedTime);

    // Once the puzzle is marked over, continue deals a fresh shuffled board with moves at zero
    // instead of restoring the old one.
    Prefs.setPuzzleOver(main);
    game = startGame(main, R.id.continue_button).get();
    assertFalse(TileGrid.isSolved());
    assertEquals(0, game.moves);
  }

  @Test
  public void recreatedGameContinuesTheSamePuzzle() {
    ActivityController<Game> controller = startGame(main, R.id.new_button);
    String state = TileGrid.toStateString();

    // recreate rebuilds the activity as a configuration change does; the reload must restore the
    // same state rather than shuffle again.
    controller.recreate();
    awaitLoaded(controller.get().tileView);

    assertEquals(state, TileGrid.toStateString());
  }

  @Test
  public void everyTileStyleRendersEveryTile() {
    // The s form with a number picks a built-in picture, as s2 does in SettingsTest.
    for (String style : new String[] {"w", "c", "g", "p", "s3"}) {
      setPrefs("tilestyle", style, "numberedtiles", "true");
      ActivityController<Game> controller = startGame(main, R.id.new_button);
      for (Cell tile : TileGrid.getTiles()) {
        assertNotNull(style, tile.image);
        if (style.equals("p")) {
          assertNotNull(style, tile.overlay);
        }
      }
      assertFalse(controller.get().isFinishing());
      // Of these styles, only g gives the view a bitmap background.
      assertEquals(style, style.equals("g"), controller.get().tileView.getBackground() instanceof BitmapDrawable);
      // Each game is destroyed before the next style starts, so only one Game is live.
      controller.pause().stop().destroy();
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void glassBackgroundTakesAPictureOfTheViewsOwnSize() {
    setPrefs("tilestyle", "g");
    ActivityController<Game> controller = startGame(main, R.id.new_button);
    TileFunView view = controller.get().tileView;
    // A picture exactly the size of the laid-out view is encoded as PNG and then served through a
    // content URI as the current picture.
    Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    controller.pause().stop().destroy();
    Uri uri = Uri.parse("content://media/external/images/media/5");
    shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri,
        () -> new ByteArrayInputStream(png.toByteArray()));
    setPrefs("curpic", uri.toString());

    view = startGame(main, R.id.new_button).get().tileView;
    assertTrue(view.getBackground() instanceof BitmapDrawable);
  }

  @Test
  public void pictureThatCannotBeLoadedFallsBackToTheBird() {
    // Nothing resolves for missing.jpg, so loading the picture fails.
    setPrefs("tilestyle", "p", "curpic", "missing.jpg");

    main.findViewById(R.id.new_button).performClick();
    Game game = startNext(main, Game.class).get();
    // The failed load finishes the game from the load task, so the looper runs until it does.
    while (!game.isFinishing()) {
      idle();
    }

    assertEquals(main.getString(R.string.picture_load_failed), ShadowToast.getTextOfLatestToast());
    // After the failure curpic falls back to bird.jpg.
    assertEquals("bird.jpg", Prefs.getCurPic(game));
    assertTrue(game.isFinishing());
  }

  @Test
  public void titleShowsSizeTimeMovesAndBestWithMeasureOn() {
    setPrefs("measure", "true", "prefcols", "4");
    // saveScore takes columns first, as the 5 x 3 score in HighScoresTest shows, while the title
    // puts rows first, giving 3x4; 83000 ms formats as 00:01:23 and 42 moves as [0042].
    new HighScoreDatabase(main).saveScore(4, 3, 83000, 42);

    Game game = startGame(main, R.id.new_button).get();
    idle();

    String title = game.getTitle().toString();
    // The last seconds digit is left open for time elapsed while idling; moves are padded to four
    // digits in brackets.
    assertTrue(title, title.matches("3x4 00:00:0\\d \\[0000\\]    Best: 00:01:23 \\[0042\\]"));

    setPrefs("measure", "false");
    game = startGame(main, R.id.new_button).get();
    idle();
    // With measure off, the title is the plain app name.
    assertEquals("TileFun", game.getTitle().toString());
  }
}
