/*
 * Contract for one map layer: draw at a zoom level and pixel offset, refit on zoom or
 * reinitialisation, and take single, double and long taps at screen points with the current
 * offset.
 */
package dravemex.maps.library;

import android.graphics.Canvas;

public interface MapLayer {
	public abstract void draw(Canvas canvas, int zoomLevel, int offsetX, int offsetY);

	public abstract void setZoom(int zoomLevel, int offsetX, int offsetY);

	public abstract void reinitialize(int zoomLevel, int offsetX, int offsetY);

	public abstract void onSingleTap(int x, int y, int offsetX, int offsetY);

	public abstract void onDoubleTap(int x, int y, int offsetX, int offsetY);

	void onLongPress(int x, int y, int offsetX, int offsetY);
}
