package net.obvobex.tilefunEssential;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * Draws the puzzle board and turns drags into row or column shifts. The hosting Context must be a
 * Game, because the constructor casts it.
 */
public class TileFunView extends View implements View.OnTouchListener {
    final Game game;
    
    /**
     * The current board size
     */
    int columns, rows;
    
    /**
     * the tiles to display
     */
    private Cell[] tiles;
    
    /**
     * the size of each tile in pixels
     */
    int tileWidth;
    int tileHeight;
    
    /**
     * starting x and y coordinates of the gameboard
     */
    private int boardLeft;
    private int boardTop;
    
    /**
     * status variables
     */
    private int touchRow;
    private int touchCol;
    /**
     * DRAG is set only when ACTION_DOWN lands on a tile, and ACTION_UP resets it to NONE.
     */
    private InputMode touchState = InputMode.NONE;

    // set after a move so that further dragging in the same direction is ignored
    private boolean pendingMove = false;
    
    // variables for special winner animation sequence
    Animation animation = null;
    private int winAnimation;
    private int tapCount = 0;
    
    // whether to draw the alternate tile images
    private boolean altImages;
    
    // How far to drag, as a fraction of a tile, before triggering a move
    private float dragThreshold;
    
    // shake level, 0 when shaking is off
    int shakeLevel = 0;
    
    
    /**
     * Different states that indicate when the whole board or just part
     * of it needs to be redrawn
     */
    RedrawMode state = RedrawMode.LOADING;
    
    /**
     * Variables used when drag is in progress
     */
    private int tileIndex = 0;
    private float touchDownX, touchDownY;
    private float dragDx, dragDy;
    private GridPosition dragDirection = new GridPosition();
    private GridPosition dragTarget = new GridPosition();
    /**
     * Tiles that move together in the current drag, or null when no group has been traced.
     */
    private ArrayList movingTiles;

	// sound effect resource IDs
	private int moveSoundId;
	private int completeSoundId;
	
	// vibration / haptic feedback while dragging
	private boolean hapticEnabled = false;
	
	static final int msgRedraw = 1;
	static final int msgDismissDialog = 2;
	static final int msgSetTitle = 3;
	static final int msgNewPuzzle = 10;
	static final int msgPauseTimer = 11;
	static final int msgStartTimer = 13;
	static final int msgUpdateTitle = 14;
	static final int msgEnableTouch = 15;
	static final int msgDisableTouch = 16;
	static final int msgPictureFailed = 17;
	static final int msgSavePrefs = 18;
	
	boolean animatedShuffle = true;
	boolean measureEnabled = false;
	
	boolean scoreSaved = false;
	
	// background task that prepares the board
	volatile BoardLoadTask loadTask = null;
	
	Handler handler = new GameHandler(this); 
	
	/**
	 * formatBuffer is static, so it is already set when this instance field is initialised. Every
	 * Formatter writes into that one shared buffer.
	 */
	private Formatter formatter = new Formatter(formatBuffer);
	
	// StringBuilder used by Formatter for score text.  It's rather pointless
	// to create one every time buildScoreText is called.
	private static StringBuilder formatBuffer = new StringBuilder(80);
	
	/**
	 * Constructor
	 */
	public TileFunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Throws ClassCastException if the view is inflated in any Context other than a Game.
		game = (Game) context;
		
		// set up the shared data structure
        columns = TileGrid.getWidth();
        rows = TileGrid.getHeight();
        tiles = TileGrid.getTiles();
        
        // See if they had an unfinished puzzle.
        if (game.gameMode == TileFunMain.CURRENT) {
        	String prevState = Prefs.getSavedPuzzleState(game, columns, rows);
        	if (prevState == null) {
        		game.gameMode = TileFunMain.RANDOM;
        	}
        	else {
        		TileGrid.parseState(prevState);
        	}
        }
        // start a new puzzle
        if (game.gameMode == TileFunMain.RANDOM) {
        	Prefs.setPuzzleOver(game);
        	TileGrid.resetToSolved();
        }

        setFocusable(true);
        setFocusableInTouchMode(true);
    
        setTouchEnabled(true);
        paint.setAntiAlias(false);
	}
	
    /*
     * Returns a StringBuilder containing the formatted board size, time
     * and moves, optionally followed by the best time and moves.
     */
    final StringBuilder buildScoreText(boolean includeBest) {
    	formatBuffer.setLength(0);

    	if (includeBest) {
    		// Rows come before columns, so a 3-row, 5-column board prints "3x5". %04d pads the
    		// move count, so 12 prints as "0012".
    		formatter.format("%dx%d %s [%04d]    %s: %s [%04d]",
    				rows, columns,
       				game.timer.getFormattedTime(), game.moves,
       				getResources().getString(R.string.best_time),
       				Stopwatch.formatDuration(game.bestTime),
       				game.bestMoves);
    	} else {
    		formatter.format("%dx%d %s [%04d]",
    				rows, columns,
    				game.timer.getFormattedTime(), game.moves);
    	}
    	
    	return formatBuffer;
    }

    public final void dismissLoadingDialog() {
		// Any failure from dismiss still drops the reference, so a later call does not try again.
		try {
			synchronized (game) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		} catch (Exception ex) {
			loadingDialog = null;
		}
    }
    
    private Paint paint = new Paint();

	/**
	 * Progress dialog shown while the board is loading.
	 */
    static ProgressDialog loadingDialog = null;
    
    /**
     * Method for assigning dragThreshold - how far they have to drag before
     * a row or column is triggered
     */
    public final void setDragThreshold(float threshold) {
    	dragThreshold = threshold;
    }
    
    /**
     * Method for assigning movement sound - what plays when a row/col shifts
     */
    public final void setMoveSoundId(int soundId) {
    	moveSoundId = soundId;
    }
    
    /**
     * Act on a message code.
     */
    public final void handleMessage(Integer msg) {
    	switch (msg) {
    		case msgRedraw:     this.invalidate(); break;
    		case msgDismissDialog: dismissLoadingDialog(); break;
    		case msgSetTitle:   game.setTitle(getResources().getText(R.string.game_title)); break;
    		case msgEnableTouch:  setTouchEnabled(true); break;
    		case msgDisableTouch: setTouchEnabled(false); break;
    		case msgPictureFailed: 
    			Toast toast = Toast.makeText(game, R.string.picture_load_failed, Toast.LENGTH_LONG);
    			toast.show();
    			// The stored picture is replaced with a built-in asset name before the activity
    			// closes.
    			Prefs.saveCurPic(getContext(), "bird.jpg");
    			game.finish();
    			break;
    		case msgSavePrefs:
    			Prefs.savePuzzleStatus(game, TileGrid.toStateString());
    			break;
    	}
    }
    
    /**
     * turn the touch listener on or off
     */
    public final void setTouchEnabled(boolean enable) {
		// With the listener removed, onTouch receives no events at all.
		if (enable) {
			setOnTouchListener(this);
		} else {
			setOnTouchListener(null);
		}
    }

    /**
     * Set the sound played when the puzzle is completed
     */
    public final void setCompleteSoundId(int soundId) {
		completeSoundId = soundId;
	}

    /** 
     * Method to set the stretch-to-fit option.
     */
    public final void setStretch(boolean stretch) {
    	this.stretch = stretch;
    }
    
    private boolean stretch;
    
    public final boolean isLoadTaskRunning() {
    	return loadTask != null;
    }
    
    public final void setWinAnimation(int animationResource) {
    	winAnimation = animationResource;
    }
    public final void setAltImages(boolean altImages) {
    	this.altImages = altImages;
    }
    public final void setShakeLevel(int shakeLevel) {
    	this.shakeLevel = shakeLevel;
    }
    public final void setAnimatedShuffle(boolean enable) {
    	animatedShuffle = enable;
    }
    public final void setHapticEnabled(boolean enable) {
    	hapticEnabled = enable;
    }
    public final void setMeasureEnabled(boolean enable) {
    	measureEnabled = enable;
    }
    
    /**
     * Called when win animation is complete
     */
    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        // Only a configured win animation closes the activity. The pause animation played when
        // winAnimation is 0 does not.
        if (winAnimation > 0) {
        	game.finish();
        }
    }
    
    /**
     * Draws only the tiles whose lit flag equals selected. A tile at col 2 with tileWidth 100 and
     * boardLeft 20 is drawn at x = 220.
     */
    private void drawTiles(Canvas canvas, Cell[] array, int tileWidth,
    		int tileHeight, int boardLeft, int boardTop, Paint paint, boolean selected) {
        Cell tile;
        for (int i = 0; i < array.length; i++) {
            tile = array[i];
            if (tile.lit == selected) {
            	if (altImages) {
            		canvas.drawBitmap(tile.overlay,
            				(float) tile.col * tileWidth + boardLeft,
            				(float) tile.row * tileHeight + boardTop, paint);
            	} else {
            		canvas.drawBitmap(tile.image,
            				(float) tile.col * tileWidth + boardLeft,
            				(float) tile.row * tileHeight + boardTop, paint);
            	}
            }
        }
    }
    
    
    /**
     * Draw component.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while state is LOADING.
        switch (state) {
            case ALL:
                drawTiles(canvas, tiles, tileWidth, tileHeight, boardLeft, boardTop, paint, false);
                break;

            // Unlit tiles go first, so the lit group offset by the drag is drawn on top of them.
            case GROUPONLY:
                // draw all the unselected tiles
            	drawTiles(canvas, tiles, tileWidth, tileHeight, boardLeft, boardTop, paint, false);
                
                // draw all the selected tiles, possibly offset by drag values
                canvas.save();
                // save/restore keeps this translation from affecting later drawing.
                canvas.translate(dragDx, dragDy);
                drawTiles(canvas, tiles, tileWidth, tileHeight, boardLeft, boardTop, paint, true);
                canvas.restore();
                break;
        }
    }

    /*
     * Handle a system event key down.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	boolean consumed = false;
    	
        switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				{
					// Launch Settings via an intent.
            		Intent intent = new Intent(game, Prefs.class);
            		intent.putExtra("net.mat.tilefun.gamemode", TileFunMain.CURRENT);
                	game.startActivity(intent);
    	            consumed = true;
				}
				break;
        }

        // Other keys return false, so they are left to default handling.
        return consumed;
    }

    /**
     * Figures the width and height of the TileFunView. TileFunView is
     * told how big to be, but we try to keep the aspect ratio of the board.
     * 
     * @param widthMeasureSpec
     *            width
     * @param heightMeasureSpec
     *            height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    	// assign these variables before adulterating them below
    	int originalWidthSize = widthSize;
    	int originalHeightSize = heightSize;

    	// Example with 4 columns and 3 rows: aspect is 1.333. In a 1000x600 view the width becomes
    	// 600 * 1.333 = 800. In an 800x600 view the height stays 800 / 1.333 = 600.
    	float boardAspect = ((float)columns) / rows;
    	float viewAspect = ((float)widthSize) / heightSize;

    	if (stretch) {
    		// Stretch keeps the full offered size and ignores the board aspect.
    		heightSize = originalHeightSize;
    		widthSize  = originalWidthSize;
    	} else if (viewAspect >= 1 && boardAspect >= 1) {
    		if (viewAspect > boardAspect)
    			widthSize = (int) (heightSize * boardAspect);
    		else
    			heightSize = (int) (widthSize / boardAspect);
    	} else if (viewAspect < 1 && boardAspect <= 1) {
    		if (viewAspect > boardAspect)
    			widthSize = (int) (heightSize * boardAspect); 
    		else
    			heightSize = (int) (widthSize / boardAspect);
    	} else if (viewAspect < 1 && boardAspect > 1) {
    		// Portrait view with a landscape board: fit to the width and shrink the height.
    		heightSize = (int) (widthSize / boardAspect);
    	} else {
    		// Landscape view with a portrait board: fit to the height and shrink the width.
    		widthSize = (int) (heightSize * boardAspect);
    	}

    	// EXACTLY overrides the aspect fit, and AT_MOST only caps it.
    	if (widthMode == MeasureSpec.EXACTLY) {
    		// Parent has told us how big to be. So be it.
    		widthSize = originalWidthSize;
    	}

    	if (heightMode == MeasureSpec.EXACTLY) {
    		// Parent has told us how big to be. So be it.
    		heightSize = originalHeightSize;
    	}

    	if (widthMode == MeasureSpec.AT_MOST) {
    		// Parent gives an upper bound.
    		widthSize = Math.min(widthSize, originalWidthSize);
    	}

    	if (heightMode == MeasureSpec.AT_MOST) {
    		// Parent gives an upper bound.
    		heightSize = Math.min(heightSize, originalHeightSize);
    	}

    	setMeasuredDimension(widthSize, heightSize);    
    }
    
    /**
     * Get called back when the size changes
     * 
     * @param w  the new view width  
     * @param h  the new view height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        
        // Recompute tile size
        tileWidth = (int) (((float)(w - getPaddingLeft()-getPaddingRight()) / columns) + 0.5f);
        // Rounds to the nearest pixel. With 480x800 and no padding, 6 columns and 8 rows give 80
        // and 100.
        tileHeight = (int) (((float)(h - getPaddingTop()-getPaddingBottom()) / rows) + 0.5f);
        boardLeft = getPaddingLeft();
        boardTop = getPaddingTop();

        if (!stretch) {
        	// Square tiles unless stretching. In the example both become 80, and the board is then
        	// 480x640.
        	tileWidth = tileHeight = Math.min(tileWidth, tileHeight);
        }
        
        // The board is centred only when padding is symmetric. In the example, boardTop = (800 -
        // 640) >> 1 = 80.
        if (getPaddingLeft() == getPaddingRight()) {
            boardLeft = (w - columns * tileWidth) >> 1;
        }
        if (getPaddingTop() == getPaddingBottom()) {
        	boardTop = (h - rows * tileHeight) >> 1;
        }
        
        // Use the current picture as the view's background
        if (Prefs.isGlassTiles(game)) {
    		String imageUriString = Prefs.getCurPic(game);
    		if (imageUriString != null) {
    			Uri imageUri = Uri.parse(imageUriString);
    			if (imageUri != null) {
    				Bitmap background = BitmapLoader.loadBitmap(game, imageUri, viewWidth, viewHeight);

    				// crop out of the center of the picture if aspect ratio doesn't match the view's
    				if (background != null) {
    					// The smaller ratio makes the scaled picture cover the view on both axes.
    					// Example: 1200x800 into 600x600 gives scale 1.333 and a 900x600 image,
    					// cropped at x 150, y 0.
    					float widthScale = background.getWidth() / (float)viewWidth;
    					float heightScale = background.getHeight() / (float)viewHeight;
    					float scale = Math.min(widthScale, heightScale);

    					// scale so the picture covers the whole view
    					int imageWidth  = (int) (background.getWidth()  / scale + 0.5f); 
    					int imageHeight = (int) (background.getHeight() / scale + 0.5f);
    					Bitmap bitmapScaled = Bitmap.createScaledBitmap(background, imageWidth, imageHeight, true);
    					if (bitmapScaled != background)
    						background.recycle();

    					// crop out an area the size of the view
    					background = Bitmap.createBitmap(bitmapScaled,
    							(imageWidth - viewWidth) >> 1,
    							(imageHeight - viewHeight) >> 1,
    							viewWidth,
    							viewHeight);
    				}

    				if (background != null) {
    					setBackgroundDrawable(new BitmapDrawable(background));
    				}
    			}
    		}
		}

		// Only start loading the board if no load is already under way.
        if (!isLoadTaskRunning()) {
    		loadingDialog = ProgressDialog.show(game, "",
    				getResources().getString(R.string.loading_dialog), true);
    		this.loadTask = new BoardLoadTask(this);
    		handler.sendEmptyMessage(msgPauseTimer);
    		this.loadTask.execute(game);
        }
    }

    private int viewWidth, viewHeight;

    /*
     * Start a drag on ACTION_DOWN, drag the selected group on ACTION_MOVE
     * and check for a solved puzzle on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    		touchRow = (int) Math.floor((event.getY() - boardTop) / tileHeight);
    		touchCol = (int) Math.floor((event.getX() - boardLeft) / tileWidth);
    		// A negative index means no tile, so touchState is left unchanged and no drag begins.
    		tileIndex = TileGrid.indexAt(touchCol, touchRow);
    		if (tileIndex >= 0) {
    			touchDownX = event.getX();
    			touchDownY = event.getY();
    			touchState = InputMode.DRAG;
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    		// Every lift clears drag state and highlights, whether or not a shift happened.
    		touchState = InputMode.NONE;
    		dragDx = dragDy = 0;
    		movingTiles = null;
    		pendingMove = false;
    		if (state == RedrawMode.GROUPONLY) {
    			state = RedrawMode.ALL;
    			TileGrid.clearFlags();
    			invalidate();
    		}
    		
    		if (TileGrid.isSolved()) {
			    handler.sendEmptyMessage(msgPauseTimer);
			    handleMessage(msgRedraw);

				// play the win sound and animation
				if (winAnimation > 0) {
					setTouchEnabled(false);
					if (completeSoundId > 0)
						SoundEffects.playSound(completeSoundId);

					// play a win animation
					switch (winAnimation) {
					case 1:
						animation = AnimationUtils.loadAnimation(game, R.anim.rotateshrink);
						break;
					case 2:
						animation = AnimationUtils.loadAnimation(game, R.anim.pulse);
						break;
					case 3:
						animation = AnimationUtils.loadAnimation(game, R.anim.flash);
						break;
					}
					this.startAnimation(animation);

				} else if (completeSoundId > 0) {
					setTouchEnabled(false);

					SoundEffects.playSound(completeSoundId);
					// a pause animation keeps the completed board visible for a moment
					this.startAnimation(AnimationUtils.loadAnimation(game, R.anim.pause));
				}

				final long endTime = game.timer.getElapsedMillis();
				final int endMoves = game.moves;
				
				// compute a suitable standard message
				final StringBuilder winMessage = buildScoreText(false);
				
				// Return the current duration and moves, so
				// they can be recorded in the calling activity's DB if necessary.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("best_time", winMessage.toString());
				returnIntent.putExtra("best_moves", endMoves);

				// save winning time or moves
				if (!scoreSaved) {
					boolean scoreBeatsPrevious = true;
					// A zero game.bestTime or game.bestMoves counts as no previous record, so the
					// score always beats it.
					if ((endTime < game.bestTime) || (game.bestTime == 0)) {
						if (measureEnabled) {
							game.setResult(Game.BEST_TIMES, returnIntent);
						}
					 } else if ((endMoves < game.bestMoves) || (game.bestMoves == 0)) {
						if (measureEnabled) {
							game.setResult(Game.BEST_MOVES, returnIntent);
						}
					} else {
						scoreBeatsPrevious = false;
					}
					
					if (scoreBeatsPrevious) {
						game.scoreDatabase.saveScore(columns, rows, endTime, endMoves);
						scoreSaved = true;
					}
				}

				// mark that this puzzle has been completed
				Prefs.setPuzzleOver(game);
    		}
    		
    		tapCount++;
    		if (tapCount >= 3) {
    			tapCount = 0;
    		}
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if (touchState == InputMode.DRAG) {
    			dragDx = event.getX() - touchDownX;
    			dragDy = event.getY() - touchDownY;

    			// A dead zone of 1 pixel on both axes.
    			if (Math.abs(dragDx) > 1 || Math.abs(dragDy) > 1) {

    				// At the start of a drag, lock movement to the dominant axis.
    				if (state == RedrawMode.ALL) {
    					dragDirection.row = dragDirection.col = 0;
    					if (Math.abs(dragDx) > Math.abs(dragDy))
    						dragDirection.col = (int) Math.signum(dragDx);
    					else
    						dragDirection.row = (int) Math.signum(dragDy);
    				}
    				
    				// zero the deltas that are off the chosen axis or go against it
    				if (dragDirection.col == 0) {
    					if (hapticEnabled && Math.abs(dragDx) > 15) {
        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        				}
    					dragDx = 0;
    				}
    				if (dragDirection.row == 0) {
    					if (hapticEnabled && Math.abs(dragDy) > 15) {
        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        				}
    					dragDy = 0;
    				}
    				
    				if ((dragDirection.col > 0 && dragDx < 0) || 
    						(dragDirection.col < 0 && dragDx > 0)) {
    					if (hapticEnabled && Math.abs(dragDx) > 15) {
        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        				}
    					dragDx = 0;
    				}
    				if ((dragDirection.row > 0 && dragDy < 0) || 
    						(dragDirection.row < 0 && dragDy > 0)) {
    					if (hapticEnabled && Math.abs(dragDy) > 15) {
        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        				}
    					dragDy = 0;
    				}

    				if (state == RedrawMode.ALL) {
    					// After a move, ignore further dragging in the same direction.
    					if (pendingMove) {
    						// Only a change of direction clears pendingMove. While the drag
    						// continues the same way, the origin follows the finger, so no
    						// distance builds up.
    						if (!dragDirection.equals(dragTarget)) {
    							pendingMove = false;
    						}
    						else {
    							touchDownX = event.getX();
    							touchDownY = event.getY();
    							if (hapticEnabled && (Math.abs(dragDx) > 15 || Math.abs(dragDy) > 15)) {
    	        					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    	        				}
    							break;
    						}
    					}
    					
    					// Find the group of tiles that moves with the touched tile in this direction.
    					dragTarget.col = dragDirection.col;
    					dragTarget.row = dragDirection.row;
    					movingTiles = TileGrid.traceRun(tileIndex, dragTarget, movingTiles);
    					// Marking the group lit moves those tiles into the translated layer in
    					// onDraw.
    					if (movingTiles != null) {
    						state = RedrawMode.GROUPONLY;
    						for (int i = 0; i < tiles.length; i++) {
    							if (movingTiles.contains(tiles[i])) {
    								tiles[i].lit = true;
    							}
    						}
    					}
    					else {
    						// No group can move this way. The break skips invalidate, so the board
    						// is not redrawn.
    						if (hapticEnabled) {
    							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    						}
    						break;
    					}
    				}
    				
    				// Shift the group once it has been dragged past the threshold.
    				if ((dragTarget.col != 0 && Math.abs(dragDx) / tileWidth > dragThreshold) || 
    						(dragTarget.row != 0 && Math.abs(dragDy) / tileHeight > dragThreshold)) {

    					SoundEffects.playSound(moveSoundId);
    					if (TileGrid.shiftTiles(movingTiles, dragTarget) != null) {
    						// Add +1 to game move count
    						game.moves++;
    						pendingMove = true;

    						// return to normal mode so board can be redrawn
    						state = RedrawMode.ALL;
    						TileGrid.clearFlags();

    						// keep direction we're drag in, but have
    						// to update touch position to new tile.
    						touchDownX = event.getX();
    						touchDownY = event.getY();
    						dragDx = dragDy = 0;
    						movingTiles = null;
    					}
    					else {
    						throw new RuntimeException("Can't move tiles - program logic error!");
    					}
    				}
    				invalidate();
    			}
    		}
    		break;
    	}
    	return true;
    }
}
