package dravemex.maps.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import dravemex.maps.MapsActivity;
import dravemex.maps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.TileServer;

/**
 * Base of the tests that run the map screen: a fresh configuration, the tile server stand-in, and
 * the map source "Local" on it, cached in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RunningMaps {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected final Application application = RuntimeEnvironment.getApplication();
	protected TileServer tileServer;
	protected ActivityController<MapsActivity> controller;
	protected MapsActivity activity;
	protected LayeredMapView mapView;

	@Before
	public void startTileServer() throws Exception {
		Fixtures.resetConfiguration();
		tileServer = new TileServer();
	}

	@After
	public void stopAll() throws InterruptedException {
		if (controller != null)
			controller.pause().stop().destroy();
		// The tile threads are only told to stop: they end while the server still answers, and
		// what they last reported is handled here, not in the next test's setup.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof InterruptableAndWaitableThread)
				thread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		tileServer.stop();
	}

	/** Starts the map screen with the map source Local as the active map. */
	protected void start(String cacher) throws Exception {
		Fixtures.addMap(folder.getRoot(), "Local", tileServer.baseUrl(), cacher, true);
		controller = Robolectric.buildActivity(MapsActivity.class).setup();
		activity = controller.get();
		mapView = (LayeredMapView) activity.findViewById(R.id.osmMapView);
	}

	/** The tile under the view's pixel (x, y). */
	protected Tile tileAt(int x, int y) {
		return new Tile(mapView.getZoomLevel(), (x - mapView.getOffsetX()) / 256, (y - mapView.getOffsetY()) / 256);
	}

	/** Waits until the view's pixel (x, y) shows the tile server's tile there. */
	protected void assertTileShownAt(int x, int y) throws InterruptedException {
		Tile tile = tileAt(x, y);
		final int color = TileServer.colorOf(tile.zoom, tile.mapX, tile.mapY);
		Fixtures.idleUntil(() -> Fixtures.draw(mapView).getPixel(x, y) == color);
	}
}
