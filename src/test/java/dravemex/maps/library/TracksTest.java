/*
 * Checks the track features on a running map screen. These are GPX import from the map and from
 * the track list, renaming and deleting in the list, export to GPX with sharing, the file browser,
 * and recording fixes through the recorder service. Each test starts the screen with the file
 * cacher in setUp, then works through activities and dialogs as a user would, with Fixtures
 * picking files, clicking quick actions and building context menu items. Results are read back
 * through TrackDataProvider queries, list adapters, drawn pixels, toasts and the intents the
 * activities start.
 */
package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dravemex.maps.R;
import dravemex.maps.library.filebrowser.FileBrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TileServer;

public class TracksTest extends RunningMaps {
	/**
	 * Holds one waypoint and one track, Hike, with a description and three points; the tests count
	 * those points and read the description.
	 */
	private static final String GPX = "<?xml version=\"1.0\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<wpt lat=\"48.1\" lon=\"11.5\"><name>Start</name></wpt>\n"
			+ "<trk><name>Hike</name><desc>Up the hill</desc><trkseg>\n"
			+ "<trkpt lat=\"48.10\" lon=\"11.50\"><ele>500</ele></trkpt>\n"
			+ "<trkpt lat=\"48.11\" lon=\"11.52\"><ele>520</ele></trkpt>\n"
			+ "<trkpt lat=\"48.12\" lon=\"11.55\"><ele>540</ele></trkpt>\n"
			+ "</trkseg></trk></gpx>\n";

	@Before
	public void setUp() throws Exception {
		// Every test runs on a started map screen, so activity and mapView are set.
		start("Cache to files");
	}

	/**
	 * Writes the content into the temporary folder and returns its path for picking.
	 */
	private String file(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}

	/**
	 * The latest dialog after the pick is taken as the import progress. Once it closes the import
	 * has ended, whether or not it succeeded.
	 */
	private void importAndWait(Activity activity, String path) throws InterruptedException {
		Fixtures.pick(activity, path);
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Fixtures.idleUntil(() -> !progress.isShowing());
	}

	/**
	 * Reads the row count and closes the cursor, so callers need not.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void gpxFilesAreImportedFromTheMapAndTheTrackList() throws Exception {
		TrackDataProvider trackDataProvider = new TrackDataProvider(activity);
		Fixtures.clickQuickAction(activity, R.string.tracks);
		AlertDialog tracksDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the tracks dialog is the way into the import here; importAndWait
		// then hands over the file.
		tracksDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		importAndWait(activity, file("hike.gpx", GPX));
		long trackId = trackDataProvider.findTrackId("Hike");
		assertEquals(3, count(trackDataProvider.getPointsCursor(trackId)));
		assertEquals("Up the hill", trackDataProvider.getTrackDescription(trackId));

		ManageGpsTracksActivity manage = Robolectric.buildActivity(ManageGpsTracksActivity.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.gpsTracksListView);
		manage.findViewById(R.id.addGpsTrackListButton).performClick();
		// The names are XML-escaped in the file, and the stored track name and description must
		// hold the plain ampersand.
		importAndWait(manage, file("hike2.gpx", GPX.replace("Hike", "Lake &amp; hill").replace("Up the hill", "Up &amp; down")));
		assertEquals(2, list.getAdapter().getCount());
		trackId = trackDataProvider.findTrackId("Lake & hill");
		assertEquals(3, count(trackDataProvider.getPointsCursor(trackId)));
		assertEquals("Up & down", trackDataProvider.getTrackDescription(trackId));
		manage.findViewById(R.id.addGpsTrackListButton).performClick();
		// A file that is not GPX adds no track, so the list keeps its two rows.
		importAndWait(manage, file("broken.gpx", "not a gpx file"));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void aTrackIsRenamedAndDeletedInTheTrackList() throws Exception {
		TrackDataProvider trackDataProvider = new TrackDataProvider(application);
		Track track = new Track();
		track.name = "Old";
		trackDataProvider.addTrack(track);
		// A second, unnamed track gives the list two rows, so the rename and delete must hit the
		// right one.
		trackDataProvider.addTrack(new Track());
		ManageGpsTracksActivity manage = Robolectric.buildActivity(ManageGpsTracksActivity.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.gpsTracksListView);

		// Clicking the first row opens the edit dialog, filled with that track's name.
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(R.id.trackNameEditText);
		assertEquals("Old", name.getText().toString());
		name.setText("New");
		((EditText) dialog.findViewById(R.id.trackDescriptionText)).setText("By the lake");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		long trackId = trackDataProvider.findTrackId("New");
		assertEquals("By the lake", trackDataProvider.getTrackDescription(trackId));
		// Column 1 of the adapter's cursor holds the name, and the list shows the new one without
		// reopening.
		assertEquals("New", ((Cursor) list.getAdapter().getItem(0)).getString(1));

		// Context item 1 is delete. Afterwards the list has one row, and findTrackId gives -1 for
		// a name it no longer finds.
		manage.onContextItemSelected(Fixtures.contextItem(1 /* delete */, 0, trackId));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(-1, trackDataProvider.findTrackId("New"));
	}

	/** Exports the track from the track list into the folder under the name, with share checked. */
	private static Activity exportAndShare(ManageGpsTracksActivity manage, long trackId, String folder, String name) {
		// Context item 0 is export; the export screen is built from the intent the track list
		// started.
		manage.onContextItemSelected(Fixtures.contextItem(0 /* export */, 0, trackId));
		Activity export = Robolectric.buildActivity(ExportGpsTrackActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
		((EditText) export.findViewById(R.id.gpsPathEditText)).setText(folder);
		((EditText) export.findViewById(R.id.gpsFileName)).setText(name);
		((CheckBox) export.findViewById(R.id.shareByEmailCheckBox)).setChecked(true);
		export.findViewById(R.id.exportGpsTrackButton).performClick();
		// The caller reads toasts and started activities from the returned screen.
		return export;
	}

	@Test
	public void aRecordedTrackIsExportedAsGpxIntoTheChosenFolder() throws Exception {
		// A locale with its own digits still writes GPX times in ASCII digits.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		TrackDataProvider trackDataProvider = new TrackDataProvider(application);
		trackDataProvider.startTrack();
		// The fixes are stamped 0 and 60000 ms after the epoch. The second fix's time is written
		// as 00:01:00 UTC and its elevation 510 as 510.0.
		trackDataProvider.updateLocation(Fixtures.fix(48.1, 11.5, 500, 0));
		trackDataProvider.updateLocation(Fixtures.fix(48.2, 11.6, 510, 60000));
		trackDataProvider.stopTrack();
		long trackId = trackDataProvider.getLastTrackId();
		// The proposed file name is the track name without colons.
		String name = trackDataProvider.getTrackName(trackId).replace(":", "");

		ManageGpsTracksActivity manage = Robolectric.buildActivity(ManageGpsTracksActivity.class).setup().get();
		manage.onContextItemSelected(Fixtures.contextItem(0 /* export */, 0, trackId));
		Activity export = Robolectric.buildActivity(ExportGpsTrackActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
		EditText fileName = (EditText) export.findViewById(R.id.gpsFileName);
		assertEquals(name + ".gpx", fileName.getText().toString());
		// The format buttons change only the extension of the proposed name.
		export.findViewById(R.id.kmlRadioButton).performClick();
		assertEquals(name + ".kml", fileName.getText().toString());
		export.findViewById(R.id.gpxRadioButton).performClick();
		assertEquals(name + ".gpx", fileName.getText().toString());

		File exportFolder = folder.newFolder("export");
		export.findViewById(R.id.selectFolderButton).performClick();
		// A folder is passed with a trailing slash, the form the browser returns for a
		// long-clicked folder.
		Fixtures.pick(export, exportFolder.getPath() + "/");
		((CheckBox) export.findViewById(R.id.shareByEmailCheckBox)).setChecked(true);
		export.findViewById(R.id.exportGpsTrackButton).performClick();

		File exported = new File(exportFolder, name + ".gpx");
		String gpx = new String(FileUtils.readStream(new FileInputStream(exported)), "UTF-8");
		assertTrue(gpx, gpx.contains("<trk>"));
		assertTrue(gpx, gpx.contains("<trkseg>"));
		assertTrue(gpx, gpx.contains("<trkpt lat=\"48.1\" lon=\"11.5\">"));
		assertTrue(gpx, gpx.contains("<ele>510.0</ele>"));
		assertTrue(gpx, gpx.contains("<time>1970-01-01T00:01:00Z</time>"));
		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + exported.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(export.isFinishing());

		// With no name the exporter picks one, and that file is shared.
		export = exportAndShare(manage, trackId, exportFolder.getPath() + "/", "");
		send = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String shared = send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		assertTrue(shared, shared.startsWith("file://" + exportFolder.getPath() + "/MyTracks-"));
		assertTrue(new File(shared.substring("file://".length())).isFile());

		// A folder that cannot be made writes nothing, says so and shares nothing.
		export = exportAndShare(manage, trackId, exported.getPath() + "/", name + ".gpx");
		// The toast is the error string, a space and the folder as typed.
		assertEquals(export.getString(R.string.error) + " " + exported.getPath() + "/", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(export).getNextStartedActivity());
	}

	/**
	 * Reads each row as displayed, by building its view and taking the label text.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.labelTextView)).getText().toString());
		return names;
	}

	private static void tap(ListView list, String name) {
		// Clicks the row that shows this name.
		shadowOf(list).performItemClick(names(list).indexOf(name));
	}

	/** Opens the file browser, which starts at /sdcard/, and walks to the folder. */
	private static ListView browse(ActivityController<FileBrowserActivity> browser, File folder) throws Exception {
		ListView list = (ListView) browser.setup().get().findViewById(R.id.fileListView);
		// Going up once from /sdcard/ reaches the root. From there each part of the canonical path
		// is tapped in turn, so /a/b taps a, then b.
		tap(list, "..");
		for (String part : folder.getCanonicalPath().substring(1).split("/"))
			tap(list, part);
		return list;
	}

	@Test
	public void theFileBrowserListsOpensAndPicks() throws Exception {
		File root = folder.newFolder("browse");
		new File(root, "b.gpx").createNewFile();
		new File(root, "a.txt").createNewFile();
		new File(root, "z_folder").mkdir();
		new File(root, "z_folder/inner.gpx").createNewFile();
		new File(root, "-drafts").mkdir();

		ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class);
		ListView list = browse(browser, root);
		// After "..", folders come before files, each group in name order.
		assertEquals(Arrays.asList("..", "-drafts", "z_folder", "a.txt", "b.gpx"), names(list));
		tap(list, "-drafts");
		// An empty folder lists only the way up.
		assertEquals(Arrays.asList(".."), names(list));
		tap(list, "..");
		tap(list, "z_folder");
		assertEquals(Arrays.asList("..", "inner.gpx"), names(list));
		tap(list, "inner.gpx");
		// Tapping a file ends the browser with RESULT_OK and the file's canonical path in the FILE
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
		assertEquals(new File(root, "z_folder/inner.gpx").getCanonicalPath(), shadowOf(browser.get()).getResultIntent().getStringExtra("FILE"));

		browser = Robolectric.buildActivity(FileBrowserActivity.class);
		list = browse(browser, root);
		// A long click on row 2, z_folder, picks the folder itself: the browser returns its path
		// with a trailing slash and finishes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		assertEquals(new File(root, "z_folder").getCanonicalPath() + "/", shadowOf(browser.get()).getResultIntent().getStringExtra("FILE"));
		assertTrue(browser.get().isFinishing());
	}

	/**
	 * Turns the view pixel into a location at elevation 500, using the inverse of the mapping in
	 * pixelBetween, so the fix lands on that pixel.
	 */
	private static Location fixAt(LayeredMapView mapView, int x, int y, long time) {
		return Fixtures.fix(Mercator.YtoLat(mapView.getOffsetY() - y, mapView.getZoomLevel()),
				Mercator.XtoLon(mapView.getOffsetX() - x, mapView.getZoomLevel()), 500, time);
	}

	/** The view's pixel midway between two fixes. */
	private static int pixelBetween(LayeredMapView mapView, Location a, Location b) {
		int zoom = mapView.getZoomLevel();
		// Averages the two fixes' map x and y, then turns them back into view coordinates: fixes
		// at (100, 150) and (250, 350) meet at about (175, 250).
		int x = mapView.getOffsetX() - (Mercator.lonToX(a.getLongitude(), zoom) + Mercator.lonToX(b.getLongitude(), zoom)) / 2;
		int y = mapView.getOffsetY() - (Mercator.latToY(a.getLatitude(), zoom) + Mercator.latToY(b.getLatitude(), zoom)) / 2;
		return Fixtures.draw(mapView).getPixel(x, y);
	}

	@Test
	public void recordedFixesAreStoredDrawnAndRestored() throws Exception {
		final Location a = fixAt(mapView, 100, 150, System.currentTimeMillis());
		final Location b = fixAt(mapView, 250, 350, System.currentTimeMillis() + 10000);
		// This is the bare tile color at that midpoint at zoom 2; the track line is drawn over it
		// once recorded.
		final int tileColor = TileServer.colorOf(2, (175 - mapView.getOffsetX()) / 256, (250 - mapView.getOffsetY()) / 256);
		// Before recording, the midpoint shows the bare tile.
		Fixtures.idleUntil(() -> pixelBetween(mapView, a, b) == tileColor);

		ServiceController<TrackRecorderService> service = Fixtures.recorderService(activity);
		activity.mapController.setRecordingEnabled(true);
		Fixtures.clickQuickAction(activity, R.string.record);
		Fixtures.listRecorderServiceAsRunning(activity);
		final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The fixes are sent only after two location update listeners have been registered.
		Fixtures.idleUntil(() -> shadowOf(locationManager).getRequestLocationUpdateListeners().size() == 2);
		shadowOf(locationManager).simulateLocation(a);
		shadowOf(locationManager).simulateLocation(b);
		shadowOf(Looper.getMainLooper()).idle();

		TrackDataProvider trackDataProvider = activity.mapController.getTrackDataProvider();
		assertEquals(2, count(trackDataProvider.getPointsCursor(trackDataProvider.getCurrentTrackId())));
		// The stored distance must match the straight distance between the fixes to within a
		// meter, and the screen shows it in kilometres through decimalFormat1.
		assertEquals(a.distanceTo(b), trackDataProvider.getCurrentTrackDistance(), 1);
		assertEquals(TextFormatUtils.decimalFormat1.format(trackDataProvider.getCurrentTrackDistance() / 1000),
				((TextView) activity.findViewById(R.id.gpsDistanceTextView)).getText().toString());
		// The recorded line now covers the midpoint.
		assertNotEquals(tileColor, pixelBetween(mapView, a, b));

		controller.recreate();
		final LayeredMapView restoredView = (LayeredMapView) controller.get().findViewById(R.id.osmMapView);
		// After recreate, the new view is polled until it draws something at the midpoint, then it
		// must show the track line again rather than the bare tile.
		Fixtures.idleUntil(() -> pixelBetween(restoredView, a, b) != 0);
		assertNotEquals(tileColor, pixelBetween(restoredView, a, b));
		// The old screen's recorder left the service, and the new one is its client.
		assertEquals(1, service.get().clients.size());
		// The service is destroyed here because the base teardown ends only the activity.
		service.destroy();
	}
}
