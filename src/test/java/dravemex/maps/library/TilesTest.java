package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import dravemex.maps.MapsActivity;
import dravemex.maps.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TileServer tileServer;
	private ActivityController<MapsActivity> controller;
	private LayeredMapView mapView;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetConfiguration();
		tileServer = new TileServer();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		tileServer.stop();
	}

	private void start(String cacher) throws Exception {
		Fixtures.addMap(folder.getRoot(), "Local", tileServer.baseUrl(), cacher, true);
		controller = Robolectric.buildActivity(MapsActivity.class).setup();
		mapView = (LayeredMapView) controller.get().findViewById(R.id.osmMapView);
	}

	/** The tile under the view's pixel (x, y). */
	private Tile tileAt(int x, int y) {
		return new Tile(mapView.getZoomLevel(), (x - mapView.getOffsetX()) / 256, (y - mapView.getOffsetY()) / 256);
	}

	private void assertDownloadedCachedAndServedAgain() throws Exception {
		final Tile tile = tileAt(100, 100);
		final int color = TileServer.colorOf(tile.zoom, tile.mapX, tile.mapY);
		Fixtures.idleUntil(() -> Fixtures.draw(mapView).getPixel(100, 100) == color);
		assertTrue(tileServer.requests.contains("/" + tile.key));
		assertTrue(MapsConfiguration.getActiveCacher().hasTile(tile));
		assertEquals("maps-test", tileServer.userAgents.get(0));

		int downloads = tileServer.requests.size();
		final TilesProvider provider = new TilesProvider(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
		provider.startAllThreads();
		provider.getTileBitmap(tile);
		provider.wakeIfDirty();
		Fixtures.idleUntil(() -> provider.getTileBitmap(tile) != null);
		assertEquals(color, provider.getTileBitmap(tile).getPixel(10, 10));
		provider.stopThreads();
		assertEquals(downloads, tileServer.requests.size());
	}

	@Test
	public void aTileIsDownloadedIntoFilesAndServedFromThem() throws Exception {
		start("Cache to files");
		assertDownloadedCachedAndServedAgain();
		Tile tile = tileAt(100, 100);
		assertTrue(new File(folder.getRoot(), "Local/" + tile.key + ".tile").exists());
	}

	@Test
	public void aTileIsDownloadedIntoTheDatabaseAndServedFromIt() throws Exception {
		start("Cache to database");
		assertDownloadedCachedAndServedAgain();
		assertTrue(new File(folder.getRoot(), "Local/cache.db").exists());
	}
}
