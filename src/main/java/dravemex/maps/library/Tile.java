/*
 * Identifies one map tile by zoom and grid position and carries its pixel offset, with a string
 * key built from those values.
 */
package dravemex.maps.library;

public class Tile {
	public final String key;
	public int offsetX;
	public int offsetY;
	public int zoom;
	public int mapX;
	public int mapY;

	public Tile(int zoom, int mapX, int mapY) {
		this.zoom = zoom;
		this.mapX = mapX;
		this.mapY = mapY;
		// The key is built once, so later changes to the public zoom, mapX or mapY fields do not
		// change it; zoom 3, x 5, y 2 gives "3/5/2.png".
		key = (zoom + "/" + mapX + "/" + mapY + ".png").intern();
	}
}
