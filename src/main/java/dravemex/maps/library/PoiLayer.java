/*
 * A MapLayer that draws a crosshair marker with a coordinate label at a point the user picks by
 * long press; a single or double tap hides it. The point is stored as longitude/latitude and
 * turned into negative pixel offsets through Mercator whenever the point or the zoom changes. draw
 * subtracts those offsets from the current map offset to get the screen position.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class PoiLayer implements MapLayer
{
	private final Bitmap mark;
	private final Paint paint = new Paint();
	private int offsetX;
	private int offsetY;
	private int poiOffsetX;
	private int poiOffsetY;
	private int zoom;
	private final Paint labelPaint = new Paint();
	private double poiLat;
	private double poiLon;
	private boolean isShowPoi = false;
	private final Drawable labelBkgrnd;
	private final DisplayMetrics metrics;
	
	public PoiLayer (Context context)
	{
		this.mark = BitmapFactory.decodeResource(context.getResources(), R.drawable.cross_hair_cursor);
		this.metrics = new DisplayMetrics();
		// The context must be a MapsActivityBase, or this cast throws; it supplies the display
		// metrics.
		Activity parentActivity = (MapsActivityBase)context;
	    parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    this.labelPaint.setDither(true);
	    this.labelPaint.setARGB(255, 255, 255, 255);
		this.labelPaint.setStyle(Paint.Style.FILL);
		this.labelPaint.setStrokeJoin(Paint.Join.MITER);
		this.labelPaint.setStrokeCap(Paint.Cap.BUTT);
		this.labelPaint.setStrokeWidth(1);
		this.labelPaint.setAntiAlias(true);
		// Scales a 12-pixel base size by screen density, so the label keeps a similar physical
		// size across displays.
		this.labelPaint.setTextSize(12 * this.metrics.density);
		this.labelBkgrnd = context.getResources().getDrawable(R.drawable.panel_picture_frame_bg_normal);
	}
	
	public void draw(Canvas canvas, int zoom, int offsetX, int offsetY)
	{
		if(!this.isShowPoi) return;
		// Inverse of onLongPress: the map offset minus the point's pixel offset gives its screen
		// position.
		int x = offsetX - this.poiOffsetX;
		int y = offsetY - this.poiOffsetY;
		canvas.drawBitmap(this.mark, 
				x - (this.mark.getWidth() / 2), 
				y - (this.mark.getHeight() / 2), 
				this.paint);
		Rect bounds = new Rect();
		String text = GpsUtility.getLatLonFormattedText(this.poiLon, this.poiLat);
		this.labelPaint.getTextBounds(text, 0, text.length(), bounds);
		// The frame extends 10 pixels past the text on each side; with a text height of 10 it
		// spans from y - 85 to y - 15 around a baseline at y - 40.
		this.labelBkgrnd.setBounds(x - (bounds.width() / 2) - 10, 
				y - bounds.height() - 70 - 5, 
				x + (bounds.width() / 2) + 10, 
				y - 30 + bounds.height() + 5);
		this.labelBkgrnd.draw(canvas);
		canvas.drawText(text, 
				x - (bounds.width() / 2), 
				y - 30 - bounds.height(), 
				this.labelPaint);
	}
	
	public void reinitialize(int zoomLevel, int offsetX, int offsetY) { }
	
	/**
	 * The offset arguments are not read; the stored zoom is the one onLongPress and setPoiLonLat
	 * convert with.
	 */
	public void setZoom(int zoom, int offsetX, int offsetY)
	{
		this.poiOffsetX = Mercator.lonToX(this.poiLon, zoom);
		this.poiOffsetY = Mercator.latToY(this.poiLat, zoom);
		this.zoom = zoom;
	}
	
	/**
	 * Sets the pixel position directly without touching the stored coordinates, so the next
	 * setZoom or setPoiLonLat recomputes and overwrites it.
	 */
	public void setPoiOffset(int poiOffsetX, int poiOffsetY)
	{
		this.poiOffsetX = poiOffsetX;
		this.poiOffsetY = poiOffsetY;
	}
	
	public void setPoiLonLat(double poiLon, double poiLat)
	{
		this.poiLon = poiLon;
		this.poiLat = poiLat;
		// Reapplies the current zoom so the marker's pixel offsets match the new coordinates.
		this.setZoom(this.zoom, this.offsetX, this.offsetY);
	}
	
	public void onLongPress(int x, int y, int offsetX, int offsetY)
	{
		this.isShowPoi = true;
		// offsetX - x turns a screen tap into the same negative map offset that Mercator uses,
		// using the zoom last passed to setZoom.
		double lon = Mercator.XtoLon(offsetX - x, this.zoom);
		double lat = Mercator.YtoLat(offsetY - y, this.zoom);
		this.setPoiLonLat(lon, lat);
	}
	
	public void onSingleTap(int x, int y, int offsetX, int offsetY)
	{
		this.isShowPoi = false;		
	}

	public void onDoubleTap(int x, int y, int offsetX, int offsetY)
	{
		this.isShowPoi = false;
	}
}
