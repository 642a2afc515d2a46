/*
 * A Tile that passes zoom first to its superclass constructor, then assigns both map coordinates
 * and the zoom.
 */
package dravemex.maps.library;

class ResizeTile extends Tile {

	public ResizeTile(int mapX, int mapY, int zoom) {
		super(zoom, mapX, mapY);
		this.mapX = mapX;
		this.mapY = mapY;
		this.zoom = zoom;

	}

}
