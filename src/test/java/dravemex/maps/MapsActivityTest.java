package dravemex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import dravemex.maps.library.Fixtures;
import dravemex.maps.library.LayeredMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TileServer tileServer;
	private ActivityController<MapsActivity> controller;
	private MapsActivity activity;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetConfiguration();
		tileServer = new TileServer();
		Fixtures.addMap(folder.getRoot(), "Local", tileServer.baseUrl(), "Cache to files", true);
		controller = Robolectric.buildActivity(MapsActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		tileServer.stop();
	}

	@Test
	public void startsWithTheMapAndOffersTheUpgrade() {
		LayeredMapView mapView = (LayeredMapView) activity.findViewById(R.id.osmMapView);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.full_version), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pname:com.dravemex.maps", intent.getDataString());
	}
}
