/*
 * Holds the settings screen and the static accessors that the activities use to read and write the
 * default SharedPreferences. Grid sizes and list choices are stored as strings and parsed on read.
 * Puzzle progress is kept under puzzlestatus, elapsedtime and moves, and the word OVER in
 * puzzlestatus marks a solved puzzle. The screen keeps list summaries and dependent options in
 * step as values change. When opened in CURRENT mode, it finishes itself after changes that affect
 * the running puzzle's layout or image.
 */
package net.obvobex.tilefunEssential;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Map;

public class Prefs extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener {
  
  // Request and result codes.
  static final int SELECT_PICTURE = 44;
  
  /**
   * True only when the launching intent's game-mode extra equals CURRENT; exitIfCurrentMode does
   * nothing otherwise.
   */
  private boolean currentMode = false;
  
  private void updateBorderEnabled() {
    Preference border = findPreference("border");
    
    if (border != null) {
      // The border is not available for glass tiles.
      boolean enabled = ! isGlassTiles(this);
      border.setEnabled(enabled);
    }
  }
  
  /**
   * Disable the "Animated Shuffle" setting if the preferred grid has more
   * tiles than the animation limit.
   */
  private void updateAnimatedShuffleEnabled() {
    Preference animshuffle = findPreference("animatedshuffle");
    
    if (animshuffle != null) {
      // Tests the preferred grid, not the current one. Example: 6 by 7 gives 42 tiles, which is
      // not over the limit and keeps the option on; 7 by 7 gives 49 and disables it.
      boolean overLimit = getPrefRows(this) * getPrefCols(this)
          > getAnimationLimit();
      animshuffle.setEnabled(!overLimit);
    }
  }
  
  public static int getAnimationLimit() {
    return 42;
  }
  
  private void updateNumberedTilesEnabled() {
    Preference num = findPreference("numberedtiles");
    
    if (num != null) {
      // Numbered tiles apply only to picture styles, the same condition Game uses before enabling
      // alternate images.
      num.setEnabled(isPictureTiles(this));
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent returnedIntent) {
    switch (requestCode) {
      case SELECT_PICTURE:
        // Only a successful pick is stored; any other result leaves curpic unchanged. Saving
        // curpic also reaches Game's listener, which finishes the game so it reloads the picture.
        switch (resultCode) {
          case RESULT_OK:
            saveCurPic(this, returnedIntent.getData().toString());
            exitIfCurrentMode();
            break;
        }
        break;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.settings);
    
    // The default 4 matches neither RANDOM (0) nor CURRENT (1), so a missing extra means not
    // CURRENT mode.
    currentMode = getIntent().getIntExtra("net.mat.tilefun.gamemode",
        4) == TileFunMain.CURRENT;
    
    // Each listener is attached only if the settings resource defines that key.
    Preference pref = findPreference("clicksound");
    if (pref != null) {
      pref.setOnPreferenceChangeListener(new ClickSoundChangeListener(this));
    }
    pref = findPreference("winsound");
    if (pref != null) {
      pref.setOnPreferenceChangeListener(new WinSoundChangeListener(this));
    }
    pref = findPreference("tilestyle");
    if (pref != null) {
      pref.setOnPreferenceChangeListener(new PictureChangeListener(this, this));
    }
  }
  
  /**
   * Exit on Menu key.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    switch(keyCode) {
      case KeyEvent.KEYCODE_MENU:
        finish();
        handled = true;
        break;
    }
    
    return handled || super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    SharedPreferences shPrefs = PreferenceManager
        .getDefaultSharedPreferences(this);
    shPrefs.unregisterOnSharedPreferenceChangeListener(this);
  }
  
  @Override
  protected void onResume() {
    
    super.onResume();
    
    // Set up a listener whenever a key changes
    SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    // Only keys that already have a stored value and map to a list preference are refreshed; the
    // rest keep their resource summary until they first change.
    for (Map.Entry<String, ?> entry : shPrefs.getAll().entrySet()) {
      Preference pref = findPreference(entry.getKey());
      if ((pref instanceof ListPreference)) {
        updateListSummary((ListPreference) pref);
      }
    }
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Registered here and removed in onPause, so changes made while the screen is hidden don't
    // reach it. The update calls that follow bring the enabled states in line with the stored
    // values.
    prefs.registerOnSharedPreferenceChangeListener(this);
    
    updateAnimatedShuffleEnabled();
    updateNumberedTilesEnabled();
    updateBorderEnabled();
    
    SoundEffects.routeVolumeControl(this);
  }
  
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Preference pref = findPreference(key);
    if (pref instanceof ListPreference) {
      updateListSummary((ListPreference) pref);
    }
    
    // A tile-style change affects the border checkbox, possibly leaving the screen, and the
    // numbered-tiles checkbox further down.
    if (key.equals("tilestyle")) {
      
      updateBorderEnabled();
      
      if (Prefs.getTileStyle(this) != "p") {
        exitIfCurrentMode();
      }
    }
    
    // These settings change how Game builds its board, so a CURRENT-mode screen closes at once to
    // let the game be rebuilt.
    if (key.equals("border") || key.equals("anisotropic")
        || (key.equals("numberedtiles"))) {
      
      exitIfCurrentMode();
    }
    
    if (key.equals("prefcols") || key.equals("prefrows"))
    {
      updateAnimatedShuffleEnabled();
    }
    if (key.equals("tilestyle")) {
      updateNumberedTilesEnabled();
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  /**
   *  If opened in the CURRENT mode, finish and go back.
   */
  private void exitIfCurrentMode() {
    
    if (currentMode) {
      // From Eclair on, the finish goes through PrefsHolder and overridePendingTransition(0, 0)
      // suppresses the exit animation; older versions just finish.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
        PrefsHolder holder = new PrefsHolder(this);
        holder.prefs.finish();
        holder.prefs.overridePendingTransition(0, 0);
      } else {
        finish();
      }
    }
  }
  
  public static void saveCurPic(Context context, String uri) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
      .edit();
    // The picture is kept as the chooser's URI string; getCurPic returns bird.jpg until one is
    // saved.
    edit.putString("curpic", uri);
    edit.commit();
  }
  
    public static void saveCurrentGrid(Context context, int curCols, int curRows) {
      // Stored as strings under curcols and currows so the string getters can parse them; each
      // value is committed with its own editor.
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
      edit.putString("curcols", Integer.toString(curCols));
      edit.commit();
      edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
      edit.putString("currows", Integer.toString(curRows));
      edit.commit();
    }
    
    public static void saveGridSize(Context context, int curCols, int curRows) {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
      // Writes the preferred size used when a RANDOM game starts, not the size of the running
      // puzzle.
      edit.putString("prefcols", Integer.toString(curCols));
      edit.commit();
      edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
      edit.putString("prefrows", Integer.toString(curRows));
      edit.commit();
    }
  
  public static void savePuzzleStatus(Context context, String status) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
      .edit();
    // Shares the puzzlestatus key with setPuzzleOver, so saving a board replaces an OVER marker
    // and the other way round.
    edit.putString("puzzlestatus", status);
    edit.commit();
  }
  
  public static void saveElapsedTime(Context context, long elapsedTime) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
      .edit();
    edit.putLong("elapsedtime", elapsedTime);
    edit.commit();
  }
  
  public static void saveMoves(Context context, int moves) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
      .edit();
    edit.putInt("moves", moves);
    edit.commit();
  }
  
  public static void setPuzzleOver(Context context) {
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
      .edit();
    // isPuzzleOver reads this marker, and Game.onPause skips saving the board while it is present.
    edit.putString("puzzlestatus", "OVER");
    edit.commit();
  }
  
  public static int getCurCols(Context context) {
    // Unset values give a 3 by 3 grid; a stored value that isn't an integer makes parseInt throw
    // NumberFormatException.
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("curcols", "3"));
  }
  
  public static int getPrefCols(Context context) {
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("prefcols", "3"));
  }
  
  public static int getCurRows(Context context) {
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("currows", "3"));
  }
  
  public static int getPrefRows(Context context) {
    return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("prefrows", "3"));
  }
  
  public static long getElapsedTime(Context context) {
    SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    return shPrefs.getLong("elapsedtime", 0);
  }
    
  public static int getMoves(Context context) {
    SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    return shPrefs.getInt("moves", 0);
  }
  
  public static String getCurPic(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("curpic", "bird.jpg");
  }
  
  public static boolean isPuzzleOver(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    // A missing key reads as null and counts as not over.
    String status = shPrefs.getString("puzzlestatus", null);
    return status != null && status.equals("OVER");
  }
  
  public static String getSavedPuzzleState(Context context, int cols, int rows) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    
    String status = shPrefs.getString("puzzlestatus", "NONE");
    
    // Reject a saved state whose length doesn't fit the grid size.
    if (status.length() != (cols * rows - 1) << 2) {
      return null;
    }
    return status;
  }
  
  public static boolean isBorderEnabled(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    return shPrefs.getBoolean("border", true);
  }
  
  public static boolean isAnisotropic(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    return shPrefs.getBoolean("anisotropic", false);
  }
  
  public static boolean isAnimatedShuffle(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    return shPrefs.getBoolean("animatedshuffle", true);
  }
  
  public static String getTileStyle(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    // Any value starting with s is reported as s and an unknown value falls back to w, so callers
    // see only p, s, g, c or w.
    String style = shPrefs.getString("tilestyle", "w");
    if (style.equals("p")) {
      return "p";
    } else if (style.startsWith("s")) {
      return "s";
    } else if (style.equals("g")){
      return "g";
    } else if (style.equals("c")) {
      return "c";
    } else {
      return "w";
    }
  }
  
  public static boolean isNumberedTiles(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    return shPrefs.getBoolean("numberedtiles", false);
  }
  
  public static boolean isGlassTiles(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    // Only the exact value g counts as glass; this read does not go through getTileStyle's
    // mapping.
    String style = shPrefs.getString("tilestyle", "w");
    if (style.equals("g")){
      return true;
    } else {
      return false;
    }
  }
  
  public static boolean isPictureTiles(Context context) {
    SharedPreferences shPrefs = PreferenceManager
      .getDefaultSharedPreferences(context);
    String style = shPrefs.getString("tilestyle", "w");
    // Accepts the same picture styles that getTileStyle reports as p and s.
    return style.equals("p") || style.startsWith("s");
  }
  
  public static boolean isHapticEnabled(Context context) {
    return PreferenceManager
        .getDefaultSharedPreferences(context).getBoolean("haptic", false);
  }
  
  public static boolean isMeasureEnabled(Context context) {
    return PreferenceManager
        .getDefaultSharedPreferences(context).getBoolean("measure", false);
  }
  
  public static float getSnapThreshold(Context context) {
    String str = PreferenceManager
        .getDefaultSharedPreferences(context).getString("snapthreshold", "0.8");
    return Float.parseFloat(str);
  }
  
  public static int getShakeSetting(Context context) {
    String str = PreferenceManager
        .getDefaultSharedPreferences(context).getString("shake", "0");
    // The default 0 means shaking is off, because Game initializes ShakeDetector only when the
    // level is above 0.
    return Integer.parseInt(str);
  }
  
  public static int getClickSound(Context context) {
    String str = PreferenceManager
        .getDefaultSharedPreferences(context).getString("clicksound", "1");
    return Integer.parseInt(str);
  }
  
  public static int getWinSound(Context context) {
    String str = PreferenceManager
        .getDefaultSharedPreferences(context).getString("winsound", "11");
    return Integer.parseInt(str);
  }
  
  public static int getWinAnimation(Context context) {
    String str = PreferenceManager
        .getDefaultSharedPreferences(context).getString("winanimation", "1");
    return Integer.parseInt(str);
  }
  
  private static void updateListSummary(ListPreference listPref) {
    
    // The summary must be non-null and contain a colon, and the text before the first colon is
    // kept as the label. Example: "Label: old" becomes "Label: " followed by the selected entry.
    // Without a colon, substring(0, -1) throws.
    String summary = listPref.getSummary().toString();
    final String oldDisplayName = summary.substring(0, summary.indexOf(':'));
    listPref.setSummary(
      new StringBuffer(oldDisplayName).append(": ").append(listPref.getEntry()));
  }
}
