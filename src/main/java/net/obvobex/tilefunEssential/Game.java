/*
 * Runs one sliding-tile puzzle session on a TileFunView, with the grid size chosen by the launch
 * intent's mode. onCreate reads the size and picks a layout from the tile-style and border
 * settings. onResume pushes the remaining settings into the view and restores the timer and move
 * count, and onPause writes the grid, puzzle state, time and moves back through Prefs so the next
 * CURRENT launch can resume them. Layout-changing settings, and shakes early in a game, finish the
 * activity with a result code that TileFunMain turns into a new launch.
 */
package net.obvobex.tilefunEssential;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class Game extends Activity implements
    SharedPreferences.OnSharedPreferenceChangeListener, ShakeCallback {
  
  // Standard request and result codes.
  static final int GAME = 42;
  
  // Custom result codes.
  static final int SHOW_PREFERENCES = 1;
  /**
   * TileFunMain reads these result codes in its default request branch: SHOW_PREFERENCES makes it
   * relaunch in CURRENT mode and SHAKE in RANDOM mode, while EXIT_GAME is matched there only under
   * the high-scores request.
   */
  static final int BEST_TIMES = 2;
  static final int BEST_MOVES = 3;
  static final int SHAKE = 4;
  static final int EXIT_GAME = 5;
  
  // Elements.
  TileFunView tileView;
  
  // Database access.
  HighScoreDatabase scoreDatabase;
  
  /**
   * Fixed once in onCreate and written back as the current grid on every pause, so they must match
   * the size TileGrid was set to.
   */
  private int rows;
  private int cols;
  
  /**
   * Restored from Prefs in onResume and saved in onPause, so the count survives a pause; onShake
   * also compares it with 40.
   */
  int moves = 0;
  int gameMode;
  int bestMoves = 0;
  long bestTime = 0;
  boolean paused = false;
  boolean showingBest = false;
  
  /**
   * Stopped in onPause and onStop and restarted in onResume from the persisted elapsed time, so
   * time spent away from the activity isn't counted.
   */
  Stopwatch timer = new Stopwatch();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setTitle(getResources().getText(R.string.game_title));
    
    // Can be RANDOM or CURRENT.
    gameMode = getIntent().getIntExtra("net.mat.tilefun.gamemode",
        TileFunMain.RANDOM);
    
    // Same size selection as TileFunMain.startGame. Example: a preferred 4 columns by 5 rows in
    // RANDOM mode stores curcols 4 and currows 5 before the board is built.
    switch (gameMode) {
      case TileFunMain.CURRENT:
        cols = Prefs.getCurCols(this);
        rows = Prefs.getCurRows(this);
        break;
      case TileFunMain.RANDOM:
        cols = Prefs.getPrefCols(this);
        rows = Prefs.getPrefRows(this);
        
        // Save the preferred grid size as the size of the current puzzle.
        Prefs.saveCurrentGrid(this, cols, rows);
        break;
      default:
        throw new RuntimeException("Invalid gameMode: " + gameMode);
    }
    
    // A grid 1 wide or 1 high is rejected before TileGrid is sized, so the smallest accepted board
    // is 2 by 2.
    if (cols <= 1 || rows <= 1) {
      throw new RuntimeException("Program Logic Error: Illegal Cols, Rows: "
          + cols + ", " + rows);
    }
    
    TileGrid.setSize(cols, rows);
    
    scoreDatabase = new HighScoreDatabase(this);
    
    // Glass tiles always get the borderless layout, even with the border setting on; only bordered
    // non-glass styles choose between the picture and plain layouts.
    if (!Prefs.isBorderEnabled(this) || Prefs.isGlassTiles(this)) {
      setContentView(R.layout.tilefun_view_noborder);
    } else {
      if (Prefs.isPictureTiles(this)) {
        setContentView(R.layout.tilefun_view2);
      } else {
        setContentView(R.layout.tilefun_view);
      }
    }
    
    tileView = (TileFunView) findViewById(R.id.tilefun);
    tileView.setHapticFeedbackEnabled(true);
    
    SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Unregistered in onDestroy, or earlier when a layout-affecting key makes this activity finish.
    shPrefs.registerOnSharedPreferenceChangeListener(this);
    
    tileView.requestFocus();
    timer.reset();
    
    tileView.setShakeLevel(Prefs.getShakeSetting(this));
    // With the default shake setting of 0 the detector is never initialized; onPause and onResume
    // repeat the same shakeLevel test before touching it.
    if (tileView.shakeLevel > 0) {
      ShakeDetector.init(this);
    }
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
  
  // Detach background drawables and remove all children of the view tree.
  private void clearViewTree(View v) {
    
    if (v.getBackground() != null) {
      v.getBackground().setCallback(null);
      v.setBackgroundDrawable(null);
    }
    
    if (v instanceof ViewGroup) {
      // Children are cleared while still attached, because getChildAt needs them present;
      // removeAllViews runs only after the recursion.
      for (int nChild = 0; nChild < ((ViewGroup) v).getChildCount(); nChild++) {
        clearViewTree(((ViewGroup) v).getChildAt(nChild));
      }
      ((ViewGroup) v).removeAllViews();
    }
  }
  
  @Override
  protected void onDestroy() {
    
    super.onDestroy();
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    
    View root = findViewById(R.id.root);
    if (root == null) {
      throw new RuntimeException("Couldn't find root view");
    }
    
    clearViewTree(root);
    System.gc();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId()) {
      case R.id.settings:
        startActivity(new Intent(Game.this, Prefs.class));
        handled = true;
        break;
      case R.id.about:
        startActivity(new Intent(Game.this, About.class));
        handled = true;
        break;
    }
    
    return handled;
  }
  
  @Override
  public void onPause() {
    
    super.onPause();
    
    timer.stop();
    
    // The detector is released only when the activity is finishing; a plain pause just stops
    // listening so onResume can start it again.
    if (tileView.shakeLevel > 0) {
      if (ShakeDetector.isListening()) ShakeDetector.stop();
      if (isFinishing()) {
        ShakeDetector.release();
      }
    }
    
    Prefs.saveCurrentGrid(this, cols, rows);
    
    // Save the puzzle status if the puzzle isn't over.
    if (!Prefs.isPuzzleOver(this)) {
      Prefs.savePuzzleStatus(this, TileGrid.toStateString());
    }
    
    Prefs.saveElapsedTime(this, timer.getElapsedMillis());
    Prefs.saveMoves(this, moves);
  }
  
  @Override
  public void onResume() {
    
    super.onResume();
    
    if (tileView != null) {
      tileView.setStretch(Prefs.isAnisotropic(this));
      tileView.setDragThreshold(Prefs.getSnapThreshold(this));
      tileView.setAnimatedShuffle(Prefs.isAnimatedShuffle(this));
      tileView.setMoveSoundId(Prefs.getClickSound(this));
      tileView.setCompleteSoundId(Prefs.getWinSound(this));
      tileView.setWinAnimation(Prefs.getWinAnimation(this));
      tileView.setHapticEnabled(Prefs.isHapticEnabled(this));
      tileView.setMeasureEnabled(Prefs.isMeasureEnabled(this));
      
      // The old level is tested before setShakeLevel replaces it, so a switch from on to off stops
      // a running listener.
      int lvl = Prefs.getShakeSetting(this);
      if ((tileView.shakeLevel > 0) && (lvl == 0) && (ShakeDetector.isListening()))
        ShakeDetector.stop();
      tileView.setShakeLevel(lvl);

      // Alternate images are turned on only when numbered tiles are on and the style is a picture
      // style.
      if (Prefs.isNumberedTiles(this) && Prefs.isPictureTiles(this)) {
        tileView.setAltImages(true);
      } else {
        tileView.setAltImages(false);
      }
      
      // Reloads what onPause saved, so elapsed time and moves continue from where they stopped
      // rather than from zero.
      timer.setElapsedMillis(Prefs.getElapsedTime(this));
      moves = Prefs.getMoves(this);
      
      timer.start();
      
      // If the shake detector fails to start, reinitialize it and try again.
      if ((tileView.shakeLevel > 0) && (!ShakeDetector.start(this, tileView.shakeLevel))) {
        ShakeDetector.init(this);
        ShakeDetector.start(this, tileView.shakeLevel);
      }
    }
    
    SoundEffects.routeVolumeControl(this);
  }
  
  // If border setting changes, finish so the root view can be reinitialized.
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) {
    // These keys change the layout or image chosen in onCreate. The activity therefore finishes
    // with SHOW_PREFERENCES, and TileFunMain relaunches it in CURRENT mode around the saved
    // puzzle. The listener is removed first so no further changes reach a finishing activity.
    if (key.equals("border") || key.equals("anisotropic")
        || key.equals("tilestyle") || key.equals("curpic")) {
      SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      shPrefs.unregisterOnSharedPreferenceChangeListener(this);
      setResult(SHOW_PREFERENCES);
      finish();
    }
  }
  
  @Override
  public void onStop() {
    super.onStop();
    
    timer.stop();

    tileView.dismissLoadingDialog();
    if (tileView.loadTask != null) {
      tileView.loadTask.cancel(true);
      tileView.loadTask = null;
    }
    if (tileView != null)
      tileView.setTouchEnabled(true);
  }
  
  @Override
  public void onShake() {
    Toast.makeText(this, R.string.shake_toast, Toast.LENGTH_SHORT).show();
    
    // Shakes are ignored while the view's load task runs. Example: 25 s and 12 moves gives SHAKE,
    // so TileFunMain starts a fresh random puzzle. A game at 31 s or at 41 moves gives RESULT_OK,
    // which just returns to the main screen.
    if (!tileView.isLoadTaskRunning()) {
      if ((timer.getElapsedMillis() <= 30000) && (moves <= 40)) {
        setResult(SHAKE);
        // From Eclair on, the finish goes through GameHolder and overridePendingTransition(0, 0)
        // suppresses the exit animation; older versions fall through to the plain finish below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
          GameHolder holder = new GameHolder(this);
          holder.game.finish();
          holder.game.overridePendingTransition(0, 0);
          return;
        }
      } else {
        setResult(RESULT_OK);
      }
      finish();
    }
    
  }
  
  // Set the game mode to CURRENT, so the saved puzzle is continued when the
  // activity is started again with this intent.
  final void setCurrentMode() {
    // Only the extra changes; a relaunch with this intent then takes the CURRENT branch in
    // onCreate and reads the saved grid size.
    getIntent().putExtra("net.mat.tilefun.gamemode", TileFunMain.CURRENT);
  }
}
