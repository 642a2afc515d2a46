package dravemex.maps.library;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that holds at most maxEntries entries. Reads and writes mark an entry as recently used, and
 * the least recently used entry is dropped first. It is not synchronized; its callers lock it.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUMap(int initialCapacity, int maxEntries) {
		super(initialCapacity, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxEntries;
	}
}
