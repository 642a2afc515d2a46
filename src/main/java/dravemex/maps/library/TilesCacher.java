/*
 * Walks the tile tree below a start tile, depth first, and passes each tile to the
 * RemoteTileLoader as an area cache request. It skips tiles that storage already has, except when
 * isUpdate is set. execute runs the whole walk on the calling thread between lockSavedQueue and
 * unlockSavedQueue. stop sets a volatile flag that makes the recursion return at its next check.
 */
package dravemex.maps.library;

import android.util.Log;

public class TilesCacher {
	private final static String TAG = "TilesCacher";

	private RemoteTileLoader remoteTileLoader;
	private boolean isUpdate;
	private TilesStorage tilesCacheStorage;
	private volatile boolean isStopRequested;
	private boolean isRunning;

	/**
	 * Starting at zoom 10 with maxZoomLevel 12 produces up to 1 + 4 + 16 = 21 requests.
	 */
	public void execute(Tile startTile, TilesStorage tilesCache, RemoteTileLoader remoteLoader, int startZoomLevel, int maxZoomLevel, boolean isUpdate) {
		isRunning = true;
		this.tilesCacheStorage = tilesCache;
		this.remoteTileLoader = remoteLoader;
		this.isUpdate = isUpdate;

		// Send all calculated tile requests at once
		remoteTileLoader.lockSavedQueue();
		{
			cacheBitmap(startTile);
			queueNextZoomAheadRecursively(startTile, startZoomLevel, maxZoomLevel);
		}
		remoteTileLoader.unlockSavedQueue();
		// Clearing the flag only after the walk lets the next execute call run in full.
		isStopRequested = false;
		isRunning = false;
		Log.d(TAG, "Done calculations");
	}

	private void queueNextZoomAheadRecursively(Tile oldTile, int oldZoomLevel, int maxZoomLevel) {
		// The walk descends no deeper than the smaller of maxZoomLevel and 19.
		if (isStopRequested || oldZoomLevel >= maxZoomLevel || oldZoomLevel > 18)
			return;

		int zoomLevel = oldZoomLevel + 1;
		Tile newTile;

		// Each tile's four children at the next zoom sit at doubled coordinates: (5,3) gives
		// (10,6), (11,6), (10,7) and (11,7). Each child's whole subtree is handled before the next
		// child.
		newTile = new Tile(zoomLevel, oldTile.mapX * 2, oldTile.mapY * 2);
		cacheBitmap(newTile);
		queueNextZoomAheadRecursively(newTile, zoomLevel, maxZoomLevel);

		newTile = new Tile(zoomLevel, oldTile.mapX * 2 + 1, oldTile.mapY * 2);
		cacheBitmap(newTile);
		queueNextZoomAheadRecursively(newTile, zoomLevel, maxZoomLevel);

		newTile = new Tile(zoomLevel, oldTile.mapX * 2, oldTile.mapY * 2 + 1);
		cacheBitmap(newTile);
		queueNextZoomAheadRecursively(newTile, zoomLevel, maxZoomLevel);

		newTile = new Tile(zoomLevel, oldTile.mapX * 2 + 1, oldTile.mapY * 2 + 1);
		cacheBitmap(newTile);
		queueNextZoomAheadRecursively(newTile, zoomLevel, maxZoomLevel);
	}

	private void cacheBitmap(Tile tile) {
		// With isUpdate set, every tile is requested, even those already in storage.
		if (!tilesCacheStorage.hasTile(tile) || isUpdate) {
			remoteTileLoader.addAreaCacheRequest(tile);
		} else {
			Log.d(TAG, tile.key + " already cached");
		}
	}

	public void stop() {
		isStopRequested = true;
	}

	public boolean isRunning() {
		return isRunning;
	}
}
