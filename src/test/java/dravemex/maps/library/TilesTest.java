/*
 * Drives the map screen against the local tile server and checks how tiles move from download into
 * the file or database cache, onto the screen and back out of the cache. Most tests start the
 * screen with a chosen cacher and poll with Fixtures.idleUntil until a drawn pixel or the cacher
 * reaches the expected state. They count the server's request paths to prove what was or was not
 * downloaded. Preferences are committed before start so the screen sees them at setup. The last
 * test works on the memory cache alone.
 */
package dravemex.maps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.TileServer;

public class TilesTest extends RunningMaps {
	private MapControllerBase mapController;

	@Override
	protected void start(String cacher) throws Exception {
		super.start(cacher);
		// The controller can only be read after super.start, since the activity exists only once
		// the screen has been set up.
		mapController = activity.mapController;
	}

	private SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(application).edit();
	}

	/**
	 * Counts the server requests whose path is "/" plus the tile key; a tile served from a cache
	 * adds none.
	 */
	private int downloadsOf(Tile tile) {
		return Collections.frequency(tileServer.requests, "/" + tile.key);
	}

	/** How many tiles of this zoom level the active cacher holds. */
	private static int cached(int zoom) {
		// Checks every tile of the level, 2^zoom by 2^zoom: zoom 3 asks the cacher about 8 x 8 =
		// 64 tiles.
		int count = 0;
		for (int x = 0; x < 1 << zoom; x++)
			for (int y = 0; y < 1 << zoom; y++)
				if (MapsConfiguration.getActiveCacher().hasTile(new Tile(zoom, x, y)))
					count++;
		return count;
	}

	private static int pending() {
		try {
			// Tiles still waiting are the tile server's cache queue plus the configuration's open
			// cache requests; any exception becomes an AssertionError, so the calling test fails
			// at once.
			return MapsConfiguration.getActiveTileServer().getCacheQueueSize() + MapsConfiguration.getCacheRequestsCount();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void assertDownloadedCachedAndServedAgain() throws Exception {
		final Tile tile = tileAt(100, 100);
		final int color = TileServer.colorOf(tile.zoom, tile.mapX, tile.mapY);
		Fixtures.idleUntil(() -> Fixtures.draw(mapView).getPixel(100, 100) == color);
		assertTrue(tileServer.requests.contains("/" + tile.key));
		assertTrue(MapsConfiguration.getActiveCacher().hasTile(tile));
		// The first request must carry the test user agent.
		assertEquals("maps-test", tileServer.userAgents.get(0));

		// A second provider, separate from the screen's, must find the tile in the cache. The
		// first getTileBitmap only asks for it and wakeIfDirty sets the threads to work. The final
		// count of one download shows it came from the cache, not the server.
		final TilesProvider provider = new TilesProvider(new Handler(Looper.getMainLooper()), application);
		provider.startAllThreads();
		provider.getTileBitmap(tile);
		provider.wakeIfDirty();
		Fixtures.idleUntil(() -> provider.getTileBitmap(tile) != null);
		assertEquals(color, provider.getTileBitmap(tile).getPixel(10, 10));
		provider.stopThreads();
		assertEquals(1, downloadsOf(tile));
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

		// A cache folder removed while the map is open is made again when the cache reopens.
		assertTrue(new File(folder.getRoot(), "Local").renameTo(new File(folder.getRoot(), "Moved")));
		// reset reopens the cache on the missing folder: the new database is empty, so the tile is
		// gone, and cache.db is written again under Local.
		MapsConfiguration.getActiveCacher().reset();
		assertFalse(MapsConfiguration.getActiveCacher().hasTile(tileAt(100, 100)));
		assertTrue(new File(folder.getRoot(), "Local/cache.db").exists());
	}

	@Test
	public void areaCachingStoresTheLevelsBelowAndClearQueueDropsWhatIsPending() throws Exception {
		start("Cache to files");
		mapController.cacheCurrentMap(3);
		// Caching for level 3 must also fill level 2, with 16 and 64 tiles, and leave nothing
		// pending.
		Fixtures.idleUntil(() -> cached(2) == 16 && cached(3) == 64 && pending() == 0);
		// 3/7/7 is the last tile of the 8 x 8 level and is fetched exactly once.
		assertEquals(1, downloadsOf(new Tile(3, 7, 7)));
		assertEquals(0, ShadowToast.shownToastCount());

		// Level 6 has 64 x 64 = 4096 tiles, so the queue is cleared while most of it is still
		// pending.
		mapController.cacheCurrentMap(6);
		Fixtures.idleUntil(() -> cached(6) > 0);
		mapController.clearCacheQueue();
		Fixtures.idleUntil(() -> pending() == 0);
		int downloads = tileServer.requests.size();
		Thread.sleep(300);
		// One download already running may still finish; beyond that, no request follows the
		// clear.
		assertTrue(tileServer.requests.size() <= downloads + 1);
		assertTrue(cached(6) < 4096);
	}

	/** A tile of cells x cells squares, colored by cell(x, y). */
	private static void writeTile(File file, int cells, int colorBase) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// Square side in pixels: 2 cells give 128-pixel squares and 4 cells give 64.
		int size = 256 / cells;
		for (int x = 0; x < cells; x++)
			for (int y = 0; y < cells; y++) {
				paint.setColor(cellColor(colorBase, x, y));
				canvas.drawRect(x * size, y * size, (x + 1) * size, (y + 1) * size, paint);
			}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static int cellColor(int colorBase, int x, int y) {
		// Opaque, with colorBase in the red byte, green from x and blue from y:
		// cellColor(0x800000, 1, 0) is 0xFF804000.
		return 0xFF000000 | colorBase | (x * 0x40 << 8) | (y * 0x40);
	}

	@Test
	public void withoutDownloadsTheNearestLowerCachedTileIsShownResized() throws Exception {
		writeTile(new File(folder.getRoot(), "Local/1/0/0.png.tile"), 2, 0x800000);
		writeTile(new File(folder.getRoot(), "Local/0/0/0.png.tile"), 4, 0x200000);
		// The caching rule Never lets no download start, so only the written files can be shown.
		preferences().putString("KEY_CACHING_RULES", "Never").commit();
		start("Cache to files");
		// With offset x -256, the view's x 100 lies in tile column (100 + 256) / 256 = 1 and x 300
		// lies in column 2.
		mapView.setOffsetX(-256);
		mapView.setOffsetY(0);
		// Tiles 2/1/y are parts of 1/0/0; 1/1/0 is missing, so 2/2/y are parts of 0/0/0.
		Fixtures.idleUntil(() -> Fixtures.draw(mapView).getPixel(300, 300) == cellColor(0x200000, 2, 1));
		Bitmap shown = Fixtures.draw(mapView);
		// 2/1/0 is the top right quarter of 1/0/0, which is its cell (1, 0).
		assertEquals(cellColor(0x800000, 1, 0), shown.getPixel(100, 100));
		assertEquals(cellColor(0x800000, 1, 1), shown.getPixel(100, 300));
		// 2/2/0 is scaled up from 0/0/0, where it covers cell (2, 0) of the 4 x 4 grid.
		assertEquals(cellColor(0x200000, 2, 0), shown.getPixel(300, 100));
		assertTrue(tileServer.requests.isEmpty());
	}

	@Test
	public void anExpiredTileIsFetchedAgainOnlyWithAutoUpdate() throws Exception {
		preferences().putString("KEY_UPDATE_MAP_DAYS", "1").commit();
		start("Cache to files");
		assertTileShownAt(100, 100);
		Tile tile = tileAt(100, 100);
		// Backdates the cached file by two days, past the one-day update period set above.
		new File(folder.getRoot(), "Local/" + tile.key + ".tile").setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

		// Dropping the copies held in memory makes the screen read the tile again from its file.
		mapController.clearMemoryCache();
		assertTileShownAt(100, 100);
		Thread.sleep(300);
		// Without auto update, the expired file is still shown and is not fetched again.
		assertEquals(1, downloadsOf(tile));

		preferences().putBoolean("KEY_AUTOUPDATE_MAP", true).commit();
		controller.pause().resume();
		mapController.clearMemoryCache();
		// Each round draws the view so the tile is asked for again, until the second download
		// arrives.
		Fixtures.idleUntil(() -> {
			Fixtures.draw(mapView);
			return downloadsOf(tile) == 2;
		});
	}

	@Test
	public void failedDownloadsAreReportedAndTheLoaderGoesOn() throws Exception {
		start("Cache to files");
		// Zoom 2 has only columns 0 to 3, so 2/9/9 gets a 404, and 2/1/1 after it must still be
		// cached.
		mapController.setQueueFromArray(new String[] { "2/9/9.png", "2/1/1.png" });
		Fixtures.idleUntil(() -> MapsConfiguration.getActiveCacher().hasTile(new Tile(2, 1, 1)));
		assertTrue(ShadowToast.showedToast("Tile 2/9/9.png failed: " + tileServer.baseUrl() + "2/9/9.png: 404 Not Found"));

		// With the server down, each queued tile is reported on its own.
		tileServer.stop();
		mapController.setQueueFromArray(new String[] { "2/3/3.png", "2/2/2.png" });
		Fixtures.idleUntil(() -> ShadowToast.showedToast("Tile 2/2/2.png failed: Connection refused"));
		assertTrue(ShadowToast.showedToast("Tile 2/3/3.png failed: Connection refused"));
	}

	@Test
	public void theTileQueueIsKeptOverAPause() throws Exception {
		start("Cache to files");
		// Caching is paused so the queued tiles stay in the queue and none is downloaded.
		mapController.pauseCaching();
		mapController.setQueueFromArray(new String[] { "3/1/1.png", "3/2/2.png" });
		mapController.reportQueueSize();
		// The queue size reaches the text view through the main looper, so the looper runs first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", ((TextView) activity.findViewById(R.id.remoteQueueTextView)).getText().toString());
		// On pause the queue moves from the controller into the configuration; on resume it is
		// taken up again and both tiles are downloaded.
		controller.pause();
		assertEquals(0, mapController.getQueueAsArray().length);
		assertEquals(2, MapsConfiguration.getTilesQueue().length);
		assertEquals(0, downloadsOf(new Tile(3, 1, 1)));
		controller.resume();
		Fixtures.idleUntil(() -> MapsConfiguration.getActiveCacher().hasTile(new Tile(3, 1, 1))
				&& MapsConfiguration.getActiveCacher().hasTile(new Tile(3, 2, 2)));
	}

	@Test
	public void theFirstStartCopiesTheBundledTilesAndClosesTheDialog() throws Exception {
		start("Cache to files");
		// Copying the bundled tiles ends with the progress dialog closing; zoom 0 has one tile and
		// zoom 1 has four.
		Fixtures.idleUntil(() -> !MapsConfiguration.progressDialog.isShowing());
		File osmCache = new File(Environment.getExternalStorageDirectory(), "dravemex.maps/osm");
		assertTrue(new File(osmCache, "0/0/0.png.tile").exists());
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++)
				assertTrue(new File(osmCache, "1/" + x + "/" + y + ".png.tile").exists());
	}

	@Test
	public void theMemoryCacheDropsTheLeastRecentlyUsedTile() {
		TilesCache cache = new TilesCache();
		// Null bitmaps suffice here because only presence is checked. Reading 7/0/0 makes it the
		// most recent entry, so adding an 82nd tile must drop 7/1/0, the next oldest.
		for (int x = 0; x < 81; x++)
			cache.add(new Tile(7, x, 0), null);
		cache.getTileBitmap(new Tile(7, 0, 0));
		cache.add(new Tile(7, 81, 0), null);
		assertTrue(cache.hasTile(new Tile(7, 0, 0)));
		assertFalse(cache.hasTile(new Tile(7, 1, 0)));
		assertTrue(cache.hasTile(new Tile(7, 81, 0)));
	}
}
