package dravemex.maps.library;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads tiles of the active map into its cacher and hands each one to the local loader. The
 * tiles the map view waits for come first, then the saved queue of the active tile server, and
 * when both are empty the next stored area caching request is expanded into the saved queue.
 */
public class RemoteTileLoader extends InterruptableAndWaitableThread {
	private static final String TAG = "RemoteTileLoader";

	private final LinkedList<Tile> requests = new LinkedList<Tile>();

	/**
	 * Not null between lockSavedQueue and unlockSavedQueue; area requests gather here meanwhile.
	 */
	private LinkedList<Tile> lockedAreaRequests = null;

	private final Object savedQueueLock = new Object();

	private final AtomicBoolean isPaused = new AtomicBoolean();

	private final AtomicBoolean isClearRequested = new AtomicBoolean();

	private final TilesCacher tilesCacher = new TilesCacher();

	private final LocalTileLoader localTileLoader;

	private final Handler handler;

	public RemoteTileLoader(LocalTileLoader localTileLoader, Handler handler) {
		this.localTileLoader = localTileLoader;
		this.handler = handler;
	}

	public void queueTileRequest(Tile tile) {
		synchronized (requests) {
			requests.offer(tile);
		}
		wakeup();
	}

	/**
	 * Moves the tile to the front of the queue, so the tile asked for last is downloaded first.
	 */
	public void requeueTileRequest(Tile tile) {
		synchronized (requests) {
			for (Iterator<Tile> iterator = requests.iterator(); iterator.hasNext();) {
				if (iterator.next().key.equals(tile.key))
					iterator.remove();
			}
			requests.addFirst(tile);
		}
		wakeup();
	}

	/**
	 * A tile outside 0 .. 2^zoom - 1, which the tile buffer holds at a low zoom, is dropped.
	 */
	public void addAreaCacheRequest(Tile tile) {
		if (tile.mapX < 0 || tile.mapY < 0 || tile.mapX >= 1 << tile.zoom || tile.mapY >= 1 << tile.zoom)
			return;
		synchronized (savedQueueLock) {
			if (lockedAreaRequests != null) {
				lockedAreaRequests.add(tile);
				return;
			}
			saveAreaCacheRequest(tile);
		}
		wakeup();
	}

	private void saveAreaCacheRequest(Tile tile) {
		try {
			MapsConfiguration.getActiveTileServer().queueTileRequest(tile);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public void lockSavedQueue() {
		synchronized (savedQueueLock) {
			lockedAreaRequests = new LinkedList<Tile>();
		}
	}

	public void unlockSavedQueue() {
		synchronized (savedQueueLock) {
			for (Tile tile : lockedAreaRequests) {
				saveAreaCacheRequest(tile);
			}
			lockedAreaRequests = null;
		}
		reportQueueSize();
		wakeup();
	}

	/**
	 * Drops the tiles the view waits for at once; the saved queue and the stored area caching
	 * requests are dropped by this thread, after the expansion of a request that it stops.
	 */
	public void clearQueue() {
		resetCacheQueue();
		if (tilesCacher.isRunning())
			tilesCacher.stop();
		isClearRequested.set(true);
		wakeup();
	}

	public void resetCacheQueue() {
		synchronized (requests) {
			requests.clear();
		}
	}

	public void pauseQueue() {
		isPaused.set(true);
	}

	public void resumeQueue() {
		isPaused.set(false);
		wakeup();
	}

	/**
	 * The queued tiles as keys such as "3/5/2.png".
	 */
	public String[] getImmediateRequests() {
		synchronized (requests) {
			String[] keys = new String[requests.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = requests.get(i).key;
			}
			return keys;
		}
	}

	public void setImmediateRequests(String[] keys) {
		for (String key : keys) {
			String[] parts = key.split("[/.]");
			queueTileRequest(new Tile(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2])));
		}
	}

	/**
	 * Sends the number of queued tiles in arg1 and the part of it that area caching saved in arg2.
	 */
	public void reportQueueSize() {
		sendMessage(MapsConstants.NO_REFRESH, null);
	}

	private void sendMessage(int what, Object obj) {
		int savedQueueSize = 0;
		try {
			savedQueueSize = MapsConfiguration.getActiveTileServer().getCacheQueueSize();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Message message = handler.obtainMessage(what, obj);
		synchronized (requests) {
			message.arg1 = requests.size() + savedQueueSize;
		}
		message.arg2 = savedQueueSize;
		handler.sendMessage(message);
	}

	@Override
	protected long getThreadSleepTime() {
		return 10;
	}

	@Override
	protected boolean getWaitCondition() {
		if (isPaused.get())
			return true;
		synchronized (requests) {
			if (!requests.isEmpty())
				return false;
		}
		try {
			return MapsConfiguration.getActiveTileServer().getCacheQueueSize() == 0
					&& MapsConfiguration.getCacheRequestsCount() == 0;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return true;
		}
	}

	@Override
	protected void threadFunction() throws InterruptedException {
		try {
			if (isClearRequested.getAndSet(false)) {
				MapsConfiguration.getActiveTileServer().clearCacheQueue();
				reportQueueSize();
				return;
			}
			if (isPaused.get())
				return;
			Tile tile;
			synchronized (requests) {
				tile = requests.poll();
			}
			if (tile != null) {
				download(tile);
			} else if ((tile = getNextSavedRequest()) != null) {
				download(tile);
				MapsConfiguration.getActiveTileServer().removeTileRequest(tile);
			} else {
				CacheRequest request = MapsConfiguration.getNextCacheRequest();
				if (request != null) {
					tilesCacher.execute(new Tile(request.zoom, request.x, request.y),
							MapsConfiguration.getActiveCacher(), this, request.zoom, request.level,
							request.isUpdate);
					MapsConfiguration.removeCacheRequest(request.id);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private Tile getNextSavedRequest() throws Exception {
		Cursor cursor = MapsConfiguration.getActiveTileServer().getCacheQueueCursor();
		try {
			if (!cursor.moveToFirst())
				return null;
			return new Tile(cursor.getInt(cursor.getColumnIndex(TileServerDbHelper.QueueColumns.ZOOM)),
					cursor.getInt(cursor.getColumnIndex(TileServerDbHelper.QueueColumns.X)),
					cursor.getInt(cursor.getColumnIndex(TileServerDbHelper.QueueColumns.Y)));
		} finally {
			cursor.close();
		}
	}

	/**
	 * A failed download is reported to the handler as a MESSAGE with the reason, and the tile is
	 * dropped.
	 */
	private void download(Tile tile) {
		BaseTileServer tileServer = MapsConfiguration.getActiveTileServer();
		try {
			URL url = new URL(tileServer.getNextBase() + tileServer.generateUrl(tile));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", tileServer.getUserAgent());
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(url + ": " + connection.getResponseCode() + " "
							+ connection.getResponseMessage());
				MapsConfiguration.getActiveCacher().addBitmap(tile,
						FileUtils.readStream(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
			localTileLoader.queueTileRequest(tile);
			reportQueueSize();
		} catch (Exception e) {
			sendMessage(MapsConstants.MESSAGE, "Tile " + tile.key + " failed: " + e.getMessage());
		}
	}
}
