/*
 * Hands out one lock object per tile key, creating it on first request and keeping it in an
 * LRUMap.
 */
package dravemex.maps.library;

public class TileLocker {
	LRUMap<String, Object> lockMap = new LRUMap<String, Object>(5, 5);
	
	public Object getLock(Tile tile) {
		// The check and the insert run under the same lock, so two threads asking for one key get
		// the same object.
		synchronized (lockMap) {
			if (!lockMap.containsKey(tile.key))
				lockMap.put(tile.key, new Object());
			return lockMap.get(tile.key);
		}
	}
}
