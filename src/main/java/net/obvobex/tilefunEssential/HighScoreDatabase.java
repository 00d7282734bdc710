/*
 * Keeps solve results in one SQLite table, one row per score with date, board rows and columns,
 * elapsed milliseconds and moves. saveScore inserts a result after deleting rows for the same size
 * that it equals or beats on both time and moves. getBestTime and getBestMoves read the per-size
 * minimums. queryScores opens its database into a static field that closeCursorAndDatabase closes,
 * so the two are used as a pair.
 */
package net.obvobex.tilefunEssential;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public final class HighScoreDatabase extends SQLiteOpenHelper {
	private static SQLiteDatabase sharedDatabase;
	/**
	 * These names must match the aliases in the queryScores SQL exactly.
	 */
	private static final String[] formattedColumns = {"nrows_formatted", "ncols_formatted", "TIME_FORMATTED", "MOVES_FORMATTED", "DATE_TIME"};
	
	/**
	 * The context must be an Activity, since the cursor is unregistered from it before closing.
	 */
	public static void closeCursorAndDatabase(Context context, Cursor cursor) {
		if (cursor != null) {
			((Activity) context).stopManagingCursor(cursor);
			cursor.close();
		}
		
		if (sharedDatabase != null)
			sharedDatabase.close();
	}
	
	public static String[] getFormattedColumns() {
		return formattedColumns;
	}
	
	public HighScoreDatabase(Context context) {
		super(context, "tilefun.db", null, 1);
	}
	
	// Executed when you call either getReadableDatabase or getWritableDatabase methods
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE tilefunDB (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						 "date INTEGER, " +
						 "user TEXT, " +
						 "nrows INTEGER, " +
						 "ncols INTEGER, " +
						 "time INTEGER, " +
						 "moves INTEGER);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS tilefunDB");
		onCreate(database);
	}
	
	public final Cursor queryScores(Context context) {
		sharedDatabase = this.getReadableDatabase();
		
		// Pads rows and columns to two characters and moves to four digits in brackets; for
		// example, 7 moves shows as [0007] and 95000 ms as 00:01:35. Larger boards sort first,
		// then faster times.
		Cursor cursor = sharedDatabase.rawQuery("SELECT _id, "+
				"substr('  '||nrows, length('  '||nrows)-1, 2)nrows_formatted, "+
				"substr('  '||ncols, length('  '||ncols)-1, 2)ncols_formatted, "+
				"time(time/1000, 'unixepoch') TIME_FORMATTED, "+
				"'['||substr('0000'||moves, length('0000'||moves)-3, 4)||']' MOVES_FORMATTED, "+
				"datetime(date/1000, 'unixepoch', 'localtime') DATE_TIME "+
				"FROM tilefunDB "+
				"ORDER BY nrows DESC, ncols DESC, time ASC", null);
		
		// Manage this in the onPause() and onResume() activity lifecycle callbacks to requery database
		((Activity) context).startManagingCursor(cursor);
		return cursor;
	}
	
	public final void saveScore(int columns, int rows, long time, int moves) {
		String[] scoreData = {Long.toString(time), Integer.toString(moves)};
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues scoreValues = new ContentValues();
		scoreValues.put("date", (new Date()).getTime());
		scoreValues.put("user", "me");
		scoreValues.put("nrows", rows); 
		scoreValues.put("ncols", columns); 
		scoreValues.put("time", time);
		scoreValues.put("moves", moves);
		
		/* Replace worse scores for this board size with the new one */
		db.beginTransaction();
		try {
			// For example, a new result of 90000 ms and 40 moves removes an older row with 95000
			// ms and 50 moves, but keeps one with 80000 ms and 60 moves.
			db.delete("tilefunDB", "(nrows = " + rows + " AND " +
									"ncols = " + columns + ") AND " +
									"time >= ? AND moves >= ?", scoreData);
			db.insertOrThrow("tilefunDB", null, scoreValues);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Without setTransactionSuccessful, endTransaction rolls back the delete, so only this
			// log line remains.
			Log.w("Tilefun", "SQLite error in setNewHighScore: " + e);
		} finally {
			db.endTransaction();
		}
		
		db.close();
	}
	
	public final long getBestTime(Context context, int columns, int rows) {
		long bestTime = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// MIN always yields one row; with no scores for this size its value is NULL, which
		// Android's cursor reads as 0, so 0 means no best yet.
		Cursor cursor = db.rawQuery("SELECT MIN(time) FROM tilefunDB WHERE " +
									"NCOLS = " + columns + " AND " +
									"NROWS = " + rows, null);
		
		((Activity) context).startManagingCursor(cursor);
		if (cursor.moveToNext())
			bestTime = cursor.getLong(0);

		((Activity) context).stopManagingCursor(cursor);
		cursor.close();
		db.close();
		return bestTime;
	}
	
	public final int getBestMoves(Context context, int columns, int rows) {
		int bestMoves = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MIN(moves) FROM tilefunDB WHERE " +
				"NCOLS = " + columns + " AND " +
				"NROWS = " + rows, null);
		
		((Activity) context).startManagingCursor(cursor);
		if (cursor.moveToNext())
			bestMoves = cursor.getInt(0);

		((Activity) context).stopManagingCursor(cursor);
		cursor.close();
		db.close();
		return bestMoves;
	}
}
