/*
 * Draws the base map layer. On each draw it walks the tiles in its buffer and keeps those that
 * overlap the view and lie inside the tile grid of the current zoom. For each kept tile it paints
 * the bitmap from the tiles provider, placed at the tile's offset plus the current centre offset.
 * reinitialize rebuilds the buffer for a new zoom and offset; the gesture callbacks and setZoom do
 * nothing here.
 */
package dravemex.maps.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class MapMapLayer implements MapLayer {

    private final View mapView;
    private final TilesProvider tilesProvider;
    private final Paint paint = new Paint();
    /**
     * Holds the tiles that draw walks; it is package-visible so other code in the package can read
     * it, and reinitialize refills it.
     */
    final TilesBuffer tilesBuffer = new TilesBuffer();

    public MapMapLayer(View mapView, TilesProvider tilesProvider) {
        this.mapView = mapView;
        this.tilesProvider = tilesProvider;
    }

    @Override
    public void onLongPress(int x, int y, int centerOffsetX, int centerOffsetY) {
    }

    @Override
    public void onSingleTap(int x, int y, int centerOffsetX, int centerOffsetY) {
    }

    @Override
    public void onDoubleTap(int x, int y, int centerOffsetX, int centerOffsetY) {
    }

    @Override
    public void reinitialize(int zoomLevel, int offsetX, int offsetY) {
        tilesBuffer.initialize(zoomLevel, offsetX, offsetY);
    }

    @Override
    public void setZoom(int zoomLevel, int offsetX, int offsetY) {
    }

    @Override
    public void draw(Canvas canvas, int zoomLevel, int centerOffsetX, int centerOffsetY) {
        // The dirty flag is cleared before the pass and checked only after every visible tile has
        // been asked for its bitmap, so wakeIfDirty sees whatever happened during this pass. A
        // null bitmap just leaves that square unpainted.
        tilesProvider.setDirty(false);
        for (Tile tile : tilesBuffer.tiles) {
            if (isOnScreen(tile, zoomLevel, centerOffsetX, centerOffsetY)) {
                Bitmap image = tilesProvider.getTileBitmap(tile);
                if (image != null) {
                    canvas.drawBitmap(image, tile.offsetX + centerOffsetX, tile.offsetY + centerOffsetY, paint);
                }
            }
        }
        tilesProvider.wakeIfDirty();
    }

    private boolean isOnScreen(Tile tile, int zoomLevel, int centerOffsetX, int centerOffsetY) {
        if (tile != null) {
            // Screen position is tile offset plus centre offset; e.g. offsetX -300 with
            // centerOffsetX 100 gives left -200, and -200 + 256 = 56 >= 0, so the tile is partly
            // visible and drawn.
            int left = tile.offsetX + centerOffsetX;
            int top = tile.offsetY + centerOffsetY;

            // tiles are 256 pixels square
            return left + MapsConstants.TILE_SIZE >= 0
                    && left < mapView.getWidth()
                    && top + MapsConstants.TILE_SIZE >= 0
                    && top < mapView.getHeight()
                    && isSane(tile, zoomLevel);
        }
        return false;
    }

    private boolean isSane(Tile tile, int zoomLevel) {
        // The grid at zoom z has 2^z tiles per side, so valid indexes run 0 to 2^z - 1; at zoom 2
        // that is 0..3, and mapX 4 is rejected.
        return tile.mapX >= 0 && tile.mapY >= 0 &&
                tile.mapX <= Math.pow(2, zoomLevel) - 1
                && tile.mapY <= Math.pow(2, zoomLevel) - 1;
    }
}
