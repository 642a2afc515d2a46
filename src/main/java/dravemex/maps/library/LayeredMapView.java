/*
 * Custom view that paints a stack of MapLayer objects, in the order they were added, over a world
 * map whose pixel position is given by offsetX and offsetY. The offsets are kept between zero and
 * the negative value that puts the map's far edge at the view's edge. Zoom changes and each
 * setOffsetY call are forwarded to the layers. Touches go to the MapControllerBase set with
 * setController, which also supplies the zoom and magnify matrices. Flings run through the shared
 * Scroller, which onDraw advances frame by frame.
 */
package dravemex.maps.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import java.util.Vector;

public class LayeredMapView extends View {

	private MapControllerBase controller;

	private static final int MODE_ZOOMING= 0;
	private static final int MODE_ANIMATING= 2;

	private int offsetX = 0;
	private int offsetY = 0;
	private int zoomLevel = 1;
	private Matrix matrix = null;
	private Matrix magnifiedMatrix;

	private final Vector<MapLayer> layers = new Vector<MapLayer>();

	/**
	 * Zooming mode draws through the controller's matrix; otherwise the canvas matrix is replaced
	 * only while magnified.
	 */
	private int viewMode = MODE_ANIMATING;
	private boolean isMagnified= false;

	protected static final int NEED_REFRESH = 1;

	private final Scroller scroller;

	private final Display display;

	public LayeredMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		WindowManager wm= (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		selectMatrix(canvas);
		for (MapLayer layer : layers) {
			layer.draw(canvas, zoomLevel,offsetX, offsetY);
		}
		// While a fling runs, the scroller moves the offsets after each draw and asks for the
		// next draw, which shows the new position.
		if (scroller.computeScrollOffset()) {
			setOffsetX(scroller.getCurrX());
			setOffsetY(scroller.getCurrY());
			invalidate();
		}
	}

	private void selectMatrix(Canvas canvas) {
		if (viewMode == MODE_ZOOMING) {
			canvas.setMatrix(matrix);
		} 
		else if (isMagnified()){
			canvas.setMatrix(magnifiedMatrix);
		}
	}

	public void setZoom(int zoom) {
		this.zoomLevel=zoom;
		for (MapLayer layer : layers) {
			layer.setZoom(zoom,offsetX,offsetY);
		}
	}

	@Override
	protected void onAnimationEnd() {
		synchronized (this) {
			controller.onAnimationEnd(); 
		}
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetX(int offset) {
		// Before layout the width is 0, so a positive offset passes both checks and is kept as
		// given.
		if(getWidth()!=0 && offset>0) {
			this.offsetX=0;
		}else if (offset<getMinOffsetX()) {
			this.offsetX=getMinOffsetX();
		}else {
			this.offsetX = offset;
		}

	}

	private int getMinOffsetX() {
		// The map is 2^zoom tiles wide, so at zoom 2 the lowest offset is getWidth() minus 4 tile
		// widths, which lines the map's right edge up with the view's right edge.
		return (int)(0-Math.pow(2, zoomLevel)*MapsConstants.TILE_SIZE)+getWidth();
	}

	private int getMinOffsetY() {
		return (int)(0-Math.pow(2, zoomLevel)*MapsConstants.TILE_SIZE)+getHeight();
	}

	public void setOffsetY(int offset) {
		if(getHeight()!=0 && offset>0) {
			this.offsetY=0;
		}else if (offset<getMinOffsetY()) {
			this.offsetY=getMinOffsetY();
		}else {
			this.offsetY = offset;
		}
		// Only this setter refreshes the layers, passing the current offsetX too, so callers set X
		// before Y, as onDraw and onSizeChanged do.
		for (MapLayer layer : layers) {
			layer.reinitialize(zoomLevel, offsetX, this.offsetY);
		}
	}

	public boolean isMagnified() {
		return isMagnified;
	}

	public void setController(MapControllerBase controller) {
		this.controller = controller;
		this.setOnTouchListener(controller);
	}

	public void handleDoubleTap(int x, int y) {
		for (MapLayer layer : layers) {
			layer.onDoubleTap(x, y, offsetX, offsetY);
		}
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void addLayer(MapLayer layer) {
		layers.add(layer);
	}

	public void setMagnified(boolean isMagnified) {
		this.isMagnified=isMagnified;
	}

	public void handleLongPress(int x, int y) {
		for (MapLayer layer : layers) {
			layer.onLongPress(x, y, getOffsetX(), getOffsetY());
		}
		invalidate();
	}

	public void handleSingleTap(int x, int y) {
		for (MapLayer layer : layers) {
			layer.onSingleTap(x, y, getOffsetX(), getOffsetY());
		}
		invalidate();
	}

	public Scroller getScroller() {
		return scroller;
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	public void setZooming(boolean val) {
		// While magnified, the mode is left as it is.
		if (!isMagnified()) {
			viewMode = val ? MODE_ZOOMING : MODE_ANIMATING;
		}
	}

	public void setMagnifiedMatrix(Matrix m) {
		this.magnifiedMatrix = m;
	}

	public int getCenterX() {
		// Uses the display's full width, not the view's, so this matches the view's centre only
		// when the view fills the screen width.
		int screenWidth= display.getWidth();
		return offsetX+screenWidth/2;
	}
	
	public int getCenterY() {
		int screenHeight= display.getHeight();
		return offsetY+screenHeight/2;
	}

	public void setCenterX(int x) {
		int screenWidth= display.getWidth();
		setOffsetX(x-screenWidth/2);
	}
	
	public void setCenterY(int y) {
		int screenHeight= display.getHeight();
		setOffsetY(y-screenHeight/2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Sets the same centre again, which re-clamps both offsets for the new size, and scales the
		// magnified matrix about the view's new centre.
		int centerX= getCenterX();
		int centerY= getCenterY();
		
		setCenterX(centerX);
		setCenterY(centerY);
		// magnifiedMatrix must have been set through setMagnifiedMatrix before the first size
		// change.
		magnifiedMatrix.setScale(2f, 2f, w / 2f, h / 2f);
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
