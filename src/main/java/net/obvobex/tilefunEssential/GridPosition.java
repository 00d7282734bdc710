package net.obvobex.tilefunEssential;

/**
 * Terse data class consisting of a row and column on the grid
 *
 */
public final class GridPosition {

	public int row = 0;
	public int col = 0;
	
	@Override
	public final boolean equals(Object o) {
        // Positions are equal when row and col both match. TileFunView compares drag directions
        // this way.
        if (this == o) return true;
        if (!(o instanceof GridPosition)) return false;
        final GridPosition pos = (GridPosition) o;
        return (pos.col == col && pos.row == row);
	}
	
	@Override
	public final String toString() {
		return "row=" + row + " col=" + col;
	}
}
