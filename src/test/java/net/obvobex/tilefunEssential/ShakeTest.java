/*
 * Feeds accelerometer readings through Robolectric's sensor manager to ShakeDetector, both inside
 * a running Game and on the detector alone. In a game, an early shake ends it with SHAKE, so main
 * starts a new random puzzle, while a later shake just closes it. Shakes are ignored while the
 * board loads, and turning the setting off stops listening on resume. The last test checks the
 * detector's window and its minimum interval between shakes, which is measured in wall-clock time.
 */
package net.obvobex.tilefunEssential;

import static net.obvobex.tilefunEssential.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Shaking the device: Game's reaction through the sensor manager, and the detector's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

  private Sensor accelerometer;
  private int shakes;

  @Before
  public void setUp() {
    // shake is set to a non-zero value so that Game listens; a later test sets it to 0.
    setPrefs("animatedshuffle", "false", "shake", "1000");
    ShakeDetector.lastShakeTime = 0; // static: a shake from an earlier test would gate this one
    // Registers an accelerometer with the shadow manager, so that events sent through it reach the
    // registered listeners.
    accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensorManager()).addSensor(accelerometer);
  }

  private static SensorManager sensorManager() {
    return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  }

  /** Sends accelerometer readings through the sensor manager, as the device does. */
  private void send(float x, float y, float z, int times) {
    for (int i = 0; i < times; i++) {
      shadowOf(sensorManager()).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }
  }

  /** Eight readings at rest, then eight hard jolts: a shake once the window has filled. */
  private void shake() {
    send(0, 9.8f, 0, 8);
    for (int i = 0; i < 4; i++) {
      // Alternating signs make each reading differ sharply from the one before.
      send(30, 9.8f, 0, 1);
      send(-30, -9.8f, 0, 1);
    }
  }

  @Test
  public void earlyShakeStartsANewPuzzleLaterOneClosesTheGame() throws InterruptedException {
    ActivityController<TileFunMain> mainController = startMain();
    TileFunMain main = mainController.get();
    Game game = startGame(main, R.id.new_button).get();
    assertTrue(ShakeDetector.isListening());

    shake();
    assertTrue(game.isFinishing());
    // An early shake finishes with SHAKE, and main answers by starting a new puzzle in RANDOM
    // mode.
    assertEquals(Game.SHAKE, shadowOf(game).getResultCode());
    shadowOf(main).receiveResult(new Intent(main, Game.class), Game.SHAKE, null);
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(TileFunMain.RANDOM, next.getIntExtra("net.mat.tilefun.gamemode", -1));

    game = startGame(main, R.id.new_button).get();
    // After 31 s of play a shake closes the game with RESULT_OK, and main starts nothing.
    game.timer.setElapsedMillis(31000);
    Thread.sleep(600); // the minimum interval between shakes is measured in wall-clock time
    shake();
    assertTrue(game.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    shadowOf(main).receiveResult(new Intent(main, Game.class), Activity.RESULT_OK, null);
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void shakeWhileTheBoardLoadsIsIgnored() {
    setPrefs("animatedshuffle", "true", "prefcols", "2", "prefrows", "2");
    TileFunMain main = startMain().get();
    main.findViewById(R.id.new_button).performClick();
    Game game = startNext(main, Game.class).get();
    // The load task is still running when the shake arrives.
    assertTrue(game.tileView.isLoadTaskRunning());

    shake();
    assertFalse(game.isFinishing());
    awaitLoaded(game.tileView);
  }

  @Test
  public void turningShakeOffStopsListeningOnResume() {
    ActivityController<Game> controller = startGame(startMain().get(), R.id.new_button);
    // The setting changes while the game is paused, and resume rereads it and unregisters from the
    // sensor manager.
    controller.pause();
    setPrefs("shake", "0");
    controller.resume();

    assertFalse(ShakeDetector.isListening());
    assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
  }

  @Test
  public void detectorReportsAShakeOnceTheWindowFillsAndNotTooOften() throws InterruptedException {
    ShakeDetector.init(RuntimeEnvironment.getApplication());
    // start reports true here, with the accelerometer registered in setUp.
    assertTrue(ShakeDetector.start(() -> shakes++, 1000));

    // Twenty steady readings never report a shake.
    send(0, 9.8f, 0, 20);
    assertEquals("at rest", 0, shakes);

    // Restarting begins with an empty window, so the rest readings above do not count.
    ShakeDetector.stop();
    ShakeDetector.start(() -> shakes++, 1000);
    for (int i = 0; i < 4; i++) {
      send(30, 0, 0, 1);
      send(0, 0, 0, 1);
    }
    assertEquals("before the window has filled", 0, shakes);

    // The ninth reading fills the window and reports one shake; the three after it fall within the
    // minimum interval.
    send(30, 0, 0, 1);
    send(0, 0, 0, 3);
    assertEquals("closer together than the minimum interval", 1, shakes);

    // After 600 ms of real time, a single further jolt counts again.
    Thread.sleep(600);
    send(30, 0, 0, 1);
    assertEquals(2, shakes);
    ShakeDetector.release();
  }
}
