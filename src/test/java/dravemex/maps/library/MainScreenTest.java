/*
 * Drives the main map screen under Robolectric through the activity, map view, controller and
 * application held by RunningMaps, after setUp starts it with the file cacher and runs the main
 * looper once. Each test acts the way a user would, through buttons, menus, quick actions, dialogs
 * and touches. It then reads the result back from views, drawn pixels, the configuration, the
 * location and notification shadows, or the tile server. Time passes only through the looper
 * clock, so helpers such as idle and finishZoom decide when animations, long presses and posted
 * work run.
 */
package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dravemex.maps.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.TileServer;

public class MainScreenTest extends RunningMaps {

	@Before
	public void setUp() throws Exception {
		start("Cache to files");
		idle(Duration.ZERO);
	}

	/**
	 * idleFor moves the main looper's clock forward by the duration and runs whatever falls due;
	 * Duration.ZERO runs only what is already due.
	 */
	private void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private String text(int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	private void clickQuickAction(int title) {
		Fixtures.clickQuickAction(activity, title);
	}

	private void clickMenu(int itemId) {
		// Idling with zero after the click lets posted work, such as dialog callbacks, finish
		// before the test reads any state.
		shadowOf(activity).clickMenuItem(itemId);
		idle(Duration.ZERO);
	}

	private void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle(Duration.ZERO);
	}

	/** The host's part: Robolectric runs a view animation but does not call onAnimationEnd. */
	private void finishZoom() {
		// One second of looper time lets the zoom animation run through before onAnimationEnd is
		// called by hand.
		idle(Duration.ofSeconds(1));
		mapView.onAnimationEnd();
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both the current uptime; a long press comes from idling the
		// looper between down and up, not from these times.
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The view's x of a longitude, as the layers place it. */
	private int screenX(double longitude) {
		// Inverts how the layers place a point, with lonToX at the current zoom measured from
		// offsetX; a centred longitude therefore gives half the display width, as the search and
		// location tests assert.
		return mapView.getOffsetX() - Mercator.lonToX(longitude, mapView.getZoomLevel());
	}

	private int screenY(double latitude) {
		return mapView.getOffsetY() - Mercator.latToY(latitude, mapView.getZoomLevel());
	}

	/**
	 * Speed 10 m/s and altitude 520 m are what the location test expects back: 36.0 km/h (10 ×
	 * 3.6), 22.4 mi/h (10 × 2.237 ≈ 22.37) and "520.0". The time also sets the elapsed real time,
	 * so later fixes are dated 10 and 20 seconds on to pass the location manager's update time.
	 */
	private static Location fix(double latitude, double longitude, long time) {
		Location location = Fixtures.fix(latitude, longitude, 520, time);
		location.setSpeed(10);
		return location;
	}

	@Test
	public void startsWithTheMapAndOffersTheUpgrade() {
		assertEquals(View.VISIBLE, mapView.getVisibility());
		assertFalse(activity.mapController.isRecordingEnabled());
		// The upgrade offer is the latest dialog right after start, and its positive button must
		// open the store search for the app's package.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.full_version), shadowOf(dialog).getTitle().toString());
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pname:com.dravemex.maps", intent.getDataString());
	}

	@Test
	public void theManifestRegistersTheNetworkReceiver() {
		// The test can tell that the receiver ran only from the log lines under its tag.
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(Duration.ZERO);
		assertFalse(ShadowLog.getLogsForTag("NetworkBroadcastReceiver").isEmpty());
	}

	@Test
	public void zoomButtonsChangeTheLevelAndTheTiles() throws Exception {
		assertEquals("2", text(R.id.zoomPosTextView));
		assertTileShownAt(100, 100);
		activity.findViewById(R.id.zoomInButton).performClick();
		// The zoom-in button stays disabled while the zoom animation runs and is enabled again
		// only after finishZoom.
		assertFalse(activity.findViewById(R.id.zoomInButton).isEnabled());
		finishZoom();
		assertEquals("3", text(R.id.zoomPosTextView));
		assertTrue(activity.findViewById(R.id.zoomInButton).isEnabled());
		assertTileShownAt(100, 100);
		activity.findViewById(R.id.zoomOutButton).performClick();
		finishZoom();
		assertEquals("2", text(R.id.zoomPosTextView));
		assertTileShownAt(100, 100);
	}

	@Test
	public void zoomCentreAndMagnificationAreKeptOverARestart() {
		activity.findViewById(R.id.zoomInButton).performClick();
		finishZoom();
		clickMenu(R.id.magnify_map_menu_item);
		int offsetX = mapView.getOffsetX();
		int offsetY = mapView.getOffsetY();
		// recreate builds a new activity from the saved state, so the restored view is read from
		// controller.get() and not from the old mapView field.
		controller.recreate();
		LayeredMapView restored = (LayeredMapView) controller.get().findViewById(R.id.osmMapView);
		assertEquals(3, restored.getZoomLevel());
		assertEquals(offsetX, restored.getOffsetX());
		assertEquals(offsetY, restored.getOffsetY());
		assertTrue(restored.isMagnified());
	}

	@Test
	public void aLongPressShowsThePointAndATapHidesIt() throws Exception {
		assertTileShownAt(150, 200);
		int tileColor = Fixtures.draw(mapView).getPixel(150, 200);
		// Holding down for one second of looper time makes the touch a long press; the marked
		// point is then drawn at the touch pixel and also covers the pixel 50 above it.
		touch(MotionEvent.ACTION_DOWN, 150, 200);
		idle(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, 150, 200);
		Bitmap shown = Fixtures.draw(mapView);
		assertEquals(0xFFC800C8, shown.getPixel(150, 200));
		assertNotEquals(tileColor, shown.getPixel(150, 150));

		// A quick tap with no time between down and up hides the point; the idle afterwards lets
		// delayed work run before the pixel is compared with the tile.
		touch(MotionEvent.ACTION_DOWN, 150, 200);
		touch(MotionEvent.ACTION_UP, 150, 200);
		idle(Duration.ofSeconds(1));
		assertEquals(tileColor, Fixtures.draw(mapView).getPixel(150, 200));
	}

	@Test
	public void searchMovesToTheCoordinatesAndMarksThem() throws Exception {
		clickQuickAction(R.string.search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.lat_edit_text)).setText("48.137");
		((EditText) dialog.findViewById(R.id.lon_edit_text)).setText("11.575");
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		// The searched longitude must land at half the display width, and the marker colour at the
		// searched point.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, screenX(11.575));
		assertEquals(0xFF00A0E6, Fixtures.draw(mapView).getPixel(screenX(11.575), screenY(48.137)));

		int offsetX = mapView.getOffsetX();
		// With only the longitude entered this time, the search must end in the error toast and
		// leave offsetX where it was.
		clickQuickAction(R.string.search);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.lon_edit_text)).setText("2.35");
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(offsetX, mapView.getOffsetX());
	}

	@Test
	public void myLocationAndGpsDetailsAndAutofollow() throws Exception {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		int middle = activity.getResources().getDisplayMetrics().widthPixels / 2;
		// The last known location is set before the menu items are clicked; the location item must
		// centre the map on it, and the details view must show its values.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.137, 11.575, System.currentTimeMillis()));
		clickMenu(R.id.menu_item_show_gps);
		clickMenu(R.id.location_menu_item);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gpsDetailsView).getVisibility());
		assertEquals(middle, screenX(11.575));
		assertEquals(GpsUtility.getLatLonFormattedText(11.575, 48.137), text(R.id.gpsLatLonTextView));
		assertEquals("36.0", text(R.id.gpsSpeedTextView));
		assertEquals("km/h", text(R.id.gpsSpeedUnitsTextView));
		assertEquals("520.0", text(R.id.gpsAltitudeTextView));

		// Turning metric units off in the preferences must switch the next speed shown to mi/h
		// without a restart.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("KEY_USE_METRIC_UNITS", false).commit();
		clickQuickAction(R.string.enableAutofollow);
		assertEquals(activity.getString(R.string.autofollow), text(R.id.autofollowIndicator));
		shadowOf(locationManager).simulateLocation(fix(48.2, 11.7, System.currentTimeMillis() + 10000));
		idle(Duration.ZERO);
		assertEquals(middle, screenX(11.7));
		assertEquals("22.4", text(R.id.gpsSpeedTextView));
		assertEquals("mi/h", text(R.id.gpsSpeedUnitsTextView));

		// A 200 px drag to the right followed by a tap must turn autofollow off; the next fix then
		// updates the coordinates text but must not move offsetX.
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 300, 200);
		touch(MotionEvent.ACTION_UP, 300, 200);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(activity.getString(R.string.dont_follow), text(R.id.autofollowIndicator));
		int offsetX = mapView.getOffsetX();
		shadowOf(locationManager).simulateLocation(fix(48.3, 11.9, System.currentTimeMillis() + 20000));
		idle(Duration.ZERO);
		assertEquals(GpsUtility.getLatLonFormattedText(11.9, 48.3), text(R.id.gpsLatLonTextView));
		assertEquals(offsetX, mapView.getOffsetX());
	}

	@Test
	public void selectMapSwitchesTheSourceAndItsTiles() throws Exception {
		TileServer otherServer = new TileServer();
		// The second source uses the database cacher and is added without being made active.
		Fixtures.addMap(folder.getRoot(), "Other", otherServer.baseUrl(), "Cache to database", false);
		MapsConfiguration.reset();
		clickMenu(R.id.select_map_menu_item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		int position = 0;
		// Scans the cursor rows by their title in column 1; a title that is missing runs past the
		// end of the adapter.
		while (!((Cursor) list.getAdapter().getItem(position)).getString(1).equals("Other"))
			position++;
		shadowOf(dialog).clickOnItem(position);
		idle(Duration.ZERO);
		assertEquals("Other", MapsConfiguration.getActiveMapId());
		assertTileShownAt(100, 100);
		// Tiles must come from the new source's own server, and the database cacher must create
		// cache.db in that source's cache folder.
		assertTrue(otherServer.requests.size() > 0);
		assertTrue(new File(folder.getRoot(), "Other/cache.db").exists());
		otherServer.stop();
	}

	@Test
	public void cacheUpdateAndClearQueueActOnTheQueue() throws Exception {
		// Caching is paused so the queued requests stay in the queue and can be counted; they are
		// added off the main thread, hence the polling with Fixtures.idleUntil.
		activity.mapController.pauseCaching();
		clickMenu(R.id.cache_menu_item);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Fixtures.idleUntil(() -> count() == 81);
		// The first cache choice queues 81 requests for zoom 2 reaching level 3, with 81 × 4 = 324
		// tiles requested in total; update then adds 81 requests and 81 tiles, giving 162 and 405.
		CacheRequest request = MapsConfiguration.getNextCacheRequest();
		assertEquals(2, request.zoom);
		assertEquals(3, request.level);
		assertFalse(request.isUpdate);
		assertEquals(81 * 4, MapsConfiguration.getTotalRequestedTiles(-1));

		clickMenu(R.id.update_menu_item);
		Fixtures.idleUntil(() -> count() == 162);
		assertEquals(81 * 4 + 81, MapsConfiguration.getTotalRequestedTiles(-1));

		clickMenu(R.id.clear_queue_menu_item);
		Fixtures.idleUntil(() -> count() == 0);
	}

	private static int count() {
		// BooleanSupplier cannot throw checked exceptions, so a failure from the configuration is
		// rethrown as an AssertionError that fails the test.
		try {
			return MapsConfiguration.getCacheRequestsCount();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aFlingMovesTheMapFrameByFrameUntilItStops() {
		// A fling with an x velocity of -1000 starts the scroller. Each 20 ms of looper time
		// followed by a draw is one frame, and the loop ends once the view no longer marks itself
		// dirty.
		activity.mapController.onActionFling(300, 200, 100, 200, -1000, 0);
		do {
			idle(Duration.ofMillis(20));
			Fixtures.draw(mapView);
		} while (mapView.isDirty());
		assertTrue(mapView.getScroller().isFinished());
		// After the last frame, the map offset must sit exactly on the scroller's final x.
		assertEquals(mapView.getScroller().getFinalX(), mapView.getOffsetX());
	}

	@Test
	public void magnifyDoublesTheViewAboutItsCentreAndRenamesTheMenuItem() throws Exception {
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		assertTileShownAt(x - 60, y - 60);
		assertTileShownAt(x + 60, y + 60);
		Bitmap plain = Fixtures.draw(mapView);
		Menu menu = new RoboMenu(activity);
		// The options menu is built by hand on a RoboMenu so its item title can be read before and
		// after magnifying.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_magnify_map), menu.findItem(R.id.magnify_map_menu_item).getTitle());

		clickMenu(R.id.magnify_map_menu_item);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_reset_magnification), menu.findItem(R.id.magnify_map_menu_item).getTitle());
		Bitmap magnified = Fixtures.draw(mapView);
		// Magnifying doubles distances from the view centre: a pixel 60 px off the centre before
		// must appear 120 px off it afterwards, on both diagonals.
		assertEquals(plain.getPixel(x - 60, y - 60), magnified.getPixel(x - 120, y - 120));
		assertEquals(plain.getPixel(x + 60, y + 60), magnified.getPixel(x + 120, y + 120));
	}

	@Test
	public void theTracksDialogSelectsATrackThatTheMapDraws() throws Exception {
		assertTileShownAt(100, 150);
		Track track = new Track();
		track.name = "Walk";
		// The points invert screenX and screenY at zoom 2, the level setUp starts at, so the first
		// lands at view (100, 150) and the second at (200, 300).
		track.points.add(new TrackPoint(Mercator.XtoLon(mapView.getOffsetX() - 100, 2), Mercator.YtoLat(mapView.getOffsetY() - 150, 2), 0, 0));
		track.points.add(new TrackPoint(Mercator.XtoLon(mapView.getOffsetX() - 200, 2), Mercator.YtoLat(mapView.getOffsetY() - 300, 2), 0, 0));
		TrackDataProvider trackDataProvider = activity.mapController.getTrackDataProvider();
		trackDataProvider.addTrack(track);

		clickQuickAction(R.string.tracks);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking the first row must select the track in the provider before the dialog is
		// confirmed; the positive button then loads the one selected track into the GPX parser for
		// the map to draw.
		shadowOf((ListView) dialog.findViewById(R.id.tracksListView)).performItemClick(0);
		Cursor tracks = trackDataProvider.getTracksCursor();
		tracks.moveToFirst();
		assertEquals(1, tracks.getInt(tracks.getColumnIndex("is_selected")));
		tracks.close();
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, activity.mapController.getGpxParser().size());
		assertEquals(0xFFDC1E1E, Fixtures.draw(mapView).getPixel(100, 140));
	}

	@Test
	public void recordingStartsTheServiceAndStopRenamesTheTrack() throws Exception {
		// The service is created and its binder registered with the shadow application, so the
		// activity gets it when it binds.
		ServiceController<TrackRecorderService> service = Fixtures.recorderService(activity);
		// Recording is off at start, as the first test checks, so it is enabled here before the
		// record action.
		activity.mapController.setRecordingEnabled(true);
		clickQuickAction(R.string.record);
		assertEquals(TrackRecorderService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notificationManager).size());

		// Stopping acts on a running recorder, so the service is listed as running first; stop
		// must then stop the service, remove the notification and ask for a track name.
		Fixtures.listRecorderServiceAsRunning(activity);
		clickQuickAction(R.string.stop);
		assertEquals(TrackRecorderService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notificationManager).size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.trackNameEditText)).setText("Morning run");
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		TrackDataProvider trackDataProvider = activity.mapController.getTrackDataProvider();
		assertEquals("Morning run", trackDataProvider.getTrackName(trackDataProvider.getLastTrackId()));
		service.destroy();
	}
}
