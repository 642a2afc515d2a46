package dravemex.maps.library;

//Interface for watching the size of the queue of pending map images to download from server.

public interface TileQueueSizeWatcher {
	/**
	 * queueSize counts pending downloads; cacheSize is reported alongside it.
	 */
	void onSizeChanged(int queueSize, int cacheSize);

	void onZoomIn();

	void onZoomOut();

	void enableZoomOut();

	void enableZoomIn();
}
