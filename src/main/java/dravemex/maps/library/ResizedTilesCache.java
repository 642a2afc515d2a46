package dravemex.maps.library;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.LinkedList;

/**
 * Fills a tile that the cacher does not hold yet with the matching part of the nearest lower-zoom
 * tile that it holds, scaled up to full size, so the map shows a coarse tile until the real one
 * arrives.
 */
public class ResizedTilesCache extends InterruptableAndWaitableThread {

	/**
	 * At most this many levels up: further up, the part to cut out is less than one pixel wide.
	 */
	private static final int MAX_ZOOM_DELTA = 8;

	private final LinkedList<ResizeTile> requests = new LinkedList<ResizeTile>();

	private final TilesCache tilesCache;

	private final Handler handler;

	public ResizedTilesCache(TilesCache tilesCache, Handler handler, RemoteTileLoader remoteTileLoader) {
		this.tilesCache = tilesCache;
		this.handler = handler;
	}

	public void queueResize(ResizeTile tile) {
		synchronized (requests) {
			requests.offer(tile);
		}
		wakeup();
	}

	public void clean() {
		synchronized (requests) {
			requests.clear();
		}
	}

	@Override
	protected long getThreadSleepTime() {
		return 10;
	}

	@Override
	protected boolean getWaitCondition() {
		synchronized (requests) {
			return requests.isEmpty();
		}
	}

	@Override
	protected void threadFunction() throws InterruptedException {
		ResizeTile tile;
		synchronized (requests) {
			tile = requests.poll();
		}
		if (tile == null || !isWaitingForBitmap(tile) || MapsConfiguration.getActiveCacher().hasTile(tile))
			return;

		for (int zoomDelta = 1; zoomDelta <= Math.min(tile.zoom, MAX_ZOOM_DELTA); zoomDelta++) {
			Tile lowerTile = new Tile(tile.zoom - zoomDelta, tile.mapX >> zoomDelta, tile.mapY >> zoomDelta);
			if (MapsConfiguration.getActiveCacher().hasTile(lowerTile)) {
				Bitmap lowerBitmap = MapsConfiguration.getActiveCacher().getTileBitmap(lowerTile);
				if (lowerBitmap != null) {
					// Tile (x, y) is part (x - 2^d * lowerX, y - 2^d * lowerY) of a 2^d by 2^d grid.
					int size = lowerBitmap.getWidth() >> zoomDelta;
					Bitmap part = Bitmap.createBitmap(lowerBitmap,
							(tile.mapX - (lowerTile.mapX << zoomDelta)) * size,
							(tile.mapY - (lowerTile.mapY << zoomDelta)) * size, size, size);
					Bitmap resized = Bitmap.createScaledBitmap(part, MapsConstants.TILE_SIZE,
							MapsConstants.TILE_SIZE, false);
					if (isWaitingForBitmap(tile)) {
						tilesCache.add(tile, resized);
						handler.sendEmptyMessage(MapsConstants.NEED_REFRESH);
					}
				}
				return;
			}
		}
	}

	/**
	 * The map still shows the tile and has no bitmap for it.
	 */
	private boolean isWaitingForBitmap(Tile tile) {
		return tilesCache.hasTile(tile) && tilesCache.getTileBitmap(tile) == null;
	}
}
