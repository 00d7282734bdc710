/*
 * Opens the app by loading the sound effects. Its buttons and menu then start Game in CURRENT or
 * RANDOM mode, or open Prefs, HighScores or an image chooser. onActivityResult turns the codes
 * those activities return into the next step. The continue button doubles as a best-score display;
 * while it shows a score, a click opens the high-scores list instead of resuming the puzzle.
 */
package net.obvobex.tilefunEssential;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * This is the splash screen Activity for TileFun.
 */
public class TileFunMain extends Activity implements View.OnClickListener {
  
  // Game modes.
  static final int CURRENT = 1;
  /**
   * Passed to Game in the net.mat.tilefun.gamemode extra; Game throws on any other value.
   */
  static final int RANDOM = 0;
  
  // Request code for the high scores list.
  static final int HIGHSCORES = 43;
  
  private Button continueButton;
  
  /**
   * Set by showBestScore and cleared by resetContinueButton; decides what a click on the continue
   * button does.
   */
  private boolean showingBest = false;
  /**
   * The button's unshrunk text size in pixels, used by resetContinueButton to undo the shrink
   * applied by showBestScore.
   */
  private float textSize;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    // Sound effects.
    SoundEffects.init(this);
    // Slots 1 to 5 hold click sounds and slots 11 to 13 hold finish sounds; the Prefs defaults 1
    // and 11 pick from these, and onDestroy releases them all.
    SoundEffects.loadSound(1, R.raw.click1);
    SoundEffects.loadSound(2, R.raw.click2);
    SoundEffects.loadSound(3, R.raw.click3);
    SoundEffects.loadSound(4, R.raw.click4);
    SoundEffects.loadSound(5, R.raw.click5);
    SoundEffects.loadSound(11, R.raw.ff1);
    SoundEffects.loadSound(12, R.raw.ff2);
    SoundEffects.loadSound(13, R.raw.ff3);
    
    continueButton = (Button) findViewById(R.id.continue_button);
    continueButton.setOnClickListener(this);

    textSize = continueButton.getTextSize();
    
    findViewById(R.id.new_button).setOnClickListener(this);
    findViewById(R.id.options_button).setOnClickListener(this);
    findViewById(R.id.exit_button).setOnClickListener(this);
  }
  
  /*
   * Menu stuff.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId()) {
      case R.id.settings:
        startActivity(new Intent(TileFunMain.this, Prefs.class));
        handled = true;
        break;
      case R.id.about:
        startActivity(new Intent(TileFunMain.this, About.class));
        handled = true;
        break;
      case R.id.highscores:
        startActivityForResult(
            new Intent(TileFunMain.this, HighScores.class), HIGHSCORES);
        handled = true;
        break;
      case R.id.picture: {
        Intent intent = new Intent();
        // The chooser's result returns under SELECT_PICTURE, and its URI is stored as curpic.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
            Intent.createChooser(intent, getResources().getString(
                R.string.select_picture)), Prefs.SELECT_PICTURE);
        break;
      }
    }
    
    return handled;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    SoundEffects.release();
  }
  
  final void resetContinueButton() {
    continueButton = (Button) findViewById(R.id.continue_button);
    continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    continueButton.setText(getResources().getText(R.string.continue_label));
    showingBest = false;
  }
  
  final void startGame(int gameMode) {
    
    int cols, rows;
    // Checked with the same rules Game applies in onCreate, so a bad size fails here before
    // launch; RANDOM first copies the preferred size into the current grid.
    switch (gameMode) {
      case CURRENT:
        cols = Prefs.getCurCols(this);
        rows = Prefs.getCurRows(this);
        break;
      case RANDOM:
        cols = Prefs.getPrefCols(this);
        rows = Prefs.getPrefRows(this);
        
        // Save the preferred grid size as the size of the current puzzle.
        Prefs.saveCurrentGrid(this, cols, rows);
        break;
      default:
        throw new RuntimeException("Invalid gameMode: " + gameMode);
    }
    
    if (cols <= 1 || rows <= 1) {
      throw new RuntimeException("Program Logic Error: Illegal Cols, Rows: "
          + cols + ", " + rows);
    }
    
    Intent gameIntent = new Intent(this, Game.class);
    gameIntent.putExtra("net.mat.tilefun.gamemode", gameMode);
    // Game's results come back with request code GAME, which onActivityResult handles in its
    // default branch.
    startActivityForResult(gameIntent, Game.GAME);
  }
  
  private void showBestScore(String which, String best) {
    
    continueButton = (Button) findViewById(R.id.continue_button);
    textSize = continueButton.getTextSize();
    // Re-reads the size before shrinking it to 70%, e.g. 20 px becomes 14 px.
    continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.7f);
    int showId = which.equals("best_time") ? R.string.best_time_label :
      which.equals("best_moves") ? R.string.best_moves_label : 0;
    
    continueButton.setText(getResources().getText(showId) + best);
    showingBest = true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case HIGHSCORES:
        switch (resultCode) {
          case Game.EXIT_GAME:
            // A finished puzzle is replaced at once, while an unfinished one is discarded only
            // after confirmation in a dialog.
            if (Prefs.isPuzzleOver(this)) {
              // Create a new random puzzle.
              resetContinueButton();
              startGame(RANDOM);
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage(R.string.ask_for_new_game)
                  .setPositiveButton(R.string.yes,
                      new MainConfirmListener(this))
                  .setNegativeButton(R.string.no,
                      new CancelClickListener(this));
              AlertDialog dialog = builder.create();
              dialog.show();
            }
            break;
        }
        break;
      case Prefs.SELECT_PICTURE:
        switch (resultCode) {
          case RESULT_OK:
            Prefs.saveCurPic(this, data.getData().toString());
            break;
        }
        break;
      default:
        switch (resultCode) {
          // SHOW_PREFERENCES follows a layout setting change in Game and relaunches the same
          // puzzle, while SHAKE starts a new random one; other codes, including RESULT_OK, do
          // nothing.
          case Game.SHOW_PREFERENCES:
            startGame(CURRENT);
            break;
          case Game.BEST_TIMES:
            showBestScore("best_time", data.getStringExtra("best_time"));
            break;
          case Game.BEST_MOVES:
            showBestScore("best_moves", data.getStringExtra("best_time"));
            break;
          case Game.SHAKE:
            startGame(RANDOM);
            break;
        }
    }
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.continue_button:
        // While a best score is shown, the button opens the high-scores list and the return skips
        // resuming the puzzle.
        if (showingBest) {
          startActivityForResult(
              new Intent(TileFunMain.this, HighScores.class),
              HIGHSCORES);
          return;
        }
        startGame(CURRENT);
        break;
      case R.id.new_button:
        // The button is restored first so it no longer shows an old best score during the new
        // game.
        resetContinueButton();
        startGame(RANDOM);
        break;
      case R.id.exit_button:
        finish();
        break;
      case R.id.options_button:
        startActivity(new Intent(TileFunMain.this, Prefs.class));
        break;
    }
  }
  
}
