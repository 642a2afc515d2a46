package dravemex.maps.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

/**
 * Map layer of the track being recorded. Points are projected to pixels at the current zoom and
 * drawn as a path, as GpsTrackLayer draws its tracks.
 */
public class CurrentTrackLayer implements MapLayer, TrackView {

	private final TrackDataProvider trackDataProvider;
	private final Track track = new Track();
	private final Path path = new Path();
	private final Paint paint = new Paint();
	private int zoom;

	public CurrentTrackLayer(Context context, TrackDataProvider trackDataProvider) {
		this.trackDataProvider = trackDataProvider;
		paint.setARGB(150, 20, 40, 220);
		paint.setStrokeWidth(6f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Loads the points of the track being recorded; the current track id is above 0 only then.
	 */
	public void restoreState() {
		track.points.clear();
		long trackId = trackDataProvider.getCurrentTrackId();
		if (trackId <= 0)
			return;
		Cursor c = trackDataProvider.getPointsCursor(trackId);
		try {
			while (c.moveToNext()) {
				track.points.add(new TrackPoint(c.getDouble(c.getColumnIndex("lon")),
						c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("alt")),
						c.getLong(c.getColumnIndex("time"))));
			}
		} finally {
			c.close();
		}
		setZoom(zoom, 0, 0);
	}

	public void addTrackPoint(Location location) {
		TrackPoint point = new TrackPoint(location.getLongitude(), location.getLatitude(),
				location.getAltitude(), location.getTime());
		project(point);
		track.points.add(point);
	}

	public void startTrack() {
		track.points.clear();
	}

	public void stopTrack() {
		track.points.clear();
	}

	private void project(TrackPoint point) {
		point.zoom = zoom;
		point.x = Mercator.lonToX(point.lon, zoom);
		point.y = Mercator.latToY(point.lat, zoom);
	}

	public void setZoom(int zoomLevel, int offsetX, int offsetY) {
		zoom = zoomLevel;
		for (TrackPoint point : track.points) {
			project(point);
		}
	}

	public void reinitialize(int zoomLevel, int offsetX, int offsetY) {
	}

	/**
	 * A point's screen position is the world offset minus its pixel position.
	 */
	public void draw(Canvas canvas, int zoomLevel, int worldX, int worldY) {
		path.reset();
		for (int i = 0; i < track.points.size(); i++) {
			TrackPoint point = track.points.get(i);
			if (i == 0)
				path.moveTo(worldX - point.x, worldY - point.y);
			else
				path.lineTo(worldX - point.x, worldY - point.y);
		}
		canvas.drawPath(path, paint);
	}

	public void onSingleTap(int x, int y, int worldX, int worldY) {
	}

	public void onDoubleTap(int x, int y, int worldX, int worldY) {
	}

	public void onLongPress(int x, int y, int worldX, int worldY) {
	}
}
