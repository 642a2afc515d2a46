/*
 * Map layer that draws a marker and a coordinate label at a searched position. setLocation stores
 * longitude and latitude and converts them to pixel coordinates for the given zoom through
 * setZoom. draw subtracts those coordinates from the view offset to place the marker. A single tap
 * hides it until setShowResult turns it on again.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class SearchResultLayer implements MapLayer {

	private final DisplayMetrics metrics;

	private final Paint paint = new Paint();
	private final Paint labelPaint = new Paint();

	// Search values
	private Double searchLon = new Double(0);
	private Double searchLat = new Double(0);
	private int searchOffsetX;
	private int searchOffsetY;
	private boolean isShowResult;

	private final Bitmap mark;
	private final Drawable labelBkgrnd;
	private int offsetX;
	private int offsetY;

	public SearchResultLayer(Context context) {
		mark = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_maps_indicator_current_position);
		metrics = new DisplayMetrics();
		// The context must be a MapsActivityBase; its window's display metrics are read so the
		// label text size can scale by screen density.
		Activity act = (MapsActivityBase) context;
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		labelPaint.setDither(true);
		labelPaint.setARGB(255, 255, 255, 255);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setStrokeJoin(Paint.Join.MITER);
		labelPaint.setStrokeCap(Paint.Cap.BUTT);
		labelPaint.setStrokeWidth(1);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(12 * metrics.density);
		labelBkgrnd = context.getResources().getDrawable(
				R.drawable.panel_picture_frame_bg_normal);
	}

	@Override
	public void draw(Canvas canvas, int zoom, int offsetX, int offsetY) {
		if (isShowResult) {
			// Screen position is the view offset minus the marker's cached pixel coordinates; the
			// bitmap is then centred on that point.
			int x = offsetX - searchOffsetX;
			int y = offsetY - searchOffsetY;
			canvas.drawBitmap(mark, x - mark.getWidth() / 2, y
					- mark.getHeight() / 2, paint);
			
			// The 200-by-60 background sits 100 left and 70 up from the mark, so a mark at
			// (300,400) gets a frame from (200,330) to (400,390), with text starting 15 right and
			// 30 down inside it.
			x = x - 100;
			y = y - 70;
			
			labelBkgrnd.setBounds(x, y, x + 200, y + 60);
			labelBkgrnd.draw(canvas);
			canvas.drawText(GpsUtility.getLatLonFormattedText(
					searchLon, searchLat), x+15, y+30,
					labelPaint);
		}
	}

	@Override
	public void onDoubleTap(int x, int y, int offsetX, int offsetY) {
	}

	@Override
	public void onSingleTap(int x, int y, int offsetX, int offsetY) {
		isShowResult = false;
	}

	@Override
	public void onLongPress(int x, int y, int offsetX, int offsetY) {
	}

	@Override
	public void setZoom(int zoomLevel, int offsetX, int offsetY) {
		// Recomputes the cached pixel position from the stored longitude and latitude, so draw
		// stays aligned only if this runs after each zoom change.
		searchOffsetX = Mercator.lonToX(searchLon, zoomLevel);
		searchOffsetY = Mercator.latToY(searchLat, zoomLevel);
	}

	@Override
	public void reinitialize(int zoom, int offsetX, int offsetY) {

	}

	public void setLocation(Double lon, Double lat, int zoom) {
		this.searchLon = lon;
		this.searchLat = lat;
		// Routes through setZoom so the cached pixel position matches the new location at once.
		setZoom(zoom, offsetX, offsetY);
	}

	public void setShowResult(boolean showResult) {
		this.isShowResult = showResult;
	}
}
