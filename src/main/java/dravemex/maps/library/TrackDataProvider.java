/*
 * Stores recorded GPS tracks in an SQLite database with three tables: tracks, their points, and a
 * one-row state table that holds the last fix, a recording flag and the id of the track being
 * recorded. onCreate builds the schema and inserts that one state row, and onUpgrade adds columns
 * step by step to older databases. startTrack inserts a track and points the state row at it. Each
 * updateLocation then saves the fix in the state row, appends a point to that track and adds the
 * step's distance to the track's running total. stopTrack marks the track selected and clears the
 * state, and the other methods read tracks and points back as values or cursors.
 */
package dravemex.maps.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Also acts as TrackStorage through addTrack, which stores a whole Track with its points at once.
 */
public class TrackDataProvider extends SQLiteOpenHelper implements TrackStorage {
	private static final String TAG = "TrackDataProvider";
    /**
     * Column names of the tracks table; _ID from BaseColumns is created first, so TITLE is column
     * 1, which getTracks and getCurrentTrackName read by position.
     */
    static final class TracksColumns implements BaseColumns { 
        private TracksColumns() {} 
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String DATE = "date";
        /**
         * Stored as 1 or 0; stopTrack and renameTrack set it to 1.
         */
        public static final String IS_SELECTED = "is_selected";
        /**
         * Running total in meters from Location.distanceTo, increased by each stored point after
         * the first.
         */
        public static final String DISTANCE = "distance";
    }

	/**
	 * One row per stored fix; TRACK_ID links it to a tracks row, and TIME holds what the caller
	 * passes, Location.getTime milliseconds when recording.
	 */
	public static final class PointsColumns implements BaseColumns{
		private PointsColumns(){}
		public static final String TRACK_ID = "track_id";
		public static final String LON = "lon";
		public static final String LAT = "lat";
		public static final String ALT = "alt";
		public static final String TIME = "time";		
	}
	
	/**
	 * Columns of the one-row state table; insertStateRecord leaves TRACK_ID unset, startTrack sets
	 * it to the new track and stopTrack sets it to -1.
	 */
	static final class CurrentStateColumns implements BaseColumns{
		private CurrentStateColumns(){
		}
		public static final String LON = "lon";
		public static final String LAT = "lat";
		public static final String IS_RECORDING = "is_recording";
		public static final String TRACK_ID = "track_id";
	}
	
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
     * version needs a matching step there.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "tracks.db";
    private static final String POINTS_TABLE_NAME = "points";
    private static final String TRACKS_TABLE_NAME = "tracks"; 
    private static final String CURRENT_STATE_TABLE_NAME = "current_state";

    
	public TrackDataProvider(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	/**
	 * Saves the fix as the last known position, then appends it to the track that the state row
	 * names. The update has no where clause, so it writes every state row; onCreate inserts only
	 * one. After stopTrack the point is stored under track id -1.
	 */
	public void updateLocation(Location location)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CurrentStateColumns.LON, location.getLongitude());
		values.put(CurrentStateColumns.LAT, location.getLatitude());
		db.update(CURRENT_STATE_TABLE_NAME, values, null, null);
		
		
		addLocation(location);
	}


	/**
	 * Looks up the current track id on every call and forwards the fix's coordinates, altitude and
	 * time.
	 */
	private void addLocation(Location location)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		long track_id = getCurrentTrackId();
		
		addLocation(db, track_id, location.getLongitude(), 
				location.getLatitude(), location.getAltitude(), location.getTime());
	}


	/**
	 * Reads TRACK_ID from the first state row; returns -1 when the table is empty or the read
	 * throws, which is logged.
	 */
	public long getCurrentTrackId()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		long track_id = -1;
		Cursor cursor = db.query(CURRENT_STATE_TABLE_NAME, null, null, null, null, null, null);
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				track_id = cursor.getLong(cursor.getColumnIndex(CurrentStateColumns.TRACK_ID));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return track_id;
	}
	
	/**
	 * Runs only when the database file is new, so it builds the version 4 schema directly and no
	 * upgrade step runs after it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TRACKS_TABLE_NAME + " ("
		                + TracksColumns._ID+ " INTEGER PRIMARY KEY,"
		                + TracksColumns.TITLE + " TEXT,"
                        + TracksColumns.DESCRIPTION + " TEXT,"
                        + TracksColumns.DATE + " TEXT,"
                        + TracksColumns.IS_SELECTED + " INTEGER,"
                        + TracksColumns.DISTANCE + " REAL"
                        + ");");
		
		db.execSQL("CREATE TABLE " + POINTS_TABLE_NAME + " ("
					+ PointsColumns._ID + " INTEGER PRIMARY KEY,"
					+ PointsColumns.TRACK_ID + " INTEGER,"
					+ PointsColumns.LON + " REAL,"
					+ PointsColumns.LAT + " REAL,"
					+ PointsColumns.ALT + " REAL,"
					+ PointsColumns.TIME + " INTEGER"
					+ ");");
		db.execSQL("CREATE TABLE " + CURRENT_STATE_TABLE_NAME + " (" 
				+ CurrentStateColumns._ID +" INTEGER PRIMARY KEY," 
				+ CurrentStateColumns.LON + " REAL,"
				+ CurrentStateColumns.LAT + " REAL,"
				+ CurrentStateColumns.IS_RECORDING + " INTEGER,"
				+ CurrentStateColumns.TRACK_ID + " INTEGER"
				+ ");");
		
		// The state row must exist here because updateLocation and setCurrentTrackId only update
		// it and never insert.
		insertStateRecord(db);
	}


	/**
	 * Starts at position 0,0 with recording off; TRACK_ID stays unset until startTrack.
	 */
	private void insertStateRecord(SQLiteDatabase db)
	{
		ContentValues values = new ContentValues();
		values.put(CurrentStateColumns.LON, 0);
		values.put(CurrentStateColumns.LAT, 0);
		values.put(CurrentStateColumns.IS_RECORDING, 0);
		db.insert(CURRENT_STATE_TABLE_NAME, null, values);
	}


	/**
	 * Example: from version 2 the first test fails and the next two add tracks.DATE and then
	 * tracks.DISTANCE. newVersion is not read, so a version 5 needs its own step added here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{		
		// Each step applies in turn so older databases reach the current schema
		if (oldVersion <= 1){
			upgradeFrom1to2(db);
		}
		if (oldVersion <= 2){
			upgradeFrom2to3(db);			
		}
		if (oldVersion <= 3){
			upgradeFrom3to4(db);			
		}
	}


	private void upgradeFrom3to4(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TRACKS_TABLE_NAME + " ADD COLUMN "
                + TracksColumns.DISTANCE + " REAL;");		
	}


	private void upgradeFrom2to3(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TRACKS_TABLE_NAME + " ADD COLUMN "
                + TracksColumns.DATE + " TEXT;");		
	}


	/**
	 * Points already stored under version 1 get null ALT and TIME from these new columns.
	 */
	private void upgradeFrom1to2(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + POINTS_TABLE_NAME + " ADD COLUMN "
                + PointsColumns.ALT + " REAL;");
		
		db.execSQL("ALTER TABLE " + POINTS_TABLE_NAME + " ADD COLUMN "
                + PointsColumns.TIME + " INTEGER;");		
	}


	/**
	 * Builds a Location from the state row's LON and LAT with an empty provider name; it is 0,0
	 * when the table is empty or the read fails.
	 */
	public Location getLastLocation()
	{
		SQLiteDatabase db = getReadableDatabase();
		
		double lon = 0;
		double lat = 0;
		Cursor cursor = db.query(CURRENT_STATE_TABLE_NAME, null, null, null, null, null, null);
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				lon = cursor.getDouble(cursor.getColumnIndex(CurrentStateColumns.LON));
				lat = cursor.getDouble(cursor.getColumnIndex(CurrentStateColumns.LAT));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		
		Location loc = new Location("");
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		return loc;
	}


	/**
	 * Order matters: the new row's id has to exist before the state row can point at it and turn
	 * recording on.
	 */
	public void startTrack()
	{
		long track_id = insertNewTrack();
		setCurrentTrackId(track_id);
	}


	/**
	 * IS_RECORDING is set to 1 for a track and to 0 when stopTrack passes -1.
	 */
	private void setCurrentTrackId(long track_id)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CurrentStateColumns.IS_RECORDING, track_id == -1 ? 0 : 1);
		values.put(CurrentStateColumns.TRACK_ID, track_id);
		db.update(CURRENT_STATE_TABLE_NAME, values, null, null);		
	}


	/**
	 * TITLE is the start time to the minute and DATE is the day from makeDateString, which
	 * getTracksForDate matches. Returns the id from insert, -1 if the insert fails.
	 */
	private long insertNewTrack()
	{
		SQLiteDatabase db = getWritableDatabase();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		ContentValues values = new ContentValues();
		values.put(TracksColumns.TITLE, df.format(cal.getTime()));
		values.put(TracksColumns.DATE, makeDateString(cal.getTime()));
		return db.insert(TRACKS_TABLE_NAME, null, values);
	}


	/**
	 * Marks the finished track selected before clearing the state, since after
	 * setCurrentTrackId(-1) its id is no longer stored.
	 */
	public void stopTrack()
	{
		long track_id = getCurrentTrackId();
		setTrackSelected(track_id, true);
		setCurrentTrackId(-1);
	}


	/**
	 * Collects every title in query order from column 1, TITLE by the create order; returns an
	 * empty vector when there are no tracks.
	 */
	public Vector<String> getTracks()
	{
		Vector<String> v = new Vector<String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, null, null, null, null, null);
		try{
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false)
			{
				String track_name = cursor.getString(1);
				v.add(track_name);
				cursor.moveToNext();
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return v;
	}


	/**
	 * The cursor is not closed here; the caller owns it.
	 */
	public Cursor getTracksCursor()
	{
		SQLiteDatabase db = getReadableDatabase();
		return db.query(TRACKS_TABLE_NAME, null, null, null, null, null, null);
	}


	public void setTrackSelected(long id, boolean selected)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TracksColumns.IS_SELECTED, selected ? 1 : 0);
		db.update(TRACKS_TABLE_NAME, values, TracksColumns._ID + "=?", new String[] { Long.toString(id) });
	}


	/**
	 * Rows come in the order SQLite returns them, with no ORDER BY; getTrackLastLocation takes the
	 * last of this order and getCurrentTrackDuration the first.
	 */
	public Cursor getPointsCursor(long id)
	{
		SQLiteDatabase db = getReadableDatabase();
		return db.query(POINTS_TABLE_NAME, null, PointsColumns.TRACK_ID + "=?", new String[] { Long.toString(id) }, null, null, null);
		
	}


	/**
	 * Used by addTrack for whole tracks; unlike insertNewTrack it sets no DATE, so these tracks do
	 * not match getTracksForDate.
	 */
	private long insertTrack(String name, String description)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(TracksColumns.TITLE, name);
		values.put(TracksColumns.DESCRIPTION, description);
		return db.insert(TRACKS_TABLE_NAME, null, values);
	}


	/**
	 * The previous point is read before the new one is inserted, otherwise the distance would be
	 * measured from the new point to itself.
	 */
	private void addLocation(SQLiteDatabase db, long track_id, double lon, double lat, double alt, long time)
	{
		Location loc = getTrackLastLocation(track_id);
		Location nloc = new Location("");
		nloc.setLatitude(lat);
		nloc.setLongitude(lon);
		float distance = 0;
		// Skipped when the previous latitude or longitude is exactly 0, which is what
		// getTrackLastLocation returns for a track without points, so a track's first point adds
		// 0.
		if (loc.getLatitude() != 0 && loc.getLongitude() != 0)
			distance = loc.distanceTo(nloc);
		
		ContentValues values = new ContentValues();
		values.put(PointsColumns.TRACK_ID, track_id);
		values.put(PointsColumns.LON, lon);
		values.put(PointsColumns.LAT, lat);
		values.put(PointsColumns.ALT, alt);
		values.put(PointsColumns.TIME, time);
		db.insert(POINTS_TABLE_NAME, null, values);
		
	
		// Example: a stored total of 120.5 m plus a 30 m step writes 150.5 m.
		float old_distance = getTrackDistance(track_id);
		distance = old_distance+distance;
		setTrackDistance(track_id, distance);

	}


	private void setTrackDistance(long track_id, float distance)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TracksColumns.DISTANCE, distance);
		db.update(TRACKS_TABLE_NAME, values, TracksColumns._ID + "=?", new String[] { Long.toString(track_id) });		
	}


	/**
	 * Returns 0 when no track row has this id or the read throws.
	 */
	private float getTrackDistance(long track_id)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, TracksColumns._ID + "=?", new String[] { Long.toString(track_id) }, null, null, null);
		float distance = 0;
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false)
			{
				distance = cursor.getFloat(cursor.getColumnIndex(TracksColumns.DISTANCE));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return distance;
	}


	/**
	 * Takes the last of the track's points in query order; on an empty cursor isAfterLast is true,
	 * so 0,0 is returned.
	 */
	private Location getTrackLastLocation(long track_id)
	{
		SQLiteDatabase db = getReadableDatabase();
		Location l = new Location("");
		double lat = 0;
		double lon = 0;
		Cursor cursor = db.query(POINTS_TABLE_NAME, null, PointsColumns.TRACK_ID + "=?", new String[] { Long.toString(track_id) }, null, null, null);
		try{
			cursor.moveToLast();
			if (cursor.isAfterLast() == false)
			{
				lat = cursor.getDouble(cursor.getColumnIndex(PointsColumns.LAT));
				lon = cursor.getDouble(cursor.getColumnIndex(PointsColumns.LON));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}

		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}


	/**
	 * Returns the empty string when no track row has the current id, as after stopTrack sets it to
	 * -1.
	 */
	public String getCurrentTrackName()
	{
		long track_id = getCurrentTrackId();
		
		SQLiteDatabase db = getReadableDatabase();
		String title = "";
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, TracksColumns._ID + "=?", new String[] { Long.toString(track_id) }, null, null, null);
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false){
				title = cursor.getString(1);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return title;
	}


	/**
	 * Titles are not unique; returns column 0, the _ID, of the first match, or -1 when none
	 * matches.
	 */
	public long findTrackId(String title)
	{
		SQLiteDatabase db = getReadableDatabase();
		long id = -1;
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, TracksColumns.TITLE + "=?", new String[] { title }, null, null, null);
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false){
				id = cursor.getLong(0);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return id;		
	}


	public float getCurrentTrackDistance()
	{
		long track_id = getCurrentTrackId();
		return getTrackDistance(track_id);
	}


	/**
	 * Measures from the TIME of the first point in query order to the device clock now, in
	 * milliseconds, so the value grows between fixes; 0 when the track has no points. Example: a
	 * first point at 1000 and a clock at 91000 give 90000.
	 */
	public long getCurrentTrackDuration()
	{
		long track_id = getCurrentTrackId();
		
		SQLiteDatabase db = getReadableDatabase();
		long duration = 0;
		Cursor cursor = db.query(POINTS_TABLE_NAME, null, PointsColumns.TRACK_ID + "=" + track_id, null, null, null, null);
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false){
				long start_time = cursor.getLong(cursor.getColumnIndex(PointsColumns.TIME));
				Date end_date = new Date();
				long end_time = end_date.getTime();
				duration = end_time - start_time;
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return duration;
	}


	/**
	 * An empty name keeps the old title, the description is overwritten in every case, and the
	 * track is marked selected.
	 */
	public void renameTrack(long mTrackId, String mTrackName, String mTrackDescription)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		if (mTrackName.equalsIgnoreCase("") == false)
			values.put(TrackDataProvider.TracksColumns.TITLE, mTrackName);
		values.put(TrackDataProvider.TracksColumns.DESCRIPTION, mTrackDescription);
		values.put(TracksColumns.IS_SELECTED, 1);
		db.update(TrackDataProvider.TRACKS_TABLE_NAME, values, TrackDataProvider.TracksColumns._ID + "=" + mTrackId, null);
	}


	/**
	 * Maps a zero-based position in the unordered track query, the same row order as
	 * getTracksCursor, to its _ID; -1 when order is at or past the row count.
	 */
	public long getTrackIdByOrder(int order)
	{
		SQLiteDatabase db = getReadableDatabase();
		long track_id = -1;
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, null, null, null, null, null);
		try{
			cursor.moveToPosition(order);
			if (cursor.isAfterLast() == false){
				track_id = cursor.getLong(cursor.getColumnIndex(TracksColumns._ID));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return track_id;		
	}


	/**
	 * Returns the empty string when no row has this id.
	 */
	public String getTrackName(long id)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, TrackDataProvider.TracksColumns._ID + "=" + id, null , null, null, null);
		String title = "";
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false){
				title = cursor.getString(cursor.getColumnIndex(TrackDataProvider.TracksColumns.TITLE));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return title;
	}


	/**
	 * Removes the track row and then its points; the schema has no foreign key, so the second
	 * delete is what clears the points.
	 */
	public void deleteTrack(long mTrackId)
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TRACKS_TABLE_NAME, TracksColumns._ID + "=" + mTrackId, null);
		db.delete(POINTS_TABLE_NAME, PointsColumns.TRACK_ID + "=" + mTrackId, null);
	}


	/**
	 * Id of the last row in query order, or -1 when there are no tracks.
	 */
	public long getLastTrackId()
	{
		SQLiteDatabase db = getReadableDatabase();
		long track_id = -1;
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, null, null, null, null, null);
		try{
			cursor.moveToLast();
			if (cursor.isAfterLast() == false){
				track_id = cursor.getLong(cursor.getColumnIndex(TracksColumns._ID));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return track_id;		
	}


	/**
	 * Matches on the day string, so every recorded track started that calendar day is returned;
	 * the caller closes the cursor.
	 */
	public Cursor getTracksForDate(Date time)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		return db.query(TRACKS_TABLE_NAME, null, TracksColumns.DATE + "='" + makeDateString(time) + "'", null, null, null, null);
	}


	/**
	 * Formats in the device's default time zone, the same form insertNewTrack stores in DATE.
	 */
	private String makeDateString(Date time)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(time);
	}


	/**
	 * Returns the empty string when no row has this id.
	 */
	public String getTrackDescription(long track_id)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TRACKS_TABLE_NAME, null, TracksColumns._ID + "=" + track_id, null , null, null, null);
		String desc = "";
		try{
			cursor.moveToFirst();
			if (cursor.isAfterLast() == false){
				desc = cursor.getString(cursor.getColumnIndex(TracksColumns.DESCRIPTION));
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
		return desc;		
	}


	/**
	 * Inserts the track first to get its id, then each point in list order through the same
	 * addLocation, so DISTANCE adds up as it does while recording.
	 */
	@Override
	public void addTrack(Track track) {
		long track_id = insertTrack(track.name, track.description);

		SQLiteDatabase db = getWritableDatabase();
		for (TrackPoint point : track.points) {
			addLocation(db, track_id, point.lon, point.lat, point.alt, point.time);
		}
	}
}
