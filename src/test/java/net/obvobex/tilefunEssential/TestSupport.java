package net.obvobex.tilefunEssential;

import android.media.SoundPool;

import java.lang.reflect.Field;

/**
 * Helpers shared by the tests.
 */
final class TestSupport {

  /** The sound pool that TileFunMain filled, to see which sounds were played. */
  static SoundPool soundPool() {
    try {
      Field field = SoundEffects.class.getDeclaredField("mSoundPool");
      field.setAccessible(true);
      return (SoundPool) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
