/*
 * Defines persistent tile storage keyed by Tile: saving raw image bytes, reading bitmaps, presence
 * and cache-date lookups, and removal.
 */
package dravemex.maps.library;

import android.graphics.Bitmap;

public interface TilesStorage {
	public void reset();

	public void addBitmap(Tile tile, byte[] bytes);

	public Bitmap getTileBitmap(Tile tile);

	public boolean hasTile(Tile tile);

	public Long getTileCacheDate(Tile tile);

	public void removeCachedTile(Tile tile);
}
