/*
 * Shared test helpers: they write settings, start main and then the activities it launches by
 * following the intents Robolectric recorded, run the main looper until a TileFunView finishes
 * loading, drag tiles in tile units, and read the sound pool from SoundEffects. startGame chains a
 * button click, startNext and awaitLoaded, so tests receive a Game whose board is ready.
 * Everything runs on the main looper, which tests advance only through idle().
 */
package net.obvobex.tilefunEssential;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers shared by the tests: start screens as the app does, wait for the board, drag tiles.
 */
final class TestSupport {

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** Stores settings as the settings screen does: check boxes as booleans, lists as strings. */
  static void setPrefs(String... keysAndValues) {
    SharedPreferences.Editor edit = prefs().edit();
    // Arguments come in key, value pairs; an odd count fails on the last key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String value = keysAndValues[i + 1];
      // Only the exact strings true and false become booleans; values such as 5 stay strings, as
      // list preferences store them.
      if (value.equals("true") || value.equals("false")) {
        edit.putBoolean(keysAndValues[i], Boolean.parseBoolean(value));
      } else {
        edit.putString(keysAndValues[i], value);
      }
    }
    // commit writes at once, so the next activity started reads the new values.
    edit.commit();
  }

  static ActivityController<TileFunMain> startMain() {
    // setup runs create, start and resume in order.
    return Robolectric.buildActivity(TileFunMain.class).setup();
  }

  /** Starts the activity that the last click or result on main asked for. */
  static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    // Fails with the class actually started, so a wrong launch is named.
    if (!intent.getComponent().getClassName().equals(type.getName())) {
      throw new AssertionError("started " + intent.getComponent().getClassName());
    }
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** Presses a button of main and starts the Game it launches; waits until the board is loaded. */
  static ActivityController<Game> startGame(TileFunMain main, int button) {
    main.findViewById(button).performClick();
    ActivityController<Game> game = startNext(main, Game.class);
    awaitLoaded(game.get().tileView);
    return game;
  }

  /** Runs the main looper until the board load task is done. */
  static void awaitLoaded(TileFunView view) {
    // Waits at most 30 s of wall-clock time, after which the assert reports the board as still
    // loading.
    long end = System.currentTimeMillis() + 30000;
    while (view.loadTask != null && System.currentTimeMillis() < end) {
      idle();
    }
    assertNull("board still loading", view.loadTask);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    // Runs every pending main-thread task, then waits 10 ms before the caller checks again.
    SystemClock.sleep(10);
  }

  /** Drags the tile at col, row by dCol, dRow tiles, then lifts the finger. */
  static void drag(TileFunView view, int col, int row, float dCol, float dRow) {
    // The board is centred, so its left edge is half the spare width. Example: width 300 with 3
    // columns of 90 gives (300 - 270) >> 1 = 15.
    float left = (view.getWidth() - view.columns * view.tileWidth) >> 1;
    float top = (view.getHeight() - view.rows * view.tileHeight) >> 1;
    // The finger lands on the tile's centre.
    float x = left + (col + 0.5f) * view.tileWidth;
    float y = top + (row + 0.5f) * view.tileHeight;
    touch(view, MotionEvent.ACTION_DOWN, x, y);
    // The finger moves half a tile, then a whole tile, so the view sees a drag in progress before
    // the release.
    touch(view, MotionEvent.ACTION_MOVE, x + dCol * view.tileWidth / 2, y + dRow * view.tileHeight / 2);
    touch(view, MotionEvent.ACTION_MOVE, x + dCol * view.tileWidth, y + dRow * view.tileHeight);
    touch(view, MotionEvent.ACTION_UP, x + dCol * view.tileWidth, y + dRow * view.tileHeight);
  }

  private static void touch(TileFunView view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both the current uptime, and the meta state is 0.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** The sound pool that TileFunMain filled, to see which sounds were played. */
  static SoundPool soundPool() {
    try {
      // mSoundPool is a private static field of SoundEffects, so it is read by reflection with a
      // null instance.
      Field field = SoundEffects.class.getDeclaredField("mSoundPool");
      field.setAccessible(true);
      return (SoundPool) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
