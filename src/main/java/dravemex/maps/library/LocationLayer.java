/*
 * Map layer that draws the current position: a translucent accuracy circle with an outline and,
 * once modifyNavigationMark has run, a marker bitmap centred on it. The position is kept as
 * longitude and latitude and turned into pixel offsets by Mercator in setZoom, so both setLocation
 * and zoom changes recompute it. draw then places it relative to the offsets it is given. Taps and
 * long presses are ignored.
 */
package dravemex.maps.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class LocationLayer implements MapLayer {

	private final Paint paint = new Paint();
	private final Paint accuracyPaint= new Paint();
	private final Paint accuracyPaintStroke= new Paint();

	private Bitmap currentPos = null;
	private final Matrix matrix = new Matrix();
	private final Bitmap navigationMark;
	private final Bitmap noBearingNavigationMark;

	private int zoomLevel;
	private int offsetX;
	private int offsetY;
	private double locationLon;
	private double locationLat;
	int locationOffsetX;
	int locationOffsetY;
	float locationAccuracy;
	float bearing;

	public LocationLayer(Context context) {
		accuracyPaint.setARGB(20, 50, 50, 150);
		accuracyPaint.setAntiAlias(true);
		accuracyPaintStroke.setARGB(50, 50, 50, 150);
		accuracyPaintStroke.setAntiAlias(true);
		accuracyPaintStroke.setStyle(Paint.Style.STROKE);

		navigationMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.navigation_mark);
		noBearingNavigationMark= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_maps_indicator_current_position);
	}

	@Override
	public void draw(Canvas canvas, int zoom, int offsetX, int offsetY) {
		int x = offsetX - locationOffsetX;
		int y = offsetY - locationOffsetY;

		// The accuracy radius shrinks with distance from zoom 18. At zoom 16, k is 4, so an
		// accuracy of 40 gives range 10 and a drawn radius of 17 pixels. At zoom 18, k would be 0
		// and is set to 1.
		float k= (18 - zoom) * 2;
		if (k == 0) {
			k = 1;
		}
		float range= locationAccuracy / k;

		canvas.drawCircle(x, y, range* 1.7f, accuracyPaint);
		canvas.drawCircle(x, y, range* 1.7f, accuracyPaintStroke);
		if (currentPos != null) {
			canvas.drawBitmap(currentPos, x - currentPos.getWidth() / 2, y - currentPos.getHeight() / 2, paint);
		}
	}

	@Override
	public void onLongPress(int x, int y, int offsetX, int offsetY) {
	}

	@Override
	public void onDoubleTap(int x, int y, int offsetX, int offsetY) {
	}

	@Override
	public void onSingleTap(int x, int y, int offsetX, int offsetY) {
	}

	@Override
	public void reinitialize(int zoomLevel, int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.zoomLevel = zoomLevel;
	}

	void modifyNavigationMark(float bearing, float accuracy, boolean isZoomed) {
		locationAccuracy= accuracy;
		this.bearing= bearing;
		matrix.reset();
		// a bearing of -1 means no bearing is known
		if (this.bearing != -1) {
			// Rotates by the bearing about the marker's centre, and halves it about the same point
			// when zoomed. createBitmap then renders a new bitmap through that matrix.
			matrix.postRotate(this.bearing, navigationMark.getWidth() / 2, navigationMark.getHeight() / 2);
			if(isZoomed) {
				matrix.postScale(0.5f, 0.5f, navigationMark.getWidth() / 2, navigationMark.getHeight() / 2);
			}
			currentPos = Bitmap.createBitmap(navigationMark, 0, 0, navigationMark.getWidth(), navigationMark.getHeight(), matrix, true);
		} else {
			if(isZoomed) {
				matrix.postScale(0.5f, 0.5f, noBearingNavigationMark.getWidth() / 2, noBearingNavigationMark.getHeight() / 2);
			}
			currentPos = Bitmap.createBitmap(noBearingNavigationMark, 0, 0, noBearingNavigationMark.getWidth(), noBearingNavigationMark.getHeight(), matrix, true);
		}
	}

	@Override
	public void setZoom(int zoom, int offsetX, int offsetY) {
		locationOffsetX = Mercator.lonToX(locationLon, zoom);
		locationOffsetY = Mercator.latToY(locationLat, zoom);
		zoomLevel=zoom;
	}

	public void setLocation(double lon, double lat) {
		locationLon= lon;
		locationLat= lat;
		// Recomputes the pixel offsets at the current zoom so the next draw uses the new position.
		setZoom(zoomLevel,offsetX,offsetY);
	}

	public boolean isMarkerOnScreen(int width, int height) {
		// True only when the location lies strictly between offset minus size and offset on both
		// axes, using the offsets last given to reinitialize.
		if (locationOffsetX < offsetX && locationOffsetY < offsetY && 
				locationOffsetX > offsetX - width
				&& locationOffsetY > offsetY - height) {
			return true;
		}
		else {
			return false;
		}
	}

}
