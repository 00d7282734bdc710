/*
 * Checks the main menu activity: its continue label, highscores menu item and click sound, and
 * that options, new and exit open preferences, start a random-mode game and finish.
 */
package net.obvobex.tilefunEssential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TileFunMainTest {

  @Test
  public void startShowsFourButtonsThatWork() {
    // setup() creates, starts and resumes the activity, so views and the options menu exist before
    // lookup.
    ActivityController<TileFunMain> controller = Robolectric.buildActivity(TileFunMain.class).setup();
    TileFunMain main = controller.get();

    assertEquals("Continue", ((Button) main.findViewById(R.id.continue_button)).getText().toString());
    assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.highscores));
    SoundEffects.playSound(1);
    // Sound index 1 is expected to play click1.
    assertTrue(shadowOf(TestSupport.soundPool()).wasResourcePlayed(R.raw.click1));

    main.findViewById(R.id.options_button).performClick();
    // getNextStartedActivity removes the intent it returns, so each click's intent is read before
    // the next click.
    assertEquals(Prefs.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    main.findViewById(R.id.new_button).performClick();
    Intent game = shadowOf(main).getNextStartedActivity();
    assertEquals(Game.class.getName(), game.getComponent().getClassName());
    // The -1 default makes a missing extra fail here.
    assertEquals(TileFunMain.RANDOM, game.getIntExtra("net.mat.tilefun.gamemode", -1));

    main.findViewById(R.id.exit_button).performClick();
    assertTrue(main.isFinishing());
  }
}
