/*
 * Runs a worker thread between the map view and the tile loaders. getTileBitmap answers from an
 * in-memory cache; otherwise it queues the tile and records a null entry in that cache. The thread
 * loop pops queued tiles and routes each one to the local loader, the resize cache or the remote
 * loader. The constructor creates the local, remote and resize helpers, all sharing the in-memory
 * cache or the handler. Most remaining methods forward to the RemoteTileLoader, and
 * startAllThreads and stopThreads start or stop all four threads together.
 */
package dravemex.maps.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TilesProvider extends InterruptableAndWaitableThread {
	private final LinkedList<Tile> tilesQueue = new LinkedList<Tile>();

	private ResizedTilesCache resizedTilesCache = null;
	private RemoteTileLoader remoteTileLoader = null;
	private LocalTileLoader localTileLoader = null;
	private boolean isDirty = false;

	private Long today = 0L;
	/**
	 * 86,400,000 milliseconds.
	 */
	private final Long oneDay = 24 * 60 * 60 * 1000l;
	private Tile tile = null;
	protected AtomicBoolean isPaused;
	final TilesBuffer tilesBuffer = new TilesBuffer();
	private final TilesCache inMemoryTilesCache = new TilesCache();

	public TilesProvider(final Handler handler, Context context) {
		super();

		isPaused = new AtomicBoolean();

		localTileLoader = new LocalTileLoader(inMemoryTilesCache, handler);
		remoteTileLoader = new RemoteTileLoader(localTileLoader, handler);
		resizedTilesCache = new ResizedTilesCache(inMemoryTilesCache, handler, remoteTileLoader);
		// Set once at construction and never refreshed, so expiry ages are measured from when this
		// provider was created.
		today = new Date().getTime();

		isPaused.set(false);
	}

	/**
	 * A cache miss returns null at once. It also marks the provider dirty so that a later
	 * wakeIfDirty call notifies the worker thread.
	 */
	public Bitmap getTileBitmap(Tile tile) {
		if (inMemoryTilesCache.hasTile(tile)) {
			return inMemoryTilesCache.getTileBitmap(tile);
		}

		queueTile(tile);
		isDirty = true;
		inMemoryTilesCache.add(tile, null);
		return null;
	}

	private void queueTile(Tile tile) {
		synchronized (tilesQueue) {
			tilesQueue.add(tile);
		}
	}

	private void routeTileLoading(Tile tile) {
		// A tile that is in storage goes to the local loader and is checked for age, but only if
		// it still has an in-memory entry. Otherwise the tile is queued for resizing and, under
		// the "Always" caching rule, requeued for remote download.
		if (MapsConfiguration.getActiveCacher().hasTile(tile)) {
			if (inMemoryTilesCache.hasTile(tile)) {
				localTileLoader.queueTileRequest(tile);
				checkTileExpiration(tile);
			}
		} else {
			resizedTilesCache.queueResize(new ResizeTile(tile.mapX, tile.mapY, tile.zoom));

			if (MapsConfiguration.getCachingRule().equals("Always"))
				remoteTileLoader.requeueTileRequest(tile);
		}
	}

	private void checkTileExpiration(Tile tile) {
		// check tile expiration
		Long cacheDate = MapsConfiguration.getActiveCacher().getTileCacheDate(tile);
		// With getUpdateTilesDays returning 7, a tile cached more than 604,800,000 ms before today
		// gets an area cache request, but only under the "Always" rule.
		if (today - cacheDate > MapsConfiguration.getUpdateTilesDays() * oneDay
			&& MapsConfiguration.getCachingRule().equals("Always")) {

			remoteTileLoader.addAreaCacheRequest(tile);
		}
	}

	public void clearCache() {
		inMemoryTilesCache.clean();
		resizedTilesCache.clean();
	}

	public void removeTile(Tile tile) {
		MapsConfiguration.getActiveCacher().removeCachedTile(tile);
	}

	public void clearCacheQueue() {
		remoteTileLoader.clearQueue();
	}

	public void addToCacheQueue(Tile tile) {
		remoteTileLoader.queueTileRequest(tile);
	}

	public void reportQueueSize() {
		remoteTileLoader.reportQueueSize();
	}

	public void lockSavedQueue() {
		remoteTileLoader.lockSavedQueue();
	}

	public void unlockSavedQueue() {
		remoteTileLoader.unlockSavedQueue();
	}

	public void resetCacheQueue() {
		remoteTileLoader.resetCacheQueue();
		localTileLoader.resetQueue();
	}

	public void stopThreads() {
		stopThread();

		localTileLoader.stopThread();
		remoteTileLoader.stopThread();
		resizedTilesCache.stopThread();
	}

	public void startAllThreads() {
		start();
		localTileLoader.start();
		remoteTileLoader.start();
		resizedTilesCache.start();
	}

	public void wakeUp() {
		// notify requires holding the loader's monitor, hence the synchronized block.
		synchronized (remoteTileLoader) {
			remoteTileLoader.notify();
		}
	}

	public String[] getRemoteQueueAsArray() {
		return remoteTileLoader.getImmediateRequests();
	}

	public void setRemoteQueueFromArray(String[] queue) {
		remoteTileLoader.setImmediateRequests(queue);
	}

	public void setDirty(boolean value) {
		isDirty = value;
	}

	public void wakeIfDirty() {
		// The notify wakes a thread waiting on this provider's monitor, and the flag is then
		// cleared so repeated calls do not notify again.
		if (isDirty) {
			synchronized (this) {
				this.notify();
			}
			isDirty = false;
		}
	}

	@Override
	protected long getThreadSleepTime() {
		return 10;
	}

	@Override
	protected boolean getWaitCondition() {
		// The worker keeps waiting while there is nothing queued or while it is paused.
		return tilesQueue.isEmpty() || isPaused.get();
	}

	@Override
	protected void threadFunction() throws InterruptedException {
		synchronized (tilesQueue) {
			// poll returns null on an empty queue, which the null check below skips.
			tile = tilesQueue.poll();
		}
		if (tile != null) {
			routeTileLoading(tile);
		}
	}

	public void pauseQueue() {
		// Pausing sets the flag that holds the worker in its wait and also pauses the remote
		// loader's queue.
		isPaused.set(true);
		remoteTileLoader.pauseQueue();
	}

	public void resumeQueue() {
		// Forcing dirty to true makes the wakeIfDirty call below always notify the worker.
		isDirty = true;
		isPaused.set(false);
		remoteTileLoader.resumeQueue();

		wakeIfDirty();
	}
}
