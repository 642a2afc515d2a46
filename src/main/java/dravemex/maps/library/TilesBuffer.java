/*
 * Keeps a fixed array of 81 tiles around the current view. The array has one slot per entry of
 * MapsConstants.incrementsX and incrementsY, and initialize recomputes the slots from a zoom and a
 * pixel offset.
 */
package dravemex.maps.library;

public class TilesBuffer {
	final Tile[] tiles;

	public TilesBuffer() {
		tiles = new Tile[81];
	}

	public Tile[] getTilesCopy() {
		// The array clone is shallow: the copy holds the same Tile objects.
		return tiles.clone();
	}

	public void initialize(final int zoom, final int offsetX, final int offsetY) {
		// Integer division truncates toward zero. With a tile size of 256, an offsetX of -600
		// gives x = 2.
		int x = (0 - offsetX) / MapsConstants.TILE_SIZE;
		int y = (0 - offsetY) / MapsConstants.TILE_SIZE;
		int i = 0;
		while(i < tiles.length) {
			// Keeps a slot's Tile object when its position and zoom still match, so only tiles
			// that moved or changed zoom are rebuilt.
			if (tiles[i] == null || tiles[i].mapX != MapsConstants.incrementsX[i] + x || tiles[i].mapY != MapsConstants.incrementsY[i] + y
				|| tiles[i].zoom != zoom) {
				tiles[i] = new Tile(zoom, MapsConstants.incrementsX[i] + x, MapsConstants.incrementsY[i] + y);
				tiles[i].offsetX = tiles[i].mapX * MapsConstants.TILE_SIZE;
				tiles[i].offsetY = tiles[i].mapY * MapsConstants.TILE_SIZE;
			}
			i++;
		}
	}
}
