package dravemex.maps.library;

import android.graphics.Canvas;

public interface MapLayer {
	public abstract void draw(Canvas g, int offsetX, int offsetY, int dir);

	/**
	 * Called after zoom or track changes, such as in clearGpx and reloadTracks, with the view's
	 * current offsets.
	 */
	public abstract void setZoom(int zoomLevel, int offsetX, int offsetY);

	public abstract void reinitialize(int offsetX, int offsetY,
			int zoom_level);

	public abstract void onSingleTap(int offsetX, int offsetY, int x, int y);

	public abstract void onDoubleTap(int offsetX, int offsetY, int x, int y);

	void onLongPress(int offsetX, int offsetY, int x, int y);
}
