/*
 * Turns touch gestures, location fixes and zoom requests into changes on a LayeredMapView, and
 * builds the layers drawn on it along with the tile provider and track recorder. Touches go first
 * to a GestureDetector for taps, long presses and flings; moves and pinches fall through to
 * processMapMove, which either shifts the view offset in drag mode or scales a matrix in zoom mode
 * and, on release, decides whether to change the zoom level. A zoom change stores a pending level,
 * may play an animation, and is applied in onAnimationEnd, which rescales the offsets so the
 * screen centre stays on the same map point. Location fixes feed the recording track, the location
 * marker and optional auto-centring.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

public class MapControllerBase implements View.OnTouchListener,
	LocationHandler {

	protected final UIHandler uiHandler;

	private CurrentTrackLayer currentTrackLayer;

	private GpsTrackLayer gpsTrackLayer;

	protected TrackRecorder trackRecorder;

	protected static final String TAG = "MapController";

	private final GestureDetector gestureDetector;

	private LocationLayer locationLayer;

	private MapMapLayer mapMapLayer;
	protected static final float FLING_MIN_PATH = 70;

	protected Activity activity;

	private final Animation zoomInAnimation;
	private final Animation zoomOutAnimation;

	/**
	 * Level asked for by animateZoomIn or animateZoomOut; onAnimationEnd compares it with the
	 * view's level to pick the direction.
	 */
	private int pendingZoomLevel;

	private SearchResultLayer searchResultLayer;

	/**
	 * Finger position at touch down; a drag sets the offset to the saved offset plus how far the
	 * finger has moved since then.
	 */
	private int touchDownX = 0;
	private int touchDownY = 0;
	
	/**
	 * View offset at touch down; zoom steps double or halve it so a drag in progress keeps
	 * tracking the rescaled map.
	 */
	private int touchOffsetX = 0;
	private int touchOffsetY = 0;
	
	private final MapsLocationListener locationListener;

	/**
	 * Drag mode moves the offset; zoom mode scales the current matrix during a two-finger pinch.
	 */
	private final static int MODE_DRAG = 0;
	private final static int MODE_ZOOM = 1;
	private int mode = MODE_DRAG;

	/**
	 * zoomMatrix and magnifiedMatrix are handed to the view in the constructor and
	 * getCurrentMatrix picks one by magnification; savedMatrix holds the current matrix as it was
	 * when the pinch began.
	 */
	final private Matrix zoomMatrix = new Matrix();
	final private Matrix savedMatrix = new Matrix();
	final private Matrix magnifiedMatrix = new Matrix();

	/**
	 * Pinch centre used as the scale origin, and finger spacing at pinch start; a dist of 0 stops
	 * scaling until a new pinch starts.
	 */
	final private PointF mid = new PointF();
	private float dist = 0f;
	
	/**
	 * Every message forwards arg1/arg2 to the size watcher. NEED_REFRESH also redraws the map;
	 * MESSAGE also shows msg.obj, which must be a String, as a toast.
	 */
	final private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			sizeWatcher.onSizeChanged(msg.arg1, msg.arg2);
			if (msg.what == MapsConstants.NEED_REFRESH) {
				view.invalidate();
			}
			else if (msg.what == MapsConstants.MESSAGE)
			{
				Toast.makeText(view.getContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
			}
		}

	};

	private boolean isTracking;

	protected final LayeredMapView view;

	private final TileQueueSizeWatcher sizeWatcher;

	private final TilesProvider tilesProvider;

	private PoiLayer poiLayer;

	public MapControllerBase(LayeredMapView view,
			TileQueueSizeWatcher sizeWatcher, Activity activity,
			UIHandler uiHandler) {
		this.activity = activity;
		this.view = view;
		this.sizeWatcher = sizeWatcher;
		this.uiHandler = uiHandler;
		tilesProvider = new TilesProvider(handler, activity.getApplicationContext());
		locationListener = new MapsLocationListener(this, (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		initializeLayers();
		zoomInAnimation = AnimationUtils.loadAnimation(view.getContext(),
				R.anim.zoom_in);
		zoomOutAnimation = AnimationUtils.loadAnimation(view.getContext(),
				R.anim.zoom_out);

		// onScroll returns false so moves reach processMapMove; onDown returns true so each
		// touch-down is consumed here and records the drag start through onActionDown.
		gestureDetector = new GestureDetector(view.getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						MapControllerBase.this.onActionDoubleTap(
								(int) e.getX(), (int) e.getY());
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return MapControllerBase.this.onActionFling(e1.getX(),
								e1.getY(), e2.getX(), e2.getY(), velocityX,
								velocityY);
					}

					@Override
					public void onLongPress(MotionEvent e) {
						super.onLongPress(e);
						MapControllerBase.this.view.handleLongPress((int)e.getX(), (int)e.getY());
						Log.d(TAG, "onLongPress");
					}

					@Override
					public boolean onDown(MotionEvent e) {
						MapControllerBase.this.onActionDown(e);
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						MapControllerBase.this.view.handleSingleTap((int)e.getX(), (int)e.getY());
						Log.d(TAG, "onSingleTapConfirmed");
						return true;
					}
					
					
				});
		gestureDetector.setIsLongpressEnabled(true);
		
		// The magnified matrix is a 2x scale about the view centre. The view rebuilds it when its
		// size changes, and resetMatrix with the view size at that time.
		magnifiedMatrix.postScale(2f, 2f, view.getWidth() / 2f,
				view.getHeight() / 2f);

		view.setMatrix(zoomMatrix);
		view.setMagnifiedMatrix(magnifiedMatrix);

	}

	/**
	 * Starts true; this class only stores and returns it.
	 */
	private boolean isRecordingEnabled = true;

	public void setRecordingEnabled(boolean isRecordingEnabled) {
		this.isRecordingEnabled = isRecordingEnabled;
	}

	/**
	 * Unregisters before registering again so a changed configured interval and distance take
	 * effect.
	 */
	protected void resetLocationListener() {
		this.locationListener.unregister();
		this.registerLocationListeners();
	}

	private void registerLocationListeners() {
		long updateTime = 5;
		float updateDistance = 5;
		
		// If parsing fails the error is logged and any value not yet parsed stays 5: a valid time
		// with a bad distance keeps the parsed time.
		try {
			updateTime = Long.parseLong(MapsConfiguration.getLocationUpdateTime());
			updateDistance = Float.parseFloat(MapsConfiguration.getLocationUpdateDistance());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		this.locationListener.registerForUpdates(updateTime, updateDistance);
	}

	protected void initializeLayers() {
		// Layers are added in this order: map tiles, location marker, search result, points of
		// interest, the recording track, then the loaded tracks.
		mapMapLayer = new MapMapLayer(view, tilesProvider);
		view.addLayer(mapMapLayer);

		locationLayer = new LocationLayer(view.getContext());
		view.addLayer(locationLayer);
		
		searchResultLayer = new SearchResultLayer(view.getContext());
		view.addLayer(searchResultLayer);
		
		poiLayer = new PoiLayer(view.getContext());
		view.addLayer(poiLayer);
		
		// The recorder is created before the two track layers because both read its data provider;
		// the current track layer restores its saved state and becomes the recorder's track view.
		trackRecorder = new TrackRecorder(this.activity, this.uiHandler, MapsConfiguration.getMainActivityClass());
		currentTrackLayer = new CurrentTrackLayer(view.getContext(), trackRecorder.getDataProvider());
		currentTrackLayer.restoreState();
		this.trackRecorder.setTrackView(currentTrackLayer);
		view.addLayer(currentTrackLayer);

		gpsTrackLayer = new GpsTrackLayer(view.getContext(), trackRecorder.getDataProvider());
		view.addLayer(gpsTrackLayer);
	}

	protected boolean onActionFling(float x, float y, float x2, float y2,
			float velocityX, float velocityY) {
		try {

			// The path is the sum of horizontal and vertical travel, since the root of a square
			// gives back its base: 50 right and 30 down gives 80 and passes, 40 and 20 gives 60
			// and is ignored.
			if (Math.sqrt(Math.pow((Math.abs(y - y2) + Math.abs(x2 - x)), 2)) < FLING_MIN_PATH) {
				return false;
			}

			// fling
			view.getScroller().fling(view.getOffsetX(), view.getOffsetY(),
					(int) velocityX, (int) velocityY, -100000000, 100000000,
					-100000000, 100000000);
		} catch (Exception e) {
		}

		// Also returns true when the fling call throws, because the exception is swallowed; the
		// ±100000000 scroller bounds leave the fling practically unbounded.
		return true;
	}

	/**
	 * Moves the tapped point to the screen centre before the view handles the tap and the size
	 * watcher is told of a zoom in.
	 */
	protected void onActionDoubleTap(int x, int y) {
		int dx = view.getOffsetX() - x;
		int dy = view.getOffsetY() - y;
		centerTo(dx, dy);
		view.handleDoubleTap(x, y);
		sizeWatcher.onZoomIn();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any new touch stops a running fling first.
		view.getScroller().forceFinished(true);

		boolean res = true;
		// When the detector consumes the event, any pinch state is dropped and autofollow is reset
		// if the location marker has left the screen.
		if (gestureDetector.onTouchEvent(event)) {
			setDragMode();
			view.invalidate();
			resetAutofollow();
			res = true;
		} else {
			res = processMapMove(event);
		}

		return res;
	}

	private void resetAutofollow() {
		if (!locationLayer.isMarkerOnScreen(view.getWidth(), view.getHeight())) {
			uiHandler.resetAutofollow();
		}
	}

	private void setDragMode() {
		mode = MODE_DRAG;
		dist = 0;
		resetMatrix();
		view.setZooming(false);
	}

	private void resetMatrix() {
		savedMatrix.reset();
		zoomMatrix.reset();
		magnifiedMatrix.reset();
		magnifiedMatrix.postScale(2f, 2f, view.getWidth() / 2f,
				view.getHeight() / 2f);
	}

	private boolean processMapMove(MotionEvent event) {
		MotionEventWrapper motionEventWrapper = new MotionEventWrapper(event);
		
		switch (motionEventWrapper.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			onActionPointerDown(motionEventWrapper);
			break;
		case MotionEvent.ACTION_UP:
			// On release a drag gets its final offset; a pinch instead decides on a zoom step and
			// then returns to drag mode with reset matrices.
			if (mode == MODE_DRAG) {
				
				view.setOffsetX(touchOffsetX + (int)event.getX() - touchDownX);
				view.setOffsetY(touchOffsetY + (int)event.getY() - touchDownY);
				
			} else {
				decideOnZoom();
				setDragMode();
			}
			view.invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers ends scaling, since dist 0 fails the 10 px check in
			// onActionMove; mode stays zoom so the final release still runs decideOnZoom.
			dist = 0;
			savedMatrix.reset();
			view.invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(motionEventWrapper, event);
			return true;
		}
		return false;
	}

	private void onActionMove(MotionEventWrapper motionEventWrapper,
			MotionEvent event) {
		// Example: offset 100 at touch down, finger down at x 50 and now at x 80, gives offset
		// 130.
		if (mode == MODE_DRAG) {
			view.setOffsetX(touchOffsetX + (int)event.getX() - touchDownX);
			view.setOffsetY(touchOffsetY + (int)event.getY() - touchDownY);
		} else {
			// Scale is measured against the spacing at pinch start and applied to the saved
			// matrix, so it never compounds: 100 px growing to 150 px gives 1.5 about the
			// midpoint. Spacings of 10 px or less are ignored.
			float newDist = spacing(motionEventWrapper);
			if (newDist > 10f && dist > 10f) {
				float scale = newDist / dist;
				setSavedMatrix();
				scaleCurrentMatrix(scale);
			}
		}
		view.invalidate();
	}

	private void scaleCurrentMatrix(float scale) {
		getCurrentMatrix().postScale(scale, scale, mid.x, mid.y);
	}

	private void setSavedMatrix() {
		getCurrentMatrix().set(savedMatrix);
	}

	/**
	 * The magnified matrix starts at 2x, so its scale is halved to compare with 1. Example:
	 * magnified and pinched to 2.4 gives 1.2, above 1.1, so zoom in; 1.7 gives 0.85, below 0.9, so
	 * zoom out; anything between only resets the matrices.
	 */
	private void decideOnZoom() {
		float scale = getMatrixScale(getCurrentMatrix());
		if (view.isMagnified())
			scale /= 2;
		if (scale > 1.1) {
			sizeWatcher.onZoomIn();
		}
		else if (scale < 0.9) {
			sizeWatcher.onZoomOut();
		}
		else 
		{
			resetMatrix();
		}
	}

	/**
	 * Reads the x scale entry of the 3x3 matrix; only uniform scales are applied here, so it
	 * equals the overall scale.
	 */
	private float getMatrixScale(Matrix matrix) {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[0];
	}

	private void midPoint(PointF point, MotionEventWrapper event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private float spacing(MotionEventWrapper event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * The drag origin is recorded only in drag mode.
	 */
	private void onActionDown(MotionEvent event) {
		if (!view.getScroller().isFinished()) {
			view.getScroller().forceFinished(true);
		}
		if(mode == MODE_DRAG)
		{
			this.touchDownX = (int)event.getX();
			this.touchDownY = (int)event.getY();
			this.touchOffsetX = view.getOffsetX();
			this.touchOffsetY = view.getOffsetY();
			view.invalidate();
		}
	}

	/**
	 * Fingers 10 px apart or closer stay in drag mode; wider apart, zoom mode snapshots the
	 * current matrix and the midpoint.
	 */
	private void onActionPointerDown(MotionEventWrapper event) {
		dist = spacing(event);
		mode = MODE_DRAG;
		if (dist > 10f) {
			setZoomMode();
			midPoint(mid, event);
		} else {
			setDragMode();
		}
	}

	private void setZoomMode() {
		mode = MODE_ZOOM;
		savedMatrix.set(getCurrentMatrix());
		view.setZooming(true);
	}

	private Matrix getCurrentMatrix() {
		return (view.isMagnified() ? magnifiedMatrix : zoomMatrix);
	}

	/**
	 * Both cache requests run the same task with a copy of the buffered tiles; this one passes the
	 * current zoom level with the update flag set, cacheCurrentMap passes the given delta with it
	 * cleared.
	 */
	public void updateCurrentCache() {
		new CacheRequestTask().execute(this.mapMapLayer.tilesBuffer.getTilesCopy(), view.getZoomLevel(), true);
	}

	public void cacheCurrentMap(int zoomDelta) {
		new CacheRequestTask().execute(this.mapMapLayer.tilesBuffer.getTilesCopy(), zoomDelta, false); 
	}

	/**
	 * The direction comes from comparing levels, not from which animation ran; with equal levels
	 * only drag mode is restored.
	 */
	public void onAnimationEnd() {
		setDragMode();
		if (view.getZoomLevel() > pendingZoomLevel) {
			onZoomOut();
		} else if (view.getZoomLevel() < pendingZoomLevel) {
			onZoomIn();
		}
	}

	/**
	 * Keeps the centre fixed: an offset of w/2 + X becomes 2(w/2 + X) - w/2 = w/2 + 2X, matching
	 * pixel coordinates that double at the next level. Width 480 and offset 100 give -40.
	 */
	private void onZoomIn() {
		view.setZoom(pendingZoomLevel);
		view.setOffsetX(view.getOffsetX() * 2 - view.getWidth() / 2);
		view.setOffsetY(view.getOffsetY() * 2 - view.getHeight() / 2);
		
		this.touchOffsetX *= 2;
		this.touchOffsetY *= 2;
		sizeWatcher.enableZoomIn();
		view.invalidate();
	}

	/**
	 * Inverse of onZoomIn: w/2 + X becomes (w/2 + X)/2 + w/4 = w/2 + X/2. Width 480 and offset 100
	 * give 170.
	 */
	private void onZoomOut() {
		view.setZoom(pendingZoomLevel);
		view.setOffsetX(view.getOffsetX() / 2 + view.getWidth() / 4);
		view.setOffsetY(view.getOffsetY() / 2 + view.getHeight() / 4);
		
		this.touchOffsetX /= 2;
		this.touchOffsetY /= 2;
		sizeWatcher.enableZoomOut();
		view.invalidate();
	}

	/**
	 * During a pinch the animation is skipped and the new level is applied at once; in drag mode
	 * it is left to the animation's end.
	 */
	public void animateZoomOut(int zoomLevel) {
		view.getScroller().forceFinished(true);
		zoomMatrix.reset();
		this.pendingZoomLevel = zoomLevel;
		if (mode == MODE_DRAG) {
			zoomOutAnimation.reset();
			view.startAnimation(zoomOutAnimation);
		} else {
			onAnimationEnd();
		}
	}

	public void animateZoomIn(int zoomLevel) {
		view.getScroller().forceFinished(true);
		zoomMatrix.reset();
		this.pendingZoomLevel = zoomLevel;
		if (mode == MODE_DRAG) {
			zoomInAnimation.reset();
			view.startAnimation(zoomInAnimation);
		} else {
			onAnimationEnd();
		}
	}

	public boolean isGpxLoaded() {
		return this.gpsTrackLayer.gpxParser.isLoaded();
	}

	/**
	 * Empties the parser, resets the layer, refits it to the current zoom and offset and clears
	 * the stored file name.
	 */
	public void clearGpx() {
		this.gpsTrackLayer.gpxParser.clear();
		this.gpsTrackLayer.reset();
		this.gpsTrackLayer.setZoom(view.getZoomLevel(),
				view.getOffsetX(), view.getOffsetY());
		MapsConfiguration.setGpxFileName("");
		view.invalidate();
	}

	public GpxParser getGpxParser() {
		return this.gpsTrackLayer.gpxParser;
	}

	public void setGpxParser(GpxParser parser) {
		this.gpsTrackLayer.gpxParser = parser;

		this.gpsTrackLayer.setZoom(view.getZoomLevel(),
				view.getOffsetX(), view.getOffsetY());
	}

	public void reloadTracks() {
		this.gpsTrackLayer.reloadSelectedTracks();
		
		this.gpsTrackLayer.setZoom(view.getZoomLevel(),
				view.getOffsetX(), view.getOffsetY());
		
		view.invalidate();
	}

	/**
	 * A null location leaves the map where it is and only redraws.
	 */
	public void centerMapTo(Location lastLocation) {
		view.getScroller().forceFinished(true);
		if (lastLocation != null) {
			Double longitude = lastLocation.getLongitude();
			Double latitude = lastLocation.getLatitude();
			locationLayer.setLocation(longitude, latitude);
			centerMapTo(longitude, latitude);
		}
		view.invalidate();
	}

	public void clearMemoryCache() {
		tilesProvider.clearCache();
	}

	public void clearCacheQueue() {
		tilesProvider.clearCacheQueue();
	}

	public void setQueueFromArray(String[] cacheTilesQueue) {
		tilesProvider.setRemoteQueueFromArray(cacheTilesQueue);
	}

	/**
	 * Clears the tile memory cache, stops location updates and unbinds the recorder from its
	 * service; initializeGpsListener registers updates again.
	 */
	public void onPause() {
		this.tilesProvider.clearCache();
		this.locationListener.unregister();
		this.cleanup();
	}

	/**
	 * Toggles magnification; when on, zoomMatrix gets a 2x scale about the view centre, and the
	 * navigation mark is redrawn for the new state with the last bearing and accuracy.
	 */
	public void zoomX2() {
		view.setMagnified(!view.isMagnified());
		if (view.isMagnified()) {
			zoomMatrix.postScale(2f, 2f, view.getWidth() / 2f,
					view.getHeight() / 2f);
		} else {
			zoomMatrix.reset();
		}
		locationLayer.modifyNavigationMark(locationLayer.bearing,
				locationLayer.locationAccuracy, view.isMagnified());
		view.invalidate();
	}

	public void reportQueueSize() {
		tilesProvider.reportQueueSize();
	}

	public void resetCacheQueue() {
		tilesProvider.resetCacheQueue();
	}

	public void stopThreads() {
		tilesProvider.stopThreads();
	}

	public void startThreads() {
		tilesProvider.startAllThreads();
	}

	public String[] getQueueAsArray() {
		return tilesProvider.getRemoteQueueAsArray();
	}

	public void pauseCaching() {
		tilesProvider.pauseQueue();
	}
	
	public void resumeCaching(){
		tilesProvider.resumeQueue();
	}

	/**
	 * A fix without bearing passes -1. The UI handler is told even when the location is null.
	 */
	public void setLocation(Location location) {
		if (location != null) {
			Double latitude = location.getLatitude();
			Double longitude = location.getLongitude();
			float bearing = -1;
			if(location.hasBearing())
				bearing = location.getBearing();
			float accuracy = location.getAccuracy();
			locationLayer.setLocation(longitude, latitude);
			locationLayer.modifyNavigationMark(bearing, accuracy,
					view.isMagnified());
			view.invalidate();
		}
		this.uiHandler.onLocation(location);
	}

	public void setSearchResult(Double longitude, Double latitude) {
		searchResultLayer.setLocation(longitude, latitude, view.getZoomLevel());
		searchResultLayer.setShowResult(true);
	}

	/**
	 * Pixel coordinates at the current zoom are passed straight to centerTo.
	 */
	public void centerMapTo(Double longitude, Double latitude) {
		int newOffsetX = Mercator.lonToX(longitude, view.getZoomLevel());
		int newOffsetY = Mercator.latToY(latitude, view.getZoomLevel());
		centerTo(newOffsetX, newOffsetY);
		view.invalidate();
	}

	private void centerTo(int newOffsetX, int newOffsetY) {
		// the screen size is used instead of the view size
		DisplayMetrics metrics = new DisplayMetrics();   
		// Offset = half screen plus target:
		// offset 200 and a tap at x 300 on a 480-wide screen give 240 + (200 - 300) = 140.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);   
		int h = metrics.heightPixels;  
		int w = metrics.widthPixels;  
		view.setOffsetX(w / 2 + newOffsetX);
		view.setOffsetY(h / 2 + newOffsetY);
	}

	public void onResume() {
	}

	/**
	 * Uses the last good fix from the listener rather than waiting for a new one.
	 */
	public void onLocation() {
		Location location = this.locationListener.getLastGoodLocation();
		if(location != null) {
			this.setLocation(location);
			this.centerMapTo(location);
		}
		else {
			notifyUserAboutBadLocation();
		}
	}

	private void notifyUserAboutBadLocation() {
	}

	public boolean isTracking() {
		return isTracking;
	}

	public void onLocation(Location location) {
		onLocationChangedAsync(location);
	}

	/**
	 * A point is added only while recording and with a non-null fix; auto-centring with null only
	 * redraws.
	 */
	protected void onLocationChangedAsync(Location location) {
		if (trackRecorder.isRecording()) {
			if (location != null) {
				currentTrackLayer.addTrackPoint(location);
			}
		}
		if(MapsConfiguration.isAutofollow())
			this.centerMapTo(location);
		this.setLocation(location);
	}

	public void setTracking(boolean isTracking) {
		this.isTracking = isTracking;
	}

	public boolean isMagnified() {
		return view.isMagnified();
	}

	public boolean isRecording() {
		return this.trackRecorder.isRecording();
	}

	/**
	 * Reloads tracks after stopping so the loaded-tracks layer reflects the stored tracks.
	 */
	public void stopRecording(Class<?> mainActivityClass) {
		this.trackRecorder.stop(mainActivityClass);
		
		this.reloadTracks();
	}

	public void startRecording(Class<?> mainActivityClass) {
		this.trackRecorder.start(mainActivityClass);
	}

	public TrackDataProvider getTrackDataProvider() {
		return this.trackRecorder.getDataProvider();
	}

	public TrackRecorder getTrackRecorder() {
		return trackRecorder;
	}

	public void renameLastTrack(String newTitle, String newDescription, long track_id) {
		this.trackRecorder.renameTrack(newTitle, newDescription, track_id);	
	}

	public void cleanup() {
		this.trackRecorder.unbindFromService();
	}

	public void stopGpsListener() {
	}

	public void initializeGpsListener() {
		resetLocationListener();
	}

	public void closeTracksDb() {
		this.trackRecorder.getDataProvider().close();
	}

	/**
	 * Parameters are, in order, a Tile array, an Integer and a Boolean; a failing cache request is
	 * printed and ignored. After it, on the UI thread, the tile provider is woken and the size
	 * watcher gets 0 and 10.
	 */
	class CacheRequestTask extends AsyncTask<Object, Object, Object>
	{
		
		@Override
		protected Object doInBackground(Object... params) {
			Tile[] tiles = (Tile[])params[0];
			int zoomDelta = (Integer)params[1];
			boolean update = (Boolean)params[2];
			try {
				MapsConfiguration.addCacheRequest(tiles, zoomDelta, update);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			tilesProvider.wakeUp();
			sizeWatcher.onSizeChanged(0, 10);
			super.onPostExecute(result);
		}
	}

	/**
	 * Its background step only returns null; the UI-thread step matches CacheRequestTask's.
	 */
	class ClearCacheTask extends AsyncTask<Object, Object, Object>
	{

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			tilesProvider.wakeUp();
			sizeWatcher.onSizeChanged(0, 10);
			super.onPostExecute(result);
		}
		
	}
	public void clearCache(int zoomDelta) {
		new ClearCacheTask().execute(this.mapMapLayer.tilesBuffer.getTilesCopy(), zoomDelta);
	}

	public Location getLastGoodLocation() {
		return this.locationListener.getLastGoodLocation();
	}

	public boolean isRecordingEnabled() {
		return isRecordingEnabled;
	}

}
