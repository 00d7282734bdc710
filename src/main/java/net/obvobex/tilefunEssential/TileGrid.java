/*
 * Keeps a sliding-tile puzzle as static shared state: a grid of width by height positions and an
 * array of width*height-1 cells, each with a column, a row and tile bitmaps, so one position has
 * no cell. setSize must run first, because the methods that touch cells read the array it
 * allocates. render paints every cell from assets or a photo and reuses the result until its
 * inputs change. shuffle, traceRun and shiftTiles move cells by rewriting their coordinates.
 * isSolved, resetToSolved, toStateString and parseState check, restore, save and load those
 * coordinates in index order, where cell i belongs at row i / width, column i % width.
 */
package net.obvobex.tilefunEssential;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

public final class TileGrid
{
	/**
	 * Null until setSize allocates it; cells keep their array index for the puzzle's lifetime, and
	 * only their col and row change.
	 */
	private static Cell[]		tiles				= null;
	private static int			width;
	private static int			height;
	/**
	 * Index of the cell moved by the previous random step, so moveBlank does not push the same
	 * tile straight back; it carries over between shuffles.
	 */
	private static int			lastIndex			= -1;
	/**
	 * These values record the inputs of the last completed render call and act as its cache key.
	 */
	private static int			tileWidth, tileHeight;
	private static String		styleMode, pathPrefix, secondaryPrefix, numberPrefix, fileSuffix;
	private static String		uriString;

	/**
	 * Created by moveBlank when init is true; moveBlank with init false relies on that call having
	 * happened.
	 */
	private static Random		random;

	// Decodes one asset and closes its stream.
	private static Bitmap decodeAsset(AssetManager assets, String name, BitmapFactory.Options options) throws IOException
	{
		InputStream stream = assets.open(name);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		return bitmap;
	}

	/**
	 * Returns the cached cells when every input matches the previous call and the first cell's
	 * bitmap is still usable; otherwise it repaints every cell. It returns null when a photo or
	 * shape cannot be loaded, and it throws RuntimeException when a tile or number asset is
	 * missing.
	 */
	public static Cell[] render(final Context context, int tileWidth, int tileHeight, String styleMode, final String pathPrefix,
		final String secondaryPrefix,
		final String numberPrefix, final String fileSuffix, final Uri imageUri)
	{
		// The last two tests catch bitmaps that setSize or other code recycled, even when the
		// settings are unchanged.
		if (tileWidth != TileGrid.tileWidth || tileHeight != TileGrid.tileHeight || !styleMode.equals(TileGrid.styleMode)
			|| !pathPrefix.equals(TileGrid.pathPrefix)
			|| !secondaryPrefix.equals(TileGrid.secondaryPrefix) || !numberPrefix.equals(TileGrid.numberPrefix)
			|| !fileSuffix.equals(TileGrid.fileSuffix)
			|| (imageUri == null ? TileGrid.uriString != null : !imageUri.toString().equals(TileGrid.uriString))
			|| tiles[0].image == null || tiles[0].image.isRecycled())
		{
			Bitmap image = null;
			Bitmap shape = null;
			Bitmap secondaryTile = null, primaryTile = secondaryTile;
			Cell cell;
			// The cache key is stored before anything can fail; the failure paths then clear
			// styleMode, so the next call cannot match and will try again.
			TileGrid.tileWidth = tileWidth;
			TileGrid.tileHeight = tileHeight;
			TileGrid.styleMode = styleMode;
			TileGrid.pathPrefix = pathPrefix;
			TileGrid.secondaryPrefix = secondaryPrefix;
			TileGrid.numberPrefix = numberPrefix;
			TileGrid.fileSuffix = fileSuffix;
			if (imageUri == null)
				TileGrid.uriString = null;
			else
				TileGrid.uriString = imageUri.toString();
			AssetManager assets = context.getAssets();
			Bitmap mask = null;
			Rect rect = null, rect2 = null;
			Paint paint = null;
			Canvas canvas;
			int leftOffset = 0, topOffset = 0, panOffsetX = 0, panOffsetY = 0;
			int originalTileWidth, originalTileHeight, scaledTileWidth = 0, scaledTileHeight = 0;
			// Number graphics are square and centred on the tile
			if (tileWidth > tileHeight)
			{
				// Example: tiles 120 wide and 80 high give number graphics 80x80 drawn 20 pixels
				// from the left edge.
				panOffsetX = (tileWidth - tileHeight) >> 1;
				originalTileWidth = originalTileHeight = tileHeight;
			}
			else
			{
				panOffsetY = (tileHeight - tileWidth) >> 1;
				originalTileHeight = originalTileWidth = tileWidth;
			}
			// Photo mode needs an image, so without one nothing is painted.
			if (styleMode == "p" && imageUri == null)
			{
				TileGrid.styleMode = null;
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inDither = false;
			try
			{
				if (styleMode == "p" || styleMode == "g")
				{
					try
					{
						// Shape modes "p" and "g" need the tile outline; a missing asset is turned
						// into FileNotFoundException so it reaches the null return below.
						shape = Bitmap.createScaledBitmap(
							decodeAsset(assets, pathPrefix + fileSuffix, options), tileWidth, tileHeight, true);
					}
					catch (IOException e)
					{
						throw new FileNotFoundException();
					}
					// Alpha-only mask of the tile shape
					mask = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
					// In the 4x5 ColorMatrix layout this row sets output alpha from the source's
					// red channel and zeroes all colour channels, so the shape's red level becomes
					// the mask's opacity.
					float[] matrix = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
					ColorMatrix colorMatrix = new ColorMatrix(matrix);
					Paint grayPaint = new Paint();
					ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
					grayPaint.setColorFilter(colorFilter);
					canvas = new Canvas(mask);
					canvas.setDensity(0);
					canvas.drawBitmap(shape, 0, 0, grayPaint);
					shape.recycle();
					shape = null;
					if (mask == null)
						throw new FileNotFoundException();
				}
				if (styleMode == "p")
				{
					// The puzzle area in pixels; the photo is cropped to this aspect ratio and
					// centred.
					float targetWidth = width * tileWidth;
					float targetHeight = height * tileHeight;
					image = BitmapLoader.loadBitmap(context, imageUri, targetWidth, targetHeight);
					if (image == null)
						throw new FileNotFoundException();
					float xRatio = image.getWidth() / targetWidth;
					// The smaller ratio picks the axis that fits exactly. Example: a 1000x600
					// photo for a 400x400 board gives ratios 2.5 and 1.5, so scaleRatio is 1.5,
					// each tile samples a 180x180 source block for 120-pixel tiles, and leftOffset
					// is (1000 - 600) / 2 = 200.
					float scaleRatio = Math.min(xRatio, image.getHeight() / targetHeight);
					rect = new Rect();
					rect2 = new Rect();
					rect2.left = 0;
					rect2.top = 0;
					rect2.bottom = tileHeight;
					rect2.right = tileWidth;
					scaledTileHeight = (int) (tileHeight * scaleRatio);
					scaledTileWidth = (int) (tileWidth * scaleRatio);
					if (scaleRatio == xRatio)
						topOffset = (int) (image.getHeight() - targetHeight * scaleRatio) >> 1;
					else
						leftOffset = (int) (image.getWidth() - targetWidth * scaleRatio) >> 1;
					paint = new Paint();
					// SRC_IN keeps the photo only where the mask is opaque, so each piece takes
					// the tile's outline.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					paint.setFilterBitmap(true);
				}
			}
			catch (FileNotFoundException e1)
			{
				TileGrid.styleMode = null;
				return null;
			}
			if (styleMode == "w" || styleMode == "c")
			{
				try
				{
					primaryTile = decodeAsset(assets, pathPrefix + fileSuffix, options);
					primaryTile = Bitmap.createScaledBitmap(primaryTile, tileWidth, tileHeight, true);
				}
				catch (IOException e)
				{
					throw new RuntimeException("Can't find primary tile bitmap");
				}
				// Mode "w" becomes a checkerboard whose two colours share one bitmap; the cleanup
				// below checks for that sharing and recycles it only once.
				if (styleMode == "w")
				{
					secondaryTile = primaryTile;
					styleMode = "c";
				}
				else
					try
					{
						secondaryTile = decodeAsset(assets, secondaryPrefix + fileSuffix, options);
						secondaryTile = Bitmap.createScaledBitmap(secondaryTile, tileWidth, tileHeight, true);
					}
					catch (IOException e)
					{
						throw new RuntimeException("Can't find secondary tile bitmap");
					}
			}
			int tileCounter = 0;
			for (int row = 0; row < height; row++)
			{
				// The tileCounter bound stops one position early, at the blank bottom-right
				// corner.
				for (int col = 0; tileCounter < tiles.length && col < width; tileCounter++, col++)
				{
					cell = tiles[tileCounter];
					// Start fresh with the individual tile bitmap
					if (cell.image != null)
						cell.image.recycle();
					if (cell.overlay != null)
						cell.overlay.recycle();
					cell.overlay = null;
					cell.image = null;
					// And make a copy according to style
					if (styleMode == "p" || styleMode == "g")
						cell.image = mask.copy(Bitmap.Config.ARGB_8888, true);
					if (styleMode == "p")
					{
						// Each cell samples the photo block for its solved position, shifted by
						// the centring offset.
						rect.top = row * scaledTileHeight + topOffset;
						rect.left = col * scaledTileWidth + leftOffset;
						rect.bottom = rect.top + scaledTileHeight;
						rect.right = rect.left + scaledTileWidth;
						canvas = new Canvas(cell.image);
						// Cut this tile's part of the photo into the mask
						canvas.drawBitmap(image, rect, rect2, paint);
						// In photo mode the plain cut-out stays in image and the numbered copy
						// goes into overlay.
						cell.overlay = cell.image.copy(cell.image.getConfig(), true);
					}
					if (styleMode == "c")
					{
						// Color it like a checkerboard based on position AND odd vs even square on the grid
						if ((width & 1) == 1)
						{
							if ((tileCounter & 1) == 1)
							{
								cell.image = secondaryTile.copy(secondaryTile.getConfig(), true);
							}
							else
							{
								cell.image = primaryTile.copy(primaryTile.getConfig(), true);
							}
						}
						else if (((tileCounter / width) & 1) == 1)
						{
							if ((tileCounter & 1) != 1)
							{
								cell.image = secondaryTile.copy(secondaryTile.getConfig(), true);
							}
							else
							{
								cell.image = primaryTile.copy(primaryTile.getConfig(), true);
							}
						}
						else
						{
							if ((tileCounter & 1) == 1)
							{
								cell.image = secondaryTile.copy(secondaryTile.getConfig(), true);
							}
							else
							{
								cell.image = primaryTile.copy(primaryTile.getConfig(), true);
							}
						}
					}
					// Paint the tile number
					if (tileCounter < 19)
						try
						{
							Bitmap bitmap = decodeAsset(assets, numberPrefix + (tileCounter + 1) + fileSuffix, options);
							bitmap = Bitmap.createScaledBitmap(bitmap, originalTileWidth, originalTileHeight, true);
							if (styleMode == "p")
								canvas = new Canvas(cell.overlay);
							else
								canvas = new Canvas(cell.image);
							canvas.drawBitmap(bitmap, panOffsetX, panOffsetY, null);
							bitmap.recycle();
						}
						catch (IOException e)
						{
							cell.overlay = null;
							cell.image = null;
							throw new RuntimeException("Tilefun: Failed to paint <20 tile numbers");
						}
					else
					{
						// Numbers from 20 up are drawn from separate tens (left) and ones (right) graphics
						int tensLeft = (tileCounter + 1) / 10;
						int onesRight = (tileCounter + 1) % 10;
						Bitmap bitmap;
						if (styleMode == "p")
							canvas = new Canvas(cell.overlay);
						else
							canvas = new Canvas(cell.image);
						try
						{
							bitmap = decodeAsset(assets, numberPrefix + tensLeft + "L" + fileSuffix, options);
							bitmap = Bitmap.createScaledBitmap(bitmap, originalTileWidth, originalTileHeight, true);
							canvas.drawBitmap(bitmap, panOffsetX, panOffsetY, null);
							bitmap.recycle();
						}
						catch (IOException e)
						{
							cell.overlay = null;
							cell.image = null;
							throw new RuntimeException("Tilefun: Failed to paint tens-digit");
						}
						try
						{
							bitmap = decodeAsset(assets, numberPrefix + onesRight + "R" + fileSuffix, options);
							bitmap = Bitmap.createScaledBitmap(bitmap, originalTileWidth, originalTileHeight, true);
							canvas.drawBitmap(bitmap, panOffsetX, panOffsetY, null);
							bitmap.recycle();
						}
						catch (IOException e)
						{
							cell.image = null;
							cell.overlay = null;
							throw new RuntimeException("Tilefun: Failed to paint tens-digit");
						}
					}
				}
			}
			// Cleanup all remaining heap elements.
			if (primaryTile != null)
				primaryTile.recycle();
			if (secondaryTile != primaryTile && secondaryTile != null)
				secondaryTile.recycle();
			if (mask != null)
				mask.recycle();
			if (image != null)
				image.recycle();
		}
		return tiles;
	}

	/**
	 * Scans column by column and returns the first position that no cell occupies, or null if
	 * every position is taken.
	 */
	public static GridPosition findEmptyCell()
	{
		GridPosition gp = new GridPosition();
		for (int col = 0; col < width; ++col)
		{
			for (int row = 0; row < height; ++row)
				if (indexAt(col, row) < 0)
				{
					gp.col = col;
					gp.row = row;
					return gp;
				}
		}
		return null;
	}

	/**
	 * With init it only creates the random source and returns blankCell unchanged. Otherwise it
	 * moves one randomly chosen neighbour of the blank into the blank and returns that tile's old
	 * position, which is the new blank.
	 */
	public static GridPosition moveBlank(GridPosition blankCell, boolean init)
	{
		GridPosition old = new GridPosition();
		if (init)
			random = new Random();
		else
		{
			int index;
			// List of adjacent tiles to move into blank space, one of them will be randomly picked
			ArrayList<Integer> markedWithSurroundingIndexes = new ArrayList<Integer>();
			// This is for the upwardly adjacent tile
			if (blankCell.row - 1 >= 0)
			{
				index = indexAt(blankCell.col, blankCell.row - 1);
				if (index >= 0)
					markedWithSurroundingIndexes.add(index);
			}
			if (blankCell.row + 1 < height)
			{
				index = indexAt(blankCell.col, blankCell.row + 1);
				if (index >= 0)
					markedWithSurroundingIndexes.add(index);
			}
			if (blankCell.col - 1 >= 0)
			{
				index = indexAt(blankCell.col - 1, blankCell.row);
				if (index >= 0)
					markedWithSurroundingIndexes.add(index);
			}
			if (blankCell.col + 1 < width)
			{
				index = indexAt(blankCell.col + 1, blankCell.row);
				if (index >= 0)
					markedWithSurroundingIndexes.add(index);
			}
			// Choose at random
			do
			{
				// Redraws until the pick differs from the tile moved last time, so one step never
				// undoes the previous one.
				index = random.nextInt(markedWithSurroundingIndexes.size());
			}
			// But make sure it's not the same tile as last time
			while (markedWithSurroundingIndexes.get(index) == TileGrid.lastIndex);
			// Move the tile to the last blank cell we know
			TileGrid.lastIndex = markedWithSurroundingIndexes.get(index);
			old.col = TileGrid.tiles[TileGrid.lastIndex].col;
			old.row = TileGrid.tiles[TileGrid.lastIndex].row;
			TileGrid.tiles[TileGrid.lastIndex].col = blankCell.col;
			TileGrid.tiles[TileGrid.lastIndex].row = blankCell.row;
			return old;
		}
		return blankCell;
	}

	public static int getWidth()
	{
		return width;
	}

	/**
	 * Matching dimensions and array length keep the existing cells and their bitmaps. Any change
	 * recycles every bitmap and replaces all cells with new ones.
	 */
	public static void setSize(int width, int height)
	{
		if (TileGrid.tiles != null)
		{
			// It's the same grid dimensions, no need to reallocate
			if (TileGrid.width == width && TileGrid.height == height && TileGrid.tiles.length == TileGrid.height * TileGrid.width - 1)
				return;
			// Need to reallocate
			for (Cell c : TileGrid.tiles)
			{
				if (c.image != null)
				{
					c.image.recycle();
					c.image = null;
				}
				if (c.overlay != null)
				{
					c.overlay.recycle();
					c.overlay = null;
				}
			}
			TileGrid.tiles = null;
			System.gc();
		}
		TileGrid.width = width;
		TileGrid.height = height;
		// One cell fewer than the grid: the blank space has no tile
		TileGrid.tiles = new Cell[TileGrid.width * height - 1];
		for (int i = 0; i < TileGrid.tiles.length; ++i)
			TileGrid.tiles[i] = new Cell();
	}

	public static Cell[] getTiles()
	{
		return TileGrid.tiles;
	}

	/**
	 * Starts from the current blank and applies turns random single moves; it returns null when no
	 * blank position exists.
	 */
	public static Cell[] shuffle(int turns)
	{
		GridPosition gp = moveBlank(findEmptyCell(), true);
		if (gp != null)
		{
			while (turns-- > 0)
				gp = moveBlank(gp, false);
		}
		else
			return null;
		return TileGrid.tiles;
	}

	/**
	 * From cell source it steps by dir, which must be one unit along one axis, and collects each
	 * tile it passes until it reaches an empty position. It returns that run, or null if the grid
	 * edge comes first, or at once for a diagonal dir. Example: on a 3x3 grid with the blank at
	 * column 2, row 0, the tile at (0,0) with dir col +1 returns the tiles at (0,0) and (1,0).
	 */
	public static ArrayList traceRun(int source, GridPosition dir, ArrayList movable)
	{
		while (dir.row * dir.row + dir.col * dir.col <= 1)
		{
			int rowSearch = TileGrid.tiles[source].row + dir.row;
			int colSearch = TileGrid.tiles[source].col + dir.col;
			if (colSearch >= TileGrid.width || rowSearch >= TileGrid.height || colSearch < 0 || rowSearch < 0)
				return null;
			if (movable == null)
				movable = new ArrayList();
			// A list passed in keeps the tiles already added even when the walk later returns null
			// at an edge.
			movable.add(TileGrid.tiles[source]);
			source = indexAt(colSearch, rowSearch);
			if (source < 0)
				return movable;
		}
		return null;
	}

	public static int getHeight()
	{
		return TileGrid.height;
	}

	/**
	 * Linear search; -1 means the position is the blank or lies off the grid.
	 */
	public static int indexAt(int col, int row)
	{
		for (int i = 0; i < TileGrid.tiles.length; ++i)
			if (TileGrid.tiles[i].col == col && TileGrid.tiles[i].row == row)
				return i;
		return -1;
	}

	/**
	 * True when every cell i sits at its solved position: row i / width, column i % width.
	 */
	public static boolean isSolved()
	{
		int tileCounter = 0;
		for (int row = 0; row < TileGrid.height; row++)
			for (int col = 0; tileCounter < TileGrid.tiles.length && col < TileGrid.width; tileCounter++, col++)
				if (TileGrid.tiles[tileCounter].row != row || TileGrid.tiles[tileCounter].col != col)
					return false;
		return true;
	}

	/**
	 * Moves every listed cell one step along dir. If a cell would leave the grid it returns null,
	 * but the cells before it, and that cell's column, have already been changed.
	 */
	public static Cell[] shiftTiles(ArrayList movable, GridPosition dir)
	{
		for (int i = 0; i < movable.size(); ++i)
		{
			((Cell) movable.get(i)).col += dir.col;
			if (((Cell) movable.get(i)).col >= TileGrid.width || ((Cell) movable.get(i)).col < 0)
				return null;
			((Cell) movable.get(i)).row += dir.row;
			if (((Cell) movable.get(i)).row >= TileGrid.height || ((Cell) movable.get(i)).row < 0)
				return null;
		}
		return TileGrid.tiles;
	}

	/**
	 * Puts every cell back at its solved position. It returns null when the array holds fewer
	 * cells than the grid needs.
	 */
	public static Cell[] resetToSolved()
	{
		if (TileGrid.tiles.length >= TileGrid.height * TileGrid.width - 1)
		{
			int tileCounter = 0;
			for (int row = 0; row < TileGrid.height; row++)
				for (int col = 0; col < TileGrid.width && tileCounter < TileGrid.tiles.length; tileCounter++, col++)
				{
					TileGrid.tiles[tileCounter].row = row;
					TileGrid.tiles[tileCounter].col = col;
				}
			return TileGrid.tiles;
		}
		return null;
	}

	public static Cell[] clearFlags()
	{
		for (Cell t : TileGrid.tiles)
			t.lit = false;
		return TileGrid.tiles;
	}

	/**
	 * Produce a column-row serialization for board state storage
	 * 
	 * @return String formatted to have group of two values and delimiter (column:row:column:row....)
	 */
	public static String toStateString()
	{
		// Example: two cells at (0,0) and (1,0) give "0:0:1:0:", with a trailing colon.
		StringBuilder stateString = new StringBuilder();
		for (Cell t : TileGrid.tiles)
		{
			stateString.append(t.col);
			stateString.append(':');
			stateString.append(t.row);
			stateString.append(':');
		}
		return stateString.toString();
	}

	/**
	 * Reads column and row pairs into the cells in index order and ignores tokens after the last
	 * cell. It returns null on an odd token count or too few pairs, leaving earlier cells already
	 * overwritten. Integer.parseInt throws NumberFormatException on any non-numeric token.
	 */
	public static Cell[] parseState(String tileStateString)
	{
		// Parse the ['c', 'r'] serialized locations
		int tileCounter = 0;
		for (StringTokenizer st = new StringTokenizer(tileStateString, ":"); st.hasMoreTokens() && tileCounter < TileGrid.tiles.length; tileCounter++)
		{
			TileGrid.tiles[tileCounter].col = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens())
				TileGrid.tiles[tileCounter].row = Integer.parseInt(st.nextToken());
			else
				return null;
		}
		if (tileCounter != TileGrid.tiles.length)
			return null;
		return TileGrid.tiles;
	}

}
