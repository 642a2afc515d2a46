/*
 * Holds the map application's process-wide settings in static state. It wraps the default
 * SharedPreferences, the maps configuration database and the tile servers built from it, and
 * tracks which map and tile cache are active. initialize must run first: it opens the database,
 * loads the servers, runs the first-start copy and version upgrades, creates the file and database
 * tile caches, then selects the active map. Most setters only stage values in the shared editor
 * and need saveEdits to commit, while a few commit at once; cache-request calls go to the active
 * tile server.
 */
package dravemex.maps.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsConfiguration {
    public static Class<?> mainActivityClass;
    private static final String TAG = "Maps(-)::MapsConfigurationtion";
    public static final String KEY_GPS_RULES = "KEY_GPS_RULES";
    public static final String KEY_SHOW_GPS_DETAILS = "KEY_SHOW_GPS_DETAILS";
    private static final String KEY_GPX_FILE_NAME = "KEY_GPX_FILE_NAME";
    static final String KEY_CACHING_RULES = "KEY_CACHING_RULES";
    static final String KEY_UPDATE_MAP_DAYS = "KEY_UPDATE_MAP_DAYS";
    static final String KEY_LOCATION_UPDATE_TIME = "KEY_LOCATION_UPDATE_TIME";
    static final String KEY_LOCATION_UPDATE_DISTANCE = "KEY_LOCATION_UPDATE_DISTANCE";
    static final String KEY_AUTOFOLLOW_LOCATION = "KEY_AUTOFOLLOW_LOCATION";
    static final String KEY_SCREEN_ON = "KEY_SCREEN_ON";
    static final String KEY_USE_METRIC_UNITS = "KEY_USE_METRIC_UNITS";
    /**
     * Both stay null until initialize runs, so every preference getter and setter depends on
     * initialize being called first; one editor is shared by all setters.
     */
    private static SharedPreferences preferences = null;
    private static SharedPreferences.Editor editor = null;
    private static Context context;

    private static final String KEY_TILES_QUEUE = "KEY_TILES_QUEUE";
    private static final String KEY_CENTER_X = "centerX";
    private static final String KEY_CENTER_Y = "centerY";
    private static final String KEY_ZOOM_LEVEL = "zoomLevel";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ACTIVE_MAP = "activeMapId";
    public static final int VERSION = 2;

    private static String activeMapId = "";
    private static final String TILE_POSTFIX = ".tile";
    private static String cachePath = null;
    private static ConfigurationDbHelper dbHelper = null;
    /**
     * Keyed by map title, the same id used as activeMapId and passed to dbHelper.
     */
    private static Map<String, BaseTileServer> tileServers = new HashMap<String, BaseTileServer>();
    private static BaseTileServer tileServer = null;
    /**
     * Null means not yet loaded; getUpdateTilesDays fills it on first use.
     */
    private static Long updateTilesDays = null;
    private static boolean isAutofollow;
    private static final String KEY_AUTOUPDATE_MAP = "KEY_AUTOUPDATE_MAP";
    private static final String KEY_IS_MAGNIFIED = "KEY_IS_MAGNIFIED";
    private static final String KEY_IS_TRACKING = "KEY_IS_TRACKING";
    private static final String KEY_IS_INDICATORS_EXPANDED = "KEY_IS_INDICATORS_EXPANDED";
    private static final String KEY_IS_FIRST_TIME_STARTED = "KEY_IS_FIRST_TIME_STARTED";
    static ProgressDialog progressDialog;
    private static InFileTilesCache inFileTilesCache;
    private static TilesStorage activeCacher;
    private static InDbTilesCache inDbTilesCache;
    public static String recorderServiceName = "";

    public static String getActiveCachePath() {
        if (cachePath == null)
            cachePath = dbHelper.getMapCachePath(activeMapId);
        return cachePath;
    }

    public static TilesStorage getActiveCacher() {
        return activeCacher;
    }

    public static final String getTilePostfix() {
        return TILE_POSTFIX;
    }

    public static void setActiveMap(String id) {
        cachePath = null;
        activeMapId = id;
        // The id must be a key of tileServers, since the server's cacher id is read on the next
        // line.
        tileServer = tileServers.get(activeMapId);
        // A cacher id equal to "Cache to files", ignoring case, selects the file cache; any other
        // value selects the database cache. The chosen cache is reset before the id is persisted.
        activeCacher = tileServer.getCacherId().equalsIgnoreCase("Cache to files")
                ? inFileTilesCache
                : inDbTilesCache;
        activeCacher.reset();
        saveActiveMapId(activeMapId);
    }

    public static void setActiveMap(long mapId) {
        // Servers are keyed by title, so the database id is first turned into the map's title.
        String id = dbHelper.getMapTitle(mapId);
        setActiveMap(id);
    }

    private static void saveActiveMapId(String id) {
        editor.putString(KEY_ACTIVE_MAP, id);
        editor.commit();
    }

    public static String getActiveMapId() {
        if (activeMapId == "") {
            // Lazy load: a stored id that no longer names a server is replaced by an arbitrary
            // server key (HashMap order), or by "Open Street Map" when no servers exist; the
            // result is written back.
            activeMapId = preferences.getString(KEY_ACTIVE_MAP, "Open Street Map");
            if (!tileServers.containsKey(activeMapId)) {
                if (tileServers.size() > 0)
                    activeMapId = tileServers.keySet().iterator().next();
                else
                    activeMapId = "Open Street Map";
            }
            saveActiveMapId(activeMapId);
        }
        return activeMapId;
    }

    public static void initialize(Context rootContext) throws JSONException {
        context = rootContext;
        dbHelper = new ConfigurationDbHelper(context);
        // The database helper must exist before this, because server loading reads every map from
        // it.
        ensureTileServersIsNotEmpty(context);

        // Preferences are set up only on the first call, so the first-start copy and the upgrades
        // run once per process.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            editor = preferences.edit();
            testFirstTime(context);
            checkVersionChanges();
        }
        isAutofollow = preferences.getBoolean(KEY_AUTOFOLLOW_LOCATION, false);
        preferences.getBoolean(KEY_USE_METRIC_UNITS, true);

        // Both caches are created before resetActiveMap, because setActiveMap picks one of them
        // and resets it.
        inFileTilesCache = new InFileTilesCache();
        inDbTilesCache = new InDbTilesCache(context);
        resetActiveMap();
    }

    private static void testFirstTime(Context context) {
        // Version 0 means no stored version, treated as a fresh install: a progress dialog is
        // shown and CopyOsmTilesTask gets the context and dialog.
        if (getVersion() == 0) {
            //showing init progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Initializing");
            progressDialog.setMessage("...");
            progressDialog.show();
            new CopyOsmTilesTask().execute(context, progressDialog);
        }
    }

    public static boolean isFirstTimeStarted() {
        return preferences.getBoolean(KEY_IS_FIRST_TIME_STARTED, true);
    }

    public static void setIsFirstTimeStarted(boolean isFirstTimeStarted) {
        // Staged only; it is written when saveEdits or another committing setter runs.
        editor.putBoolean(KEY_IS_FIRST_TIME_STARTED, isFirstTimeStarted);
    }

    private static void ensureTileServersIsNotEmpty(Context context) throws JSONException {
        if (tileServers.isEmpty())
            populateTileServers(context);

        // If the database yields no servers, the default maps are restored and loading is retried
        // once.
        if (tileServers.isEmpty()) {
            dbHelper.restoreDefaultMaps();
            populateTileServers(context);
        }
    }

    private static void checkVersionChanges() {
        int version = getVersion();
        upgrade(version, VERSION);
    }

    private static void upgrade(int version, int newVersion) {
        // Steps run in order from the stored version; e.g. stored 0 runs both steps and ends at 2,
        // stored 1 runs only the second, and stored 2 just rewrites 2.
        if (version < 1) {
            upgradeFrom0to1();
            setVersion(1);
        }
        if (version < 2) {
            upgradeFrom1to2();
        }
        setVersion(newVersion);
    }

    private static void upgradeFrom1to2() {
        // The map is deleted before the defaults are restored, and the servers are rebuilt so the
        // in-memory map matches the database.
        dbHelper.deleteMap("Open Cycle Map");
        try {
            dbHelper.restoreDefaultMaps();
        } catch (JSONException e) {
            // A failed restore is only logged, and the version is still advanced afterwards by
            // upgrade.
            Log.e(TAG, "failded to upgrade maps DB to version 2");
        }
        populateTileServers(context);
    }

    private static void upgradeFrom0to1() {
        File oldPath = new File(Environment.getExternalStorageDirectory() + "/Maps");
        if (oldPath.exists()) {
            FileUtils.ensureFolderExists(Environment.getExternalStorageDirectory() + "/dravemex.maps/osm");
            File newPath = new File(Environment.getExternalStorageDirectory() + "/dravemex.maps/osm");
            // A failed move is only logged; the old folder stays where it was.
            boolean moved = oldPath.renameTo(newPath);
            if (!moved) {
                Log.e(TAG, "upgrade from v.0: can not move cache folder");
            }
        }
    }

    public static int getVersion() {
        return preferences.getInt(KEY_VERSION, 0);
    }

    private static void setVersion(int version) {
        editor.putInt(KEY_VERSION, version);
        editor.commit();
    }

    public static int getZoomLevel() {
        return preferences.getInt(KEY_ZOOM_LEVEL, 2);
    }

    public static int getCenterX() {
        int defaultCenterX = 0;
        int res = preferences.getInt(KEY_CENTER_X, defaultCenterX);
        // A stored 0 counts as unset, so a real centre of 0 also falls back to the legacy key.
        if (res == 0)//fall back to the 'offsetX\Y' keys
            res = preferences.getInt("offsetX", defaultCenterX);
        return res;
    }

    public static int getCenterY() {
        int defaultCenterY = 0;
        int res = preferences.getInt(KEY_CENTER_Y, defaultCenterY);
        if (res == 0)
            res = preferences.getInt("offsetY", defaultCenterY);
        return res;
    }

    public static void setCenterX(int centerX) {
        // This and the other plain put setters only stage values; saveEdits commits them.
        editor.putInt(KEY_CENTER_X, centerX);
    }

    public static void setCenterY(int centerY) {
        editor.putInt(KEY_CENTER_Y, centerY);
    }

    public static void setZoomLevel(int zoomLevel) {
        editor.putInt(KEY_ZOOM_LEVEL, zoomLevel);
    }

    public static void saveEdits() {
        editor.commit();
    }

    public static BaseTileServer getActiveTileServer() {
        return tileServer;
    }

    public static void addCacheRequest(Tile[] tiles, int zoomLevel, boolean isUpdate) throws Exception {
        for (int i = 0; i < tiles.length; i++) {
            // Every tile is queued with the same zoom and update flag on the active server.
            MapsConfiguration.getActiveTileServer().addCacheRequest(tiles[i], zoomLevel, isUpdate);
        }
    }

    public static void removeCacheRequest(int requestId) throws Exception {
        MapsConfiguration.getActiveTileServer().removeCacheRequest(requestId);
    }

    public static CacheRequest getNextCacheRequest() throws Exception {
        return MapsConfiguration.getActiveTileServer().getNextCacheRequest();
    }

    public static int getCacheRequestsCount() throws Exception {
        return MapsConfiguration.getActiveTileServer().getCacheRequestsCount();
    }

    public static boolean isCachingEnabled() {
        return dbHelper.isCachingEnabled(activeMapId);
    }

    public static int getTotalRequestedTiles(int requestId) throws Exception {
        return MapsConfiguration.getActiveTileServer().getTotalRequestedTiles(requestId);
    }

    public static boolean isAutofollow() {
        return isAutofollow;
    }

    public static void setAutofollow(boolean isAutofollow) {
        MapsConfiguration.isAutofollow = isAutofollow;
        editor.putBoolean(KEY_AUTOFOLLOW_LOCATION, isAutofollow);
        editor.commit();
    }

    public static boolean isScreenOn() {
        return preferences.getBoolean(KEY_SCREEN_ON, false);
    }

    public static String getLocationUpdateTime() {
        return preferences.getString(KEY_LOCATION_UPDATE_TIME, "5");
    }

    public static String getLocationUpdateDistance() {
        return preferences.getString(KEY_LOCATION_UPDATE_DISTANCE, "5");
    }

    public static void closeDb() throws Exception {
        dbHelper.close();
        // The active cache is reset and every server's database is closed after the configuration
        // database.
        activeCacher.reset();
        for (String s : tileServers.keySet())
            tileServers.get(s).closeDb();
    }

    public static String getCachingRule() {
        return preferences.getString(KEY_CACHING_RULES, "Always");
    }

    public static void resetActiveMap() throws JSONException {
        cachePath = null;
        // Clearing the id makes getActiveMapId reload it from preferences and validate it against
        // the freshly checked servers.
        activeMapId = "";
        ensureTileServersIsNotEmpty(context);
        setActiveMap(getActiveMapId());

        tileServer = tileServers.get(getActiveMapId());
        activeCacher = tileServer.getCacherId().equalsIgnoreCase("Cache to files")
                ? inFileTilesCache
                : inDbTilesCache;
    }

    private static void populateTileServers(Context context) {
        Cursor mapsCursor = dbHelper.getAllMaps();
        tileServers.clear();
        try {
            mapsCursor.moveToFirst();
            while (!mapsCursor.isAfterLast()) {
                try {
                    // Rows become servers keyed by title; a later row with the same title replaces
                    // the earlier one.
                    tileServers.put(mapsCursor.getString(mapsCursor.getColumnIndex("title")),
                            new BaseTileServer(mapsCursor.getString(mapsCursor.getColumnIndex("cache")),
                                    mapsCursor.getString(mapsCursor.getColumnIndex("function")),
                                    mapsCursor.getString(mapsCursor.getColumnIndex("cacher")),
                                    dbHelper.getTileServers(mapsCursor.getString(mapsCursor.getColumnIndex("title"))),
                                    mapsCursor.getString(mapsCursor.getColumnIndex("title")),
                                    context,
                                    mapsCursor.getString(mapsCursor.getColumnIndex("user_agent"))
                            ));
                } catch (Exception e) {
                    // A row that fails to build is logged with its second and third columns and
                    // skipped, so loading continues; the cursor is closed in finally even if the
                    // loop itself throws.
                    Log.e(TAG, "error : " + e.toString() + "\n" + mapsCursor.getString(1) + "\n" + mapsCursor.getString(2));
                }
                mapsCursor.moveToNext();
            }
        }
        finally {
            mapsCursor.close();
        }
    }

    public static void reloadAutofollow() {
        isAutofollow = preferences.getBoolean(KEY_AUTOFOLLOW_LOCATION, false);
    }

    public static Long getUpdateTilesDays() {
        if (updateTilesDays == null)
            reloadCacheAutoUpdate();
        return updateTilesDays;
    }

    private static boolean isCacheAutoUpdate() {
        return preferences.getBoolean(KEY_AUTOUPDATE_MAP, false);
    }

    public static void reloadCacheAutoUpdate() {
        if (isCacheAutoUpdate()) {
            // With auto-update on, a blank stored period is replaced by 120 and saved back; any
            // other non-numeric text makes parseLong throw NumberFormatException.
            String updatePeriod = preferences.getString(KEY_UPDATE_MAP_DAYS, "120");

            if (updatePeriod.trim().length() == 0) {
                updatePeriod = "120";
                editor.putString(KEY_UPDATE_MAP_DAYS, "120");
                editor.commit();
            }
            updateTilesDays = Long.parseLong(updatePeriod);
        } else
            updateTilesDays = 10000L;//long enough
    }

    public static void reset() throws JSONException {
        // Servers are rebuilt from the database before the active map is chosen again, so the
        // choice sees current rows.
        resetTileServers();
        resetActiveMap();
    }

    private static void resetTileServers() {
        tileServers.clear();
        populateTileServers(context);
    }

    public static String getGpsRule() {
        return preferences.getString(KEY_GPS_RULES, "GPS");
    }

    public static boolean isShowGpsInfo() {
        return preferences.getBoolean(KEY_SHOW_GPS_DETAILS, false);
    }

    public static void setGpxFileName(String file) {
        editor.putString(KEY_GPX_FILE_NAME, file);
        editor.commit();
    }

    public static String getGpxFileName() {
        return preferences.getString(KEY_GPX_FILE_NAME, "");
    }

    public static void setMagnified(boolean isMagnified) {
        editor.putBoolean(KEY_IS_MAGNIFIED, isMagnified);
    }

    public static void saveTilesQueue(String[] mapTilesQueue) {
        // Each map gets its own queue, because the active map id is appended to the key; e.g. map
        // "A" uses KEY_TILES_QUEUEA.
        editor.putString(KEY_TILES_QUEUE + getActiveMapId(), serializeToJson(mapTilesQueue));
    }

    private static String serializeToJson(String[] strings) {
        // Produces {"tiles":[...]}, the shape deserializeFromJson expects.
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        for (String s : strings) {
            jArray.put(s);
        }
        try {
            jObject.put("tiles", jArray);
        } catch (JSONException e) {
        }
        return jObject.toString();
    }

    public static boolean isMagnified() {
        return preferences.getBoolean(KEY_IS_MAGNIFIED, false);
    }

    public static String[] getTilesQueue() {
        // An empty stored value makes the parser throw, so the result is an empty array.
        return deserializeFromJson(preferences.getString(KEY_TILES_QUEUE + getActiveMapId(), ""));
    }

    private static String[] deserializeFromJson(String json) {
        String[] result = new String[0];
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("tiles");
            // If reading an element fails, the partly filled array is returned with its remaining
            // slots null.
            result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException e) {

        }
        return result;
    }

    public static void setIsTracking(boolean isTracking) {
        editor.putBoolean(KEY_IS_TRACKING, isTracking);
    }

    public static boolean isTracking() {
        return preferences.getBoolean(KEY_IS_TRACKING, false);
    }

    public static Class<?> getMainActivityClass() {
        return mainActivityClass;
    }

    public static void setIsIndicatorsExpanded(boolean isExpanded) {
        editor.putBoolean(KEY_IS_INDICATORS_EXPANDED, isExpanded);
    }

    public static boolean isIndicatorsExpanded() {
        return preferences.getBoolean(KEY_IS_INDICATORS_EXPANDED, false);
    }

    public static String getRecorderServiceName() {
        return recorderServiceName;
    }

    public static boolean isUseMetric() {
        return preferences.getBoolean(MapsConfiguration.KEY_USE_METRIC_UNITS, true);
    }
}
