/*
 * Exercises the screens that configure the app, on top of the running maps that setUp starts with
 * the file cacher. Covered are the preferences screen and its summaries, the list of map sources
 * with its editor and server dialogs, and the choice of location provider. Results are read back
 * through ConfigurationDbHelper, MapsConfiguration, the list's cursor and the location manager
 * shadow. Each activity is built separately with Robolectric, so the helpers pass intents and
 * results between them the way the platform would.
 */
package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import dravemex.maps.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class MapSourcesTest extends RunningMaps {

	@Before
	public void setUp() throws Exception {
		start("Cache to files");
	}

	private static void idle() {
		// Runs only the work already due on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(PreferenceScreen screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	@Test
	public void preferencesShowTheirValuesAndOpenTheirScreens() {
		// The values are stored before the screen is built, so its summaries show them on first
		// display.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("KEY_LOCATION_UPDATE_TIME", "10").putString("KEY_LOCATION_UPDATE_DISTANCE", "20")
				.putString("KEY_UPDATE_MAP_DAYS", "30").putString("KEY_CACHING_RULES", "Never")
				.putString("KEY_GPS_RULES", "wireless").commit();
		EditPreferencesActivity preferences = Robolectric.buildActivity(EditPreferencesActivity.class).setup().get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		assertEquals("Current : 10 seconds", summary(screen, "KEY_LOCATION_UPDATE_TIME"));
		assertEquals("Current : 20 meters", summary(screen, "KEY_LOCATION_UPDATE_DISTANCE"));
		assertEquals("Current : 30 days", summary(screen, "KEY_UPDATE_MAP_DAYS"));
		assertEquals("Current : Never", summary(screen, "KEY_CACHING_RULES"));
		assertEquals("Current : wireless", summary(screen, "KEY_GPS_RULES"));

		((EditTextPreference) screen.findPreference("KEY_LOCATION_UPDATE_TIME")).setText("15");
		((ListPreference) screen.findPreference("KEY_GPS_RULES")).setValue("GPS");
		// Setting a value through the preference itself must update its summary at once.
		assertEquals("Current : 15 seconds", summary(screen, "KEY_LOCATION_UPDATE_TIME"));
		assertEquals("Current : GPS", summary(screen, "KEY_GPS_RULES"));

		preferences.onPreferenceTreeClick(screen, screen.findPreference("KEY_ABOUT"));
		assertEquals(preferences.getString(R.string.about_maps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		preferences.onPreferenceTreeClick(screen, screen.findPreference("KEY_HELP"));
		assertEquals(preferences.getString(R.string.menu_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		preferences.onPreferenceTreeClick(screen, screen.findPreference("KEY_CONFIGURE_MAPS"));
		assertEquals(ConfigureMapsActivity.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
	}

	/** Fills the server dialog that the activity shows last and saves it. */
	private static void enterServer(String url) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Lets the source editor that the list started edit the source, then hands its result back. */
	private static EditMapSourceActivity editSource(ConfigureMapsActivity configure) {
		Intent intent = shadowOf(configure).getNextStartedActivity();
		// The editor is built from the intent the list started, so it runs with the extras the
		// list gave it.
		return Robolectric.buildActivity(EditMapSourceActivity.class, intent).setup().get();
	}

	private static void save(ConfigureMapsActivity configure, EditMapSourceActivity edit) {
		edit.findViewById(R.id.saveMapSourceButton).performClick();
		// The editor's result code and intent are handed back to the list by hand, keyed by the
		// editor's own intent.
		shadowOf(configure).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static int positionOf(ConfigureMapsActivity configure, String title) {
		ListView list = configure.getListView();
		for (int position = 0; position < list.getAdapter().getCount(); position++)
			if (((Cursor) list.getAdapter().getItem(position)).getString(1).equals(title))
				return position;
		// Returns -1 when no row has the title.
		return -1;
	}

	@Test
	public void aMapSourceIsAddedAndEdited() throws Exception {
		ConfigureMapsActivity configure = Robolectric.buildActivity(ConfigureMapsActivity.class).setup().get();
		shadowOf(configure).clickMenuItem(R.id.menu_item_add_map_source);
		EditMapSourceActivity edit = editSource(configure);
		((EditText) edit.findViewById(R.id.mapTitleEditText)).setText("Topo");
		((EditText) edit.findViewById(R.id.mapFunctionEditText)).setText("{z}/{x}/{y}.png");
		edit.findViewById(R.id.selectFolderButton).performClick();
		String cachePath = new File(folder.getRoot(), "topo").getPath() + "/";
		Fixtures.pick(edit, cachePath);
		edit.findViewById(R.id.addServerButton).performClick();
		enterServer("http://127.0.0.1:1/");
		edit.findViewById(R.id.addServerButton).performClick();
		enterServer("http://127.0.0.1:2/");
		((Spinner) edit.findViewById(R.id.tilesCacheSpinner)).setSelection(1);
		idle();
		save(configure, edit);

		ConfigurationDbHelper dbHelper = new ConfigurationDbHelper(configure);
		assertEquals(Arrays.asList("http://127.0.0.1:1/", "http://127.0.0.1:2/"), dbHelper.getTileServers("Topo"));
		assertEquals(cachePath, dbHelper.getMapCachePath("Topo"));
		// Activating the saved source reads it back through MapsConfiguration, not only through
		// the database.
		MapsConfiguration.setActiveMap("Topo");
		assertEquals("Cache to database", MapsConfiguration.getActiveTileServer().getCacherId());

		int position = positionOf(configure, "Topo");
		configure.onContextItemSelected(Fixtures.contextItem(R.id.menu_item_edit, position, position));
		ActivityController<EditMapSourceActivity> editor = Robolectric.buildActivity(EditMapSourceActivity.class,
				shadowOf(configure).getNextStartedActivity()).setup();
		((EditText) editor.get().findViewById(R.id.mapFunctionEditText)).setText("{z}/{y}/{x}.png");
		editor.get().findViewById(R.id.addServerButton).performClick();
		enterServer("http://127.0.0.1:3/");
		// Position 2 is the third server, the one added just before.
		editor.get().onContextItemSelected(Fixtures.contextItem(R.id.menu_item_edit, 2, 2));
		// A rotation keeps the servers and the one being edited; the platform shows the open
		// dialog again (host's part).
		edit = editor.recreate().get();
		// showDialog(2) reopens the server dialog as the platform would after the rotation, and
		// the URL entered replaces the server picked before it; deleting position 0 then drops the
		// first server, leaving servers 2 and 4.
		edit.showDialog(2 /* edit server */);
		enterServer("http://127.0.0.1:4/");
		edit.onContextItemSelected(Fixtures.contextItem(R.id.menu_item_delete, 0, 0));
		save(configure, edit);

		assertEquals(Arrays.asList("http://127.0.0.1:2/", "http://127.0.0.1:4/"), dbHelper.getTileServers("Topo"));
		MapsConfiguration.setActiveMap("Topo");
		// With the function {z}/{y}/{x}.png and a Tile of zoom 8, x 1, y 2, the generated URL is
		// 8/2/1.png, without a base.
		assertEquals("8/2/1.png", MapsConfiguration.getActiveTileServer().generateUrl(new Tile(8, 1, 2)));
		assertEquals(Arrays.asList("http://127.0.0.1:2/", "http://127.0.0.1:4/"), MapsConfiguration.getActiveTileServer().bases);
		dbHelper.close();
	}

	private static List<String> titles(ConfigureMapsActivity configure) {
		List<String> titles = new ArrayList<String>();
		ListView list = configure.getListView();
		for (int position = 0; position < list.getAdapter().getCount(); position++)
			titles.add(((Cursor) list.getAdapter().getItem(position)).getString(1));
		return titles;
	}

	@Test
	public void sourcesAreDeletedRestoredAndLoadedFromFiles() throws Exception {
		ConfigureMapsActivity configure = Robolectric.buildActivity(ConfigureMapsActivity.class).setup().get();
		// Two sources are listed at start, with the default source first. Deleting it passes the
		// row's database id with the menu info, and restoring the defaults adds it back after
		// Local.
		assertEquals(Arrays.asList("Open Street Map", "Local"), titles(configure));
		ConfigurationDbHelper dbHelper = new ConfigurationDbHelper(configure);
		assertEquals(Arrays.asList("http://tile.openstreetmap.org/"), dbHelper.getTileServers("Open Street Map"));
		dbHelper.close();
		configure.onContextItemSelected(Fixtures.contextItem(R.id.menu_item_delete, 0, configure.getListAdapter().getItemId(0)));
		assertEquals(Arrays.asList("Local"), titles(configure));
		shadowOf(configure).clickMenuItem(R.id.menu_item_restore_defaults);
		assertEquals(Arrays.asList("Local", "Open Street Map"), titles(configure));

		File maps = new File(folder.getRoot(), "more.json");
		FileWriter writer = new FileWriter(maps);
		// The JSON names no cacher and no user agent, and loading it must still add the source.
		writer.write("{\"maps\": [{\"title\": \"Sea\", \"cache\": \"" + folder.getRoot() + "/sea/\", \"function\": \"{z}/{x}/{y}.png\","
				+ " \"servers\": [{\"url\": \"" + tileServer.baseUrl() + "\"}]}]}");
		writer.close();
		shadowOf(configure).clickMenuItem(R.id.menu_item_load_from_file);
		Fixtures.pick(configure, maps.getPath());
		assertEquals(Arrays.asList("Local", "Open Street Map", "Sea"), titles(configure));
		// Activating the loaded title must not fail.
		MapsConfiguration.setActiveMap("Sea");

		File broken = new File(folder.getRoot(), "broken.json");
		// An empty file is not valid JSON, so loading it must add nothing and show a toast that
		// starts with the error text.
		broken.createNewFile();
		shadowOf(configure).clickMenuItem(R.id.menu_item_load_from_file);
		Fixtures.pick(configure, broken.getPath());
		assertEquals(3, titles(configure).size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(configure.getString(R.string.error)));
	}

	@Test
	public void theGpsRuleChoosesTheProviderWithTheUpdateTimeAndDistance() {
		ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The network provider is enabled so that the wireless rule has a provider to register
		// with; each pause and resume makes the activity register again with the new preferences.
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_GPS_RULES", "wireless")
				.putString("KEY_LOCATION_UPDATE_TIME", "7").putString("KEY_LOCATION_UPDATE_DISTANCE", "12").commit();
		controller.pause().resume();
		assertEquals(0, locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
		ShadowLocationManager.RoboLocationRequest request = locationManager.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
		// A time of 7 seconds becomes a 7000 ms interval, and the distance of 12 m passes through
		// unchanged; under the GPS rule, only the GPS provider gets requests.
		assertEquals(7000, request.getIntervalMillis());
		assertEquals(12f, request.getMinUpdateDistanceMeters(), 0);

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_GPS_RULES", "GPS").commit();
		controller.pause().resume();
		assertEquals(0, locationManager.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		assertEquals(7000, locationManager.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
	}
}
