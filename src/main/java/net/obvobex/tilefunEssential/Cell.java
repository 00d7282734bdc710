package net.obvobex.tilefunEssential;

import android.graphics.Bitmap;

/**
 * Grid position plus display state for one tile; toString prints only the position.
 */
public final class Cell {
    int col; // Column location on grid
    int row; // Row location on grid
    boolean selected = false;
    boolean lit = false;
    Bitmap image;
    Bitmap overlay;
    
	@Override
	public final String toString() {
		return "row=" +  row + " col=" + col;
	}
};
