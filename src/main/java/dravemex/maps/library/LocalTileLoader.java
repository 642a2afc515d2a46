/*
 * Background thread that takes queued tiles in first-in order. For each tile the TilesCache
 * reports having, it copies the bitmap from the active cacher into that cache, and for every tile
 * it then posts a NEED_REFRESH message. It waits while the queue is empty; queueTileRequest adds a
 * tile and wakes it.
 */
package dravemex.maps.library;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

public class LocalTileLoader extends InterruptableAndWaitableThread {

	private final LinkedList<Tile> requests= new LinkedList<Tile>();
	
	private final TilesCache tilesCache;
	
	private final Handler handler;

	public LocalTileLoader(TilesCache tilesCache, Handler handler) {
		this.tilesCache = tilesCache;
		this.handler = handler;
	}

	public void queueTileRequest(Tile tile) {
		synchronized (requests) {
			requests.offer(tile);
		}
		wakeup();
	}

	@Override
	protected long getThreadSleepTime() {
		return 10;
	}

	@Override
	protected boolean getWaitCondition() {
		return requests.isEmpty();
	}

	@Override
	protected void threadFunction() throws InterruptedException {
		Tile tile = null;
		
		synchronized (requests) {
			try {
				if (requests.size() > 0)
					tile = requests.poll();
			} catch (Exception e) {
			}
		}

		if (tile != null) {
			if (tilesCache.hasTile(tile)) {
				tilesCache.add(tile, MapsConfiguration.getActiveCacher().getTileBitmap(tile));
			} 

			Message message = handler.obtainMessage();
			// arg1 carries how many requests are still queued when the message is sent.
			message.arg1 = requests.size();
			message.arg2 = 0;
			message.what = LayeredMapView.NEED_REFRESH;
			handler.sendMessage(message);
		}

	}

	public void resetQueue() {
		synchronized (requests) {
			requests.clear();
		}
	}

}
