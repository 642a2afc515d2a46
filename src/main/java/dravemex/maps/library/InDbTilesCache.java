/*
 * Tile cache in an SQLite file in the active cache folder, storing each tile's image bytes and
 * save time keyed by zoom, x and y. getDatabase opens the file lazily and creates the schema when
 * its stored version is below the current one. Every query goes through getDatabase, and reset
 * closes the file so that the next call opens it again. A unique index on zoom, x and y lets
 * addBitmap overwrite a tile in place.
 */
package dravemex.maps.library;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class InDbTilesCache implements TilesStorage {
	/**
	 * Opened lazily and shared by all queries; guarded by this object's lock in getDatabase and
	 * reset.
	 */
	private SQLiteDatabase db = null;

	private static final String DATABASE_NAME = "cache.db";

	private static final String TILES_INDEX_NAME = "tiles_index";

	private static final int DATABASE_VERSION = 1;

	private static final String TAG = "InDbTilesCache";

	private static final String TILES_TABLE_NAME = "tiles";

	static final class TilesColumns implements BaseColumns {
		private TilesColumns() {
		}

		public static final String ZOOM = "zoom";

		public static final String X = "x";

		public static final String Y = "y";

		public static final String IMAGE = "image";

		public static final String DATE = "date";
	}

	public InDbTilesCache(Context context) {
	}

	/**
	 * The lock makes the null check and the open one step, so two threads racing here open the
	 * file only once.
	 */
	private SQLiteDatabase getDatabase() {
		synchronized (this) {
			if (db == null) {
				try {
					// A cache folder removed since the map was loaded is made again, as files are.
					FileUtils.ensureFolderExists(MapsConfiguration.getActiveCachePath());
					db = SQLiteDatabase.openDatabase(new StringBuilder().append(
							MapsConfiguration.getActiveCachePath()).append(File.separator)
							.append(DATABASE_NAME).toString(), null,
							SQLiteDatabase.OPEN_READWRITE
									| SQLiteDatabase.CREATE_IF_NECESSARY);
					// A new SQLite file has version 0, so onUpgrade creates the schema and version
					// 1 is stored; later opens skip this.
					int version = db.getVersion();
					if (version < DATABASE_VERSION) {
						onUpgrade(db, version, DATABASE_VERSION);
						db.setVersion(DATABASE_VERSION);
					}
				} catch (Exception e) {
					onCreate(db);
				}
			}

			return db;
		}
	}

	@Override
	public boolean hasTile(Tile tile) {
		SQLiteDatabase db = getDatabase();

		// All columns are selected only to test whether a row exists; the three keys are bound as
		// strings.
		Cursor c = db.query(TILES_TABLE_NAME, null, TilesColumns.ZOOM
				+ "=? AND " + TilesColumns.X + "=? AND " + TilesColumns.Y
				+ "=?", new String[] { String.valueOf(tile.zoom),
				String.valueOf(tile.mapX), String.valueOf(tile.mapY) }, null, null, null);

		boolean hasTile = false;
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				hasTile = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			c.close();
		}

		return hasTile;
	}

	@Override
	public void addBitmap(Tile tile, byte[] image) {
		SQLiteDatabase db = getDatabase();

		ContentValues cv = new ContentValues();
		cv.put(TilesColumns.ZOOM, tile.zoom);
		cv.put(TilesColumns.X, tile.mapX);
		cv.put(TilesColumns.Y, tile.mapY);
		cv.put(TilesColumns.IMAGE, image);
		cv.put(TilesColumns.DATE, new Date().getTime());

		// replace removes any row that clashes on the unique zoom, x, y index and inserts the new
		// one, so caching a tile again updates its image and date.
		db.replace(TILES_TABLE_NAME, null, cv);
	}

	@Override
	public Bitmap getTileBitmap(Tile tile) {
		SQLiteDatabase db = getDatabase();

		Cursor c = db.query(TILES_TABLE_NAME, new String[] { TilesColumns.IMAGE },
				TilesColumns.ZOOM + "=? AND " + TilesColumns.X + "=? AND "
						+ TilesColumns.Y + "=?", new String[] {
						String.valueOf(tile.zoom), String.valueOf(tile.mapX),
						String.valueOf(tile.mapY) }, null, null, null);

		Bitmap bitmap = null;
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				byte[] blob = c.getBlob(c.getColumnIndex(TilesColumns.IMAGE));
				// Stays null when the tile is missing or its bytes do not decode.
				bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			c.close();
		}

		return bitmap;
	}

	@Override
	public void removeCachedTile(Tile tile) {
		
	}

	@Override
	public Long getTileCacheDate(Tile tile) {
		SQLiteDatabase db = getDatabase();

		Cursor c = db.query(TILES_TABLE_NAME, new String[] { TilesColumns.DATE },
				TilesColumns.ZOOM + "=? AND " + TilesColumns.X + "=? AND "
						+ TilesColumns.Y + "=?", new String[] {
						String.valueOf(tile.zoom), String.valueOf(tile.mapX),
						String.valueOf(tile.mapY) }, null, null, null);

		// A missing tile, or a read error, yields Long.MAX_VALUE rather than null.
		Long date = Long.MAX_VALUE;
		try {
			c.moveToFirst();
			if (!c.isAfterLast()) {
				date = c.getLong(c.getColumnIndex(TilesColumns.DATE));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			c.close();
		}

		return date;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TILES_TABLE_NAME + " (" + TilesColumns.ZOOM
				+ " INTEGER," + TilesColumns.X + " INTEGER," + TilesColumns.Y
				+ " INTEGER," + TilesColumns.IMAGE + " BLOB," + TilesColumns.DATE
				+ " INTEGER);");

		// This unique index is what makes replace in addBitmap overwrite a tile rather than add a
		// second row for it.
		db.execSQL("CREATE UNIQUE INDEX " + TILES_INDEX_NAME + " ON "
				+ TILES_TABLE_NAME + " (" + TilesColumns.ZOOM + ","
				+ TilesColumns.X + "," + TilesColumns.Y + ");");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 0, a fresh file, needs the schema created.
		if (oldVersion == 0) {
			onCreate(db);
		}

		db.setVersion(newVersion);
	}

	/**
	 * ContextWrapper that redirects database files into the active cache folder, e.g. the name
	 * tiles becomes tiles.db there, and it creates the folder when missing.
	 */
	static class DatabaseContext extends ContextWrapper {
		private static final String DEBUG_CONTEXT = "DatabaseContext";

		public DatabaseContext(Context base) {
			super(base);
		}

		@Override
		public File getDatabasePath(String name) {
			String dbfile = new StringBuilder().append(
					MapsConfiguration.getActiveCachePath()).append(File.separator)
					.append(name).toString();
			if (!dbfile.endsWith(".db")) {
				dbfile += ".db";
			}

			File result = new File(dbfile);
			if (!result.getParentFile().exists()) {
				result.getParentFile().mkdirs();
			}

			if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
				Log.w(DEBUG_CONTEXT, "getDatabasePath(" + name + ") = "
						+ result.getAbsolutePath());
			}

			return result;
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode,
				SQLiteDatabase.CursorFactory factory) {
			// mode and factory are not passed on; the file is opened or created at the redirected
			// path.
			SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(
					getDatabasePath(name), null);

			if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
				Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = "
						+ result.getPath());
			}

			return result;
		}

	}

	@Override
	public void reset() {
		synchronized (this) {
			if (db != null) {
				db.close();
			}
			// Setting db to null makes the next getDatabase call open the file again, under the
			// cache path in effect at that time.
			db = null;
		}		
	}
}
