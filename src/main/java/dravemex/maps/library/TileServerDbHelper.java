/*
 * Keeps two SQLite tables per database file: a queue of tile download requests and a table of area
 * cache requests. Each public method gets a readable or writable database and runs while holding
 * the helper's own monitor, so inserts, deletes and counts from different threads do not
 * interleave. Queue rows are matched by the tile's string key, and cache-request rows by their
 * assigned _ID. getNextCacheRequest returns the first cache-request row that a query without ORDER
 * BY yields. getTotalRequestedTiles turns the pending cache requests into a tile count.
 */
package dravemex.maps.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class TileServerDbHelper extends SQLiteOpenHelper {
	/**
	 * Equals 262143, the largest value that fits in 18 bits.
	 */
	public static final int MAX_TILE_INDEX_X = (1 << 18) - 1;

	// SQLite database info
	private static final String DATABASE_NAME = "tiles_";
	private static final String TAG = "TileServerDbHelper";
	private static final int DATABASE_VERSION = 3;

	// Table names
	private static final String CACHE_REQUEST_TABLE_NAME = "cache_requests";
	private static final String QUEUE_TABLE_NAME = "queue";

	static final class QueueColumns implements BaseColumns {
		public static final String ZOOM = "zoom";
		public static final String X = "x";
		public static final String Y = "y";
		public static final String KEY = "key";

		private QueueColumns() {
		}
	}

	static final class CacheRequestColumns implements BaseColumns {
		public static final String ZOOM = "zoom";
		public static final String X = "x";
		public static final String Y = "y";
		public static final String LEVEL = "level";
		public static final String IS_UPDATE = "is_update";

		private CacheRequestColumns() {
		}
	}

	static final class CachedTilesColumns implements BaseColumns {
		public static final String HASH = "hash";
		public static final String ZOOM = "zoom";
		public static final String IMAGE = "image";
		public static final String TIMESTAMP = "timestamp";

		private CachedTilesColumns() {
		}
	}

	public TileServerDbHelper(Context context, String dbName) {
		// Each dbName gets its own file, so "base" opens "tiles_base.db".
		super(context, DATABASE_NAME + dbName + ".db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite keeps a non-numeric string such as "3/5/2.png" as TEXT, even in a column declared
		// INTEGER, so the tile key stored here is compared as text by removeTileRequest.
		db.execSQL("CREATE TABLE " + QUEUE_TABLE_NAME + " (" + QueueColumns._ID + " INTEGER PRIMARY KEY," + QueueColumns.ZOOM
			+ " INTEGER," + QueueColumns.X + " INTEGER," + QueueColumns.Y + " INTEGER," + QueueColumns.KEY + " INTEGER);");
		// This table reuses the QueueColumns names, which match CacheRequestColumns.
		// getNextCacheRequest and getTotalRequestedTiles read columns by position, so the order
		// _id, zoom, x, y, level, is_update must be kept.
		db.execSQL("CREATE TABLE " + CACHE_REQUEST_TABLE_NAME + " (" + QueueColumns._ID + " INTEGER PRIMARY KEY,"
			+ QueueColumns.ZOOM + " INTEGER," + QueueColumns.X + " INTEGER," + QueueColumns.Y + " INTEGER," + CacheRequestColumns.LEVEL + " INTEGER,"
			+ CacheRequestColumns.IS_UPDATE + " INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Key has no unique constraint, so the same tile can be queued more than once. The return
	 * value is the new row id from insert, which is -1 if the insert fails, cast to int.
	 */
	public int queueTileRequest(Tile tile) throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(QueueColumns.ZOOM, tile.zoom);
			values.put(QueueColumns.X, tile.mapX);
			values.put(QueueColumns.Y, tile.mapY);
			values.put(QueueColumns.KEY, tile.key);
			return (int) db.insert(QUEUE_TABLE_NAME, null, values);
		}
	}

	/**
	 * Counts rows by running a full query and reading getCount. An empty table, or an exception
	 * (which is logged), yields 0. The finally block closes the cursor even on the early return.
	 */
	public int getQueueSize() throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(QUEUE_TABLE_NAME, null, null, null, null, null, null);
			int count = 0;
			try {
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					return 0;
				} else {
					count = cursor.getCount();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				cursor.close();
			}
			return count;
		}
	}

	/**
	 * The caller owns the returned cursor and must close it. The lock covers only the query, not
	 * the caller's later reads.
	 */
	public Cursor getQueueCursor() throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			return db.query(QUEUE_TABLE_NAME, null, null, null, null, null, null);
		}
	}

	/**
	 * Deletes every queued row with this tile's key, including duplicates, and returns how many
	 * rows were removed.
	 */
	public int removeTileRequest(Tile tile) throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			return db.delete(QUEUE_TABLE_NAME, QueueColumns.KEY + "=?", new String[] { tile.key });
		}
	}

	/**
	 * Empties the cache-request table as well as the download queue.
	 */
	public void clearQueue() throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(QUEUE_TABLE_NAME, null, null);
			db.delete(CACHE_REQUEST_TABLE_NAME, null, null);
		}
	}

	/**
	 * The two calls re-enter this same monitor. Removing first drops any duplicates; the tile then
	 * comes back as a single fresh row, normally with the highest _ID.
	 */
	public void requeueTileRequest(Tile tile) throws Exception {
		synchronized (this) {
			removeTileRequest(tile);
			queueTileRequest(tile);
		}
	}

	public void addCacheRequest(Tile tile, int level, boolean isUpdate) throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(CacheRequestColumns.ZOOM, tile.zoom);
			values.put(CacheRequestColumns.X, tile.mapX);
			values.put(CacheRequestColumns.Y, tile.mapY);
			values.put(CacheRequestColumns.LEVEL, level);
			// The Boolean is stored as 1 or 0, which is why getNextCacheRequest tests the value
			// against 1.
			values.put(CacheRequestColumns.IS_UPDATE, isUpdate);
			db.insert(CACHE_REQUEST_TABLE_NAME, null, values);
		}
	}

	public void removeCacheRequest(int id) throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(CACHE_REQUEST_TABLE_NAME, CacheRequestColumns._ID + "=?", new String[] { Integer.toString(id) });
		}
	}

	/**
	 * Returns null when the table is empty. If reading a column throws, the error is logged and a
	 * partly filled request is returned.
	 */
	public CacheRequest getNextCacheRequest() throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			CacheRequest cacheRequest = null;
			Cursor cursor = db.query(CACHE_REQUEST_TABLE_NAME, null, null, null, null, null, null);
			try {
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					return null;
				} else {
					cacheRequest = new CacheRequest();
					cacheRequest.id = cursor.getInt(0);
					cacheRequest.zoom = cursor.getInt(1);
					cacheRequest.x = cursor.getInt(2);
					cacheRequest.y = cursor.getInt(3);
					cacheRequest.level = cursor.getInt(4);
					cacheRequest.isUpdate = cursor.getInt(5) == 1;
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				cursor.close();
			}
			return cacheRequest;
		}
	}

	/**
	 * Uses the same full-query count as getQueueSize, with 0 returned for an empty table or an
	 * error.
	 */
	public int getCacheRequestsCount() throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			int count = 0;
			Cursor cursor = db.query(CACHE_REQUEST_TABLE_NAME, null, null, null, null, null, null);
			try {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					count = cursor.getCount();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				cursor.close();
			}
			return count;
		}
	}

	/**
	 * Skips the row whose _ID equals id. Every other request adds 4^(level - zoom) tiles: zoom 12
	 * with level 14 adds 16. If the level is below the zoom, the compound += truncates back to
	 * int, so that request adds nothing.
	 */
	public int getTotalRequestedTiles(int id) throws Exception {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();
			int count = 0;
			Cursor cursor = db.query(CACHE_REQUEST_TABLE_NAME, null, null, null, null, null, null);
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int cacheRequestId = cursor.getInt(0);
					// the request in progress is not counted
					if (cacheRequestId != id) {
						int cacheRequestZoom = cursor.getInt(1);
						int cacheRequestLevel = cursor.getInt(4);
						count += Math.pow(4, cacheRequestLevel - cacheRequestZoom);
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				cursor.close();
			}
			return count;
		}
	}
}
