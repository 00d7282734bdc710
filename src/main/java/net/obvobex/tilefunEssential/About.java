/*
 * Shows the about layout as a plain activity whose only work is setting its content view.
 */
package net.obvobex.tilefunEssential;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a short text about the game; opened from the menu of the main screen and of a game.
 */
public class About extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
  }
}
