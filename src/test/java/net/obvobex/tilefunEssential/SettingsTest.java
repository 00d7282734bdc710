/*
 * Opens the Prefs settings activity from main's options button, from main's menu and from a game's
 * menu. pick() drives the list preferences the way a dialog choice does: the change listener the
 * screen installed runs first, and the value is stored only if the listener accepts it. Tests
 * check list summaries, sound previews, picture choice through a chooser result, and which
 * settings are enabled for a tile style and board size. They also check that a layout change made
 * during a game closes both screens, so that main restarts the same puzzle.
 */
package net.obvobex.tilefunEssential;

import static net.obvobex.tilefunEssential.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The settings screen, opened from TileFunMain and from a game, and the picture chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  /** What ListPreference does when the user picks an entry in its dialog. */
  private static void pick(Preference pref, String value) {
    Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
    // A listener that returns false vetoes the value and leaves the stored one unchanged; with no
    // listener the value is always set.
    if (listener == null || listener.onPreferenceChange(pref, value)) {
      ((ListPreference) pref).setValue(value);
    }
  }

  private static Prefs openFromOptions(TileFunMain main) {
    main.findViewById(R.id.options_button).performClick();
    return startNext(main, Prefs.class).get();
  }

  @Test
  public void everyListSummaryShowsItsChosenEntry() {
    setPrefs("prefcols", "5");
    TileFunMain main = startMain().get();
    Prefs prefs = openFromOptions(main);

    PreferenceScreen screen = prefs.getPreferenceScreen();
    // The screen has fourteen preferences, and every list among them must show its title and
    // chosen entry as its summary.
    assertEquals(14, screen.getPreferenceCount());
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      if (screen.getPreference(i) instanceof ListPreference) {
        ListPreference list = (ListPreference) screen.getPreference(i);
        assertEquals(list.getTitle() + ": " + list.getEntry(), list.getSummary().toString());
      }
    }
    // The prefcols value stored before main started shows in the summary.
    assertEquals("Columns: 5", prefs.findPreference("prefcols").getSummary().toString());

    // Picking winanimation 3 updates the summary to its entry, Flash.
    pick(prefs.findPreference("winanimation"), "3");
    assertEquals("Win animation: Flash", prefs.findPreference("winanimation").getSummary().toString());
    assertEquals(3, Prefs.getWinAnimation(prefs));
  }

  @Test
  public void menuOpensSettingsAndPickedSoundsPlay() {
    TileFunMain main = startMain().get();
    shadowOf(main).clickMenuItem(R.id.settings);
    Prefs prefs = startNext(main, Prefs.class).get();

    // Through the listeners, clicksound 3 previews click3 and winsound 12 previews ff2, and then
    // both values are stored.
    pick(prefs.findPreference("clicksound"), "3");
    pick(prefs.findPreference("winsound"), "12");

    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.click3));
    assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.ff2));
    assertEquals(3, Prefs.getClickSound(prefs));
    assertEquals(12, Prefs.getWinSound(prefs));
  }

  @Test
  public void builtInPictureOrOwnPictureBecomesTheCurrentPicture() {
    Prefs prefs = openFromOptions(startMain().get());

    // A pick of s2 is stored split into tile style s and picture lion.jpg.
    pick(prefs.findPreference("tilestyle"), "s2");
    assertEquals("lion.jpg", Prefs.getCurPic(prefs));
    assertEquals("s", Prefs.getTileStyle(prefs));

    // Picking p starts a picture chooser for result under SELECT_PICTURE.
    pick(prefs.findPreference("tilestyle"), "p");
    ShadowActivity.IntentForResult chooser = shadowOf(prefs).getNextStartedActivityForResult();
    assertEquals(Prefs.SELECT_PICTURE, chooser.requestCode);
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    Uri picked = Uri.parse("content://media/external/images/media/7");
    // The URI the chooser returns becomes curpic.
    shadowOf(prefs).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked.toString(), Prefs.getCurPic(prefs));
  }

  @Test
  public void mainMenuPictureChooserSetsTheCurrentPicture() {
    TileFunMain main = startMain().get();
    // The main menu's picture item uses the same chooser and request code as settings.
    shadowOf(main).clickMenuItem(R.id.picture);
    ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Prefs.SELECT_PICTURE, chooser.requestCode);

    Uri picked = Uri.parse("content://media/external/images/media/9");
    shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(picked.toString(), Prefs.getCurPic(main));
  }

  @Test
  public void settingsAreEnabledAsTheTileStyleAndSizeAllow() {
    Prefs prefs = openFromOptions(startMain().get());
    Preference border = prefs.findPreference("border");
    Preference numbered = prefs.findPreference("numberedtiles");
    Preference animated = prefs.findPreference("animatedshuffle");
    // Defaults: border on, numbered tiles off, animated shuffle on.
    assertTrue(border.isEnabled());
    assertFalse(numbered.isEnabled());
    assertTrue(animated.isEnabled());

    // Style g disables both border and numbered tiles; s1 enables both; c disables numbered tiles.
    pick(prefs.findPreference("tilestyle"), "g");
    assertFalse(border.isEnabled());
    assertFalse(numbered.isEnabled());

    pick(prefs.findPreference("tilestyle"), "s1");
    assertTrue(border.isEnabled());
    assertTrue(numbered.isEnabled());

    pick(prefs.findPreference("tilestyle"), "c");
    assertFalse(numbered.isEnabled());

    // Animated shuffle stays enabled at 6 columns by 7 rows and is disabled at 8 rows.
    pick(prefs.findPreference("prefcols"), "6");
    pick(prefs.findPreference("prefrows"), "7");
    assertTrue(animated.isEnabled());
    pick(prefs.findPreference("prefrows"), "8");
    assertFalse(animated.isEnabled());
  }

  @Test
  public void layoutChangeFromAGameRestartsTheSamePuzzleInTheNewLayout() {
    // Border on with style w gives the view padding, so padding of 0 after the change shows that
    // the new layout was applied.
    setPrefs("animatedshuffle", "false", "border", "true", "anisotropic", "false", "tilestyle", "w");
    ActivityController<TileFunMain> mainController = startMain();
    TileFunMain main = mainController.get();
    ActivityController<Game> gameController = startGame(main, R.id.new_button);
    Game game = gameController.get();
    String puzzle = TileGrid.toStateString();
    assertTrue(game.tileView.getPaddingLeft() > 0);

    // The menu key on the board opens settings from the game, and the game pauses as settings
    // covers it.
    game.tileView.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    gameController.pause();
    Prefs prefs = startNext(game, Prefs.class).get();
    ((CheckBoxPreference) prefs.findPreference("border")).setChecked(false);

    // Unchecking border finishes settings and the game at once.
    assertTrue(prefs.isFinishing());
    assertTrue(game.isFinishing());
    gameController.stop().destroy();
    // Main gets the game's result and starts a new Game, and its loaded board must match the old
    // puzzle.
    shadowOf(main).receiveResult(new Intent(main, Game.class), shadowOf(game).getResultCode(), null);
    Game restarted = startNext(main, Game.class).get();
    awaitLoaded(restarted.tileView);
    assertEquals(puzzle, TileGrid.toStateString());
    assertEquals(0, restarted.tileView.getPaddingLeft());
  }

  @Test
  public void aboutOpensFromTheMenusOfMainAndGame() {
    setPrefs("animatedshuffle", "false");
    TileFunMain main = startMain().get();
    shadowOf(main).clickMenuItem(R.id.about);
    About about = startNext(main, About.class).get();
    // The about content view is shown.
    assertTrue(about.getWindow().getDecorView().findViewById(android.R.id.content).isShown());

    Game game = startGame(main, R.id.new_button).get();
    shadowOf(game).clickMenuItem(R.id.about);
    // startNext checks that the game's menu launched About.
    startNext(game, About.class);
  }
}
