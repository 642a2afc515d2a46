/*
 * Maps tile keys to bitmaps in an LRUMap. All four methods lock on the same private object, so
 * puts, lookups and clearing from different threads do not overlap.
 */
package dravemex.maps.library;

import android.graphics.Bitmap;

// Thread-safe tiles bitmaps cache.
public class TilesCache {
	private static final int CONCURRENCY_LEVEL = 8;
	private final LRUMap<String, Bitmap> bitmapCache = new LRUMap<String, Bitmap>(CONCURRENCY_LEVEL, 81);
	private final Object lock = new Object();

	public void add(Tile tile, Bitmap value) {
		synchronized (lock) {
			bitmapCache.put(tile.key, value);
		}
	}

	public boolean hasTile(Tile tile) {
		synchronized (lock) {
			return bitmapCache.containsKey(tile.key);
		}
	}

	public void clean() {
		synchronized (lock) {
			bitmapCache.clear();
		}
	}

	/**
	 * Each method takes the lock separately, so a hasTile call followed by this get is not atomic
	 * as a pair.
	 */
	public Bitmap getTileBitmap(Tile tile) {
		synchronized (lock) {
			return bitmapCache.get(tile.key);
		}
	}
}
