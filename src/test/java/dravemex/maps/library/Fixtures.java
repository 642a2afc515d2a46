package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dravemex.maps.R;
import dravemex.maps.library.filebrowser.FileBrowserActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Test helpers: a fresh MapsConfiguration for each test, map sources that point at the tile
 * server stand-in, and waiting for the app's background threads.
 */
public class Fixtures {

	/**
	 * MapsConfiguration keeps its state in statics, which outlive a test's application.
	 */
	public static void resetConfiguration() throws Exception {
		for (String name : new String[] { "preferences", "editor", "cachePath", "updateTilesDays", "tileServer" })
			field(name).set(null, null);
		field("activeMapId").set(null, "");
		((Map<?, ?>) field("tileServers").get(null)).clear();
	}

	private static Field field(String name) throws Exception {
		Field field = MapsConfiguration.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Writes a maps file with one map source, loads it the way the app loads a file, and makes it
	 * the active map when asked.
	 */
	public static void addMap(File folder, String title, String serverUrl, String cacher, boolean isActive) throws Exception {
		File file = new File(folder, title + ".json");
		FileWriter writer = new FileWriter(file);
		writer.write("{\"maps\": [{\"title\": \"" + title + "\", \"cache\": \"" + new File(folder, title).getPath()
				+ "/\", \"function\": \"{z}/{x}/{y}.png\", \"cacher\": \"" + cacher + "\", \"user_agent\": \"maps-test\","
				+ " \"servers\": [{\"url\": \"" + serverUrl + "\"}]}]}");
		writer.close();
		ConfigurationDbHelper dbHelper = new ConfigurationDbHelper(RuntimeEnvironment.getApplication());
		dbHelper.addMapsFromFile(file.getPath());
		dbHelper.close();
		if (isActive)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("activeMapId", title).commit();
	}

	/**
	 * Runs the main looper, where the background threads post their results, until the condition
	 * holds.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Draws the view, which makes the map ask for its tiles.
	 */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A context menu item for the list row at position, as the list hands it to the activity.
	 */
	public static MenuItem contextItem(int itemId, int position, long id) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, id);
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/**
	 * Opens the quick actions of the map screen and clicks the one with this title.
	 */
	public static void clickQuickAction(Activity activity, int title) {
		activity.findViewById(R.id.quickActionsButton).performClick();
		View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		((View) findText(content, activity.getString(title)).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TextView findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Answers the file browser that the activity started last with this path, as the browser does.
	 */
	public static void pick(Activity activity, String path) {
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("FILE", path));
	}

	/**
	 * The host's part for the recorder service: the system creates it and hands its binder to a
	 * client that binds to it.
	 */
	public static ServiceController<TrackRecorderService> recorderService(Activity activity) {
		ServiceController<TrackRecorderService> service = Robolectric.buildService(TrackRecorderService.class).create();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, TrackRecorderService.class), service.get().onBind(null));
		return service;
	}

	/**
	 * The host's part: the recorder service is listed as running.
	 */
	public static void listRecorderServiceAsRunning(Activity activity) {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, TrackRecorderService.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
	}

	/**
	 * A GPS fix; the location manager drops one that comes sooner after the last than the update
	 * time, measured by elapsed real time.
	 */
	public static Location fix(double latitude, double longitude, double altitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		return location;
	}
}
