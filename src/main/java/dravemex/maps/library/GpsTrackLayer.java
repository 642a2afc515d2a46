/*
 * Map layer that draws the selected GPS tracks and the waypoints. reloadSelectedTracks loads each
 * selected track's points from the provider into the shared GpxParser and creates one pair of
 * Paths per track. setZoom projects the points to pixels and rebuilds the Paths, and reinitialize
 * shifts them by the world offset. draw paints the waypoint markers, then each track with start
 * and end markers. The Paths match the parser's track list by index, so a reload has to come
 * before setZoom and draw.
 */
package dravemex.maps.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Vector;

public class GpsTrackLayer implements MapLayer {

    /**
     * One Path per loaded track, in negated pixel coordinates at the current zoom; index i matches
     * gpxParser.getTrack(i).
     */
    private final Vector<Path> gpsPaths = new Vector<Path>();
    /**
     * Copies of gpsPaths shifted by the world offset; these are the paths draw actually paints.
     */
    private final Vector<Path> tempGpsPaths = new Vector<Path>();

    private TrackDataProvider trackDataProvider;
    GpxParser gpxParser;

    private final Paint gpsPointPaint = new Paint();
    private final Paint poiPaint = new Paint();
    private final Paint paint = new Paint();
    /**
     * Scratch bounds of the path being drawn, filled in draw and then read by drawTrack.
     */
    private final RectF bounds = new RectF();

    final float radius = 5.0F;

    final Display display;
    private final Bitmap mapMarker;

    private static final String TAG = "GpsTrackLayer";

    public GpsTrackLayer(Context context, TrackDataProvider trackDataProvider) {
	this.trackDataProvider = trackDataProvider;
	gpxParser = new GpxParser(trackDataProvider);
	gpsPointPaint.setARGB(100, 250, 10, 10);
	gpsPointPaint.setStrokeWidth(6f);
	gpsPointPaint.setStyle(Paint.Style.STROKE);
	gpsPointPaint.setDither(true);
	gpsPointPaint.setStrokeJoin(Paint.Join.ROUND);
	gpsPointPaint.setStrokeCap(Paint.Cap.ROUND);

	poiPaint.setARGB(50, 50, 50, 150);
	poiPaint.setAntiAlias(true);
	poiPaint.setStyle(Paint.Style.STROKE);

	display = ((WindowManager) context
		.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	mapMarker = BitmapFactory.decodeResource(context.getResources(),
		R.drawable.map_marker);
    }

    /**
     * A point's screen position is the world offset minus its pixel coordinate, e.g. worldX 500
     * and x 420 give 80. Markers are centred horizontally, with their bottom edge on the point.
     */
    public void draw(Canvas g, int zoom, int worldX, int worldY) {
	GpxParser.Waypoint wPoint = null;
	for (Iterator<GpxParser.Waypoint> iterator = gpxParser.getWaypoints().iterator(); iterator
		.hasNext();) {
	    wPoint = iterator.next();
	    g.drawCircle(worldX - wPoint.x, worldY - wPoint.y, radius, poiPaint);
	    g.drawBitmap(mapMarker, worldX - wPoint.x - mapMarker.getWidth()
		    / 2, worldY - wPoint.y - mapMarker.getHeight(), paint);
	}

	for (int i = 0; i < gpsPaths.size(); i++) {
	    Track track = gpxParser.getTrack(i);

	    // The bounds come from the shifted path, so drawTrack can skip tracks that lie wholly off
	    // the display.
	    tempGpsPaths.get(i).computeBounds(bounds, true);
	    drawTrack(g, zoom, worldX, worldY, track, tempGpsPaths.get(i));
	}
    }

    private void drawTrack(Canvas g, int zoom, int worldX, int worldY,
	    Track track, Path gpsPath) {
	// Empty tracks are skipped because the first and last points are read to place the markers.
	if (bounds.intersects(0, 0, display.getWidth(), display.getHeight())
		&& track.points.size() > 0) {
	    g.drawBitmap(mapMarker, worldX - track.points.get(0).x
		    - mapMarker.getWidth() / 2,
		    worldY - track.points.get(0).y - mapMarker.getHeight(),
		    paint);
	    g.drawPath(gpsPath, gpsPointPaint);
	    g.drawBitmap(mapMarker, worldX
		    - track.points.get(track.points.size() - 1).x
		    - mapMarker.getWidth() / 2,
		    worldY
			    - track.points.get(track.points.size() - 1).y
			    - mapMarker.getHeight(), paint);
	}
    }

    public void reinitialize(int zoom, int worldX, int worldY) {
	for (int i = 0; i < gpsPaths.size(); i++) {
	    // offset writes into the temp path and leaves gpsPaths unshifted, as the base for the next
	    // move.
	    gpsPaths.get(i).offset(worldX, worldY, tempGpsPaths.get(i));
	}
    }

    /**
     * Update all Paths
     */
    private void updateGpsPath(int worldX, int worldY) {
	for (int i = 0; i < gpsPaths.size(); i++) {
	    Track track = gpxParser.getTrack(i);
	    updatePath(gpsPaths.get(i), track);
	    gpsPaths.get(i).offset(worldX, worldY, tempGpsPaths.get(i));
	}
    }

    /**
     * Coordinates are negated so that offsetting by the world position gives worldX - x, the same
     * screen formula draw uses for markers.
     */
    private void updatePath(Path path, Track track) {
	// rebuild the path for the current zoom
	path.reset();
	for (int i = 0; i < track.points.size(); i++) {
	    if (i == 0) {
		path.moveTo(-track.points.get(i).x, -track.points.get(i).y);
	    } else {
		path.lineTo(-track.points.get(i).x, -track.points.get(i).y);
	    }
	}
    }

    public void reset() {
	gpsPaths.clear();
	tempGpsPaths.clear();
    }

    public void setZoom(int zoom, int worldX, int worldY) {
	gpxParser.setZoom(zoom);
	updateGpsPath(worldX, worldY);
    }

    public void onLongPress(int x, int y, int worldX, int worldY) {
    }

    public void onSingleTap(int x, int y, int worldX, int worldY) {
    }

    public void onDoubleTap(int mapX, int mapY, int worldX, int worldY) {
    }

    /**
     * Clears the parser and the paths, then loads each track whose is_selected value is positive.
     * An exception while reading the cursor silently stops the loop, and tracks already loaded are
     * kept.
     */
    public void reloadSelectedTracks() {
	gpxParser.clear();
	reset();

	Cursor c = trackDataProvider.getTracksCursor();

	try {
	    c.moveToFirst();
	    while (!c.isAfterLast()) {
		long trackId = c.getLong(c
			.getColumnIndex("_id"));

		int isSelected = c.getInt(c
			.getColumnIndex("is_selected"));

		if (isSelected > 0) {
		    loadTrack(trackId);
		}

		c.moveToNext();
	    }
	} catch (Exception e) {
	} finally {
	    c.close();
	}

	// One Path pair is made per parser track, but the paths stay empty until setZoom projects the
	// points and builds them.
	for (int i = 0; i < gpxParser.size(); i++) {
	    gpsPaths.add(new Path());
	    tempGpsPaths.add(new Path());
	}
    }

    /**
     * Reads lon, lat, alt and time from each row into a new Track. After an error the points read
     * so far are kept, and the track is still added.
     */
    private void loadTrack(long trackId) {
	Cursor c = trackDataProvider.getPointsCursor(trackId);
	Track track = new Track();

	try {

	    c.moveToFirst();
	    while (!c.isAfterLast()) {
		double lon = c.getDouble(c
			.getColumnIndex("lon"));
		double lat = c.getDouble(c
			.getColumnIndex("lat"));
		double alt = c.getDouble(c
			.getColumnIndex("alt"));
		long time = c.getLong(c
			.getColumnIndex("time"));
		track.points.add(new TrackPoint(lon, lat, alt, time));
		c.moveToNext();
	    }
	} catch (Exception e) {
	    Log.d(TAG, e.getMessage());
	} finally {
	    c.close();
	}

	gpxParser.addTrack(track);
    }
}
