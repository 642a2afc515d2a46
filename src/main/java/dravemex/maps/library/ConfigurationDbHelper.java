/*
 * Stores map source configurations in SQLite, in a maps table and a servers table whose rows point
 * to their map by title rather than by row id. On creation, and on upgrade from below version 8,
 * default maps are read from the bundled maps_config.json asset. Its "/sdcard/" prefixes are
 * rewritten to the real external storage path before the maps are inserted, and maps whose title
 * already exists are skipped. Lookup methods fall back to fixed defaults when no row matches, and
 * deleting a map removes its servers by title first.
 */
package dravemex.maps.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationDbHelper extends SQLiteOpenHelper {
	private static final String TAG = "ConfigurationDbHelper";
	/**
	 * Raising this runs onUpgrade on existing installs; only the step from below 8 is handled
	 * there.
	 */
	private static final int DATABASE_VERSION = 8;
	private static final String DATABASE_NAME = "configuration.db";
	private static final String MAPS_TABLE_NAME = "maps";
	private static final String SERVERS_TABLE_NAME = "servers";
	/**
	 * Columns returned by getAllMaps; the caching flag is not among them.
	 */
	private static final String[] projection = {
			MapsColumns._ID,
			MapsColumns.TITLE,
			MapsColumns.CACHE_PATH,
			MapsColumns.FUNCTION,
			MapsColumns.CACHER,
			MapsColumns.USER_AGENT
	};

	/**
	 * Needed to open the default configuration asset.
	 */
	private final Context context;
	
	ConfigurationDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Rows are keyed by _ID, but other methods look maps up by title.
		db.execSQL("CREATE TABLE " + MAPS_TABLE_NAME + " (" + MapsColumns._ID + " INTEGER PRIMARY KEY," + MapsColumns.TITLE + " TEXT," + MapsColumns.CACHE_PATH + " TEXT," + MapsColumns.FUNCTION + " TEXT," + MapsColumns.CACHER + " TEXT," + MapsColumns.USER_AGENT + " TEXT," + MapsColumns.IS_CACHING_ENABLED + " INTEGER);");
		// map_id holds the map's title as text, as written by insertServer.
		db.execSQL("CREATE TABLE " + SERVERS_TABLE_NAME + " (" + TileServersColumns._ID + " INTEGER PRIMARY KEY," + TileServersColumns.MAP_ID + " TEXT," + TileServersColumns.URL + " TEXT);");
		
		// A malformed default config is only logged, so database creation still completes.
		try {
	        //load default maps from config file
			insertDefaultMaps(db);
        } catch (JSONException e) {
        	Log.e(TAG, e.getMessage());
        }
		
		createExtraServers(db);
	}

	/**
	 * A missing asset is logged and nothing is inserted; JSON errors go to the caller.
	 */
	private void insertDefaultMaps(SQLiteDatabase db) throws JSONException {
		try {
			InputStream io = context.getAssets().open("maps_config.json");
	        String strMaps = preprocessDefaultMaps(readIoAsString(io));
	        insertMapsFromString(db, strMaps);
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        }
	}

	private String preprocessDefaultMaps(String strMaps) {
		// For example, "/sdcard/maps/osm/" becomes the external storage path followed by
		// "/maps/osm/". Every occurrence in the whole text is replaced, not just the path fields.
		return strMaps.replace("/sdcard/", Environment.getExternalStorageDirectory().getPath() + "/");
	}

	/**
	 * Expects a top-level object with a "maps" array. Each element becomes a
	 * MapSourceConfiguration and goes through addMap, so duplicate titles are skipped, and a bad
	 * element throws after the earlier elements are already inserted.
	 */
	private void insertMapsFromString(SQLiteDatabase db, String strMapsFromConfig) throws JSONException {
		JSONObject jsonAllMapsConfig = new JSONObject(strMapsFromConfig);
		JSONArray jsonMapsConfig = jsonAllMapsConfig.getJSONArray("maps");

		for (int i = 0; i < jsonMapsConfig.length(); i++) {
			JSONObject jsonMapConfig = jsonMapsConfig.getJSONObject(i);
			MapSourceConfiguration config = new MapSourceConfiguration(jsonMapConfig);
			addMap(db, config);
		}
	}
	
	/**
	 * Appends chunks of up to 8196 bytes, each decoded with the platform charset. A read error is
	 * logged and whatever was read so far is returned, possibly an empty string.
	 */
	private String readIoAsString(InputStream io) {
		String strConfig = new String();
		byte[] buffer = new byte[8196];
		BufferedInputStream bufferedInputStream = null;

		try {
			bufferedInputStream = new BufferedInputStream(io);

			int read;
			while ((read = bufferedInputStream.read(buffer)) != -1) {
				strConfig = strConfig + new String(buffer, 0, read);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {}
			}
		}
		
		return strConfig;
	}
	
	private void addMap(SQLiteDatabase db, MapSourceConfiguration config) {
		// Title acts as the unique key: an existing title means neither the map nor its servers
		// are added.
		if (hasMapTitle(db, config.title)) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put(MapsColumns.TITLE, config.title);
		values.put(MapsColumns.CACHE_PATH, config.path);
		values.put(MapsColumns.FUNCTION, config.function);
		values.put(MapsColumns.CACHER, config.cacher);
		values.put(MapsColumns.USER_AGENT, config.user_agent);
		// Stored as 1 or 0 and read back by isCachingEnabled.
		values.put(MapsColumns.IS_CACHING_ENABLED, config.isCache ? "1" : "0");
		db.insert(MAPS_TABLE_NAME, null, values);
		
		for (String strUrl : config.servers) {
			insertServer(db, config.title, strUrl);
		}
	}

	private void createExtraServers(SQLiteDatabase db) {
	}
	

	private void insertServer(SQLiteDatabase db, String mapId, String strUrl) {
		ContentValues values = new ContentValues();
		values.put(TileServersColumns.MAP_ID, mapId);
		values.put(TileServersColumns.URL, strUrl);
		db.insert(SERVERS_TABLE_NAME, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 8 added the cacher and user agent columns.
		if (oldVersion < 8) {
			upgradeTo8(db);
		}
	}

	private void upgradeTo8(SQLiteDatabase db) {
		// Existing rows get the same cacher name BaseTileServer uses as its default and a
		// placeholder user agent.
		db.execSQL("ALTER TABLE " + MAPS_TABLE_NAME + " ADD COLUMN " + MapsColumns.CACHER + " TEXT");
		db.execSQL("UPDATE " + MAPS_TABLE_NAME + " SET " + MapsColumns.CACHER + "='Cache to files'");
		db.execSQL("ALTER TABLE " + MAPS_TABLE_NAME + " ADD COLUMN " + MapsColumns.USER_AGENT + " TEXT");
		db.execSQL("UPDATE " + MAPS_TABLE_NAME + " SET " + MapsColumns.USER_AGENT + "='undefined'");
		
		// Defaults are inserted only after the new columns exist; titles already present are
		// skipped.
		try {
	        //load default maps from config file
			insertDefaultMaps(db);
        } catch (JSONException e) {
        	Log.e(TAG, e.getMessage());
        }
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllMaps() {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(MAPS_TABLE_NAME, projection, null, null, null, null, null);
	}
	
	/**
	 * Falls back to the osm folder under external storage when no map has this title.
	 */
	public String getMapCachePath(String title) {
		SQLiteDatabase db = getReadableDatabase();
		String strPath = Environment.getExternalStorageDirectory() + "/dravemex.maps/osm/";

		Cursor cursor = db.query(MAPS_TABLE_NAME, null, MapsColumns.TITLE + "=?", new String[] { title }, null, null, null);
		
		try {
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				strPath = cursor.getString(cursor.getColumnIndex(MapsColumns.CACHE_PATH));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		
		return strPath;
	}
	
	/**
	 * Returns the fixed default title when the id matches no row; deleteMap relies on this lookup
	 * to find server rows.
	 */
	public String getMapTitle(long mapId) {
		SQLiteDatabase db = getReadableDatabase();
		String strTitle = "Open Street Map";

		Cursor cursor = db.query(MAPS_TABLE_NAME, null, MapsColumns._ID + "=?", new String[] { Long.toString(mapId) }, null, null, null);
		
		try {
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				strTitle = cursor.getString(cursor.getColumnIndex(MapsColumns.TITLE));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		
		return strTitle;
	}
	
	/**
	 * Defaults to enabled when the title is unknown; any nonzero stored value counts as enabled.
	 */
	public boolean isCachingEnabled(String title) {
		SQLiteDatabase db = getReadableDatabase();
		int nIsEnabled = 1;

		Cursor cursor = db.query(MAPS_TABLE_NAME, null, MapsColumns.TITLE + "=?", new String[] { title }, null, null, null);
		
		try {
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				nIsEnabled = cursor.getInt(cursor.getColumnIndex(MapsColumns.IS_CACHING_ENABLED));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		
		return nIsEnabled != 0 ? true : false;
	}
	
	/**
	 * Returns an empty list when the map has no server rows or the query fails.
	 */
	public List<String> getTileServers(String mapId) {
		List<String> listTileServers = new LinkedList<String>();
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.query(SERVERS_TABLE_NAME, null, TileServersColumns.MAP_ID + "=?", new String[] { mapId }, null, null, null);
		
		try {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				listTileServers.add(cursor.getString(cursor.getColumnIndex(TileServersColumns.URL)));
				cursor.moveToNext();
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		
		return listTileServers;
	}
	
	/**
	 * Updates the path, function and cacher of the map with this title, leaving its other columns
	 * unchanged, then replaces its server rows.
	 */
	public void setMap(MapSourceConfiguration config) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(MapsColumns.CACHE_PATH, config.path);
		values.put(MapsColumns.FUNCTION, config.function);
		values.put(MapsColumns.CACHER, config.cacher);

		String where = MapsColumns.TITLE + "=?";
		db.update(MAPS_TABLE_NAME, values, where, new String[] { config.title });

		// Old servers are deleted before reinserting, so the stored list ends up matching
		// config.servers.
		db.delete(SERVERS_TABLE_NAME, TileServersColumns.MAP_ID + "=?", new String[] { config.title });
		
		for (String strUrl : config.servers) {
			insertServer(db, config.title, strUrl);
		}
	}
	
	public void addMap(MapSourceConfiguration config) {
		SQLiteDatabase db = getReadableDatabase();
		addMap(db, config);
	}
	
	/**
	 * Query failures are logged and count as no match.
	 */
	private boolean hasMapTitle(SQLiteDatabase db, String strTitle) {
		Cursor cursor = db.query(MAPS_TABLE_NAME, null, MapsColumns.TITLE + "=?", new String[] { strTitle }, null, null, null);
		
		try {
			cursor.moveToFirst();
			return !cursor.isAfterLast();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Servers are keyed by title, so the title is looked up before the map row is deleted.
	 */
	public void deleteMap(long id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(SERVERS_TABLE_NAME, TileServersColumns.MAP_ID + "=?", new String[] { getMapTitle(id) });
		db.delete(MAPS_TABLE_NAME, MapsColumns._ID + "=?", new String[] { Long.toString(id) });
	}
	
	/**
	 * Does nothing when no map has this title, since getMapId then returns -1.
	 */
	public void deleteMap(String title) {
		long id = getMapId(title);
		if (id != -1)
			deleteMap(id);
	}
	
	private long getMapId(String strTitle) {
		SQLiteDatabase db = getReadableDatabase();
		long id = -1;

		Cursor cursor = db.query(MAPS_TABLE_NAME, null, MapsColumns.TITLE + "=?", new String[] { strTitle }, null, null, null);
		
		try {
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				id = cursor.getLong(cursor.getColumnIndex(MapsColumns._ID));
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
		
		return id;
	}
	
	/**
	 * Column names of the maps table; _ID comes from BaseColumns.
	 */
	static final class MapsColumns implements BaseColumns {
		private MapsColumns() { }
		
		public static final String TITLE = "title";
		public static final String CACHE_PATH = "cache";
		public static final String FUNCTION = "function";
		public static final String CACHER = "cacher";
		public static final String IS_CACHING_ENABLED = "is_caching_enabled";
		public static final String USER_AGENT = "user_agent";
	}
	
	/**
	 * Column names of the servers table; MAP_ID holds a map title.
	 */
	static final class TileServersColumns implements BaseColumns {
		private TileServersColumns() { }
		
		public static final String MAP_ID = "map_id";
		public static final String URL = "url";
	}

	/**
	 * Re-adds default maps whose titles are missing; existing maps are not overwritten.
	 */
	public void restoreDefaultMaps() throws JSONException {
		insertDefaultMaps(getWritableDatabase());
	}

	/**
	 * The file uses the same JSON layout as the default config, but without the /sdcard/
	 * rewriting.
	 */
	public void addMapsFromFile(String strPath) throws IOException, JSONException {
		String strMapsFromFile = readFileAsString(strPath);
		insertMapsFromString(getWritableDatabase(), strMapsFromFile);
	}

	/**
	 * Sizes the buffer from the file length and decodes the bytes with the platform charset;
	 * errors are logged and rethrown.
	 */
	private static String readFileAsString(String strFilePath) throws java.io.IOException {
		byte[] buffer = new byte[(int) new File(strFilePath).length()];
		BufferedInputStream bufferedInputStream = null;

		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(strFilePath));
			bufferedInputStream.read(buffer);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {}
			}
		}
		
		return new String(buffer);
	}
}
