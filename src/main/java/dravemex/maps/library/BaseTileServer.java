/*
 * Describes one map tile source: a URL template with {z}, {x} and {y} placeholders, a rotating
 * list of server base strings, a cacher id and a user agent. The constructor fills these fields
 * and opens a TileServerDbHelper named by the unique code. Every queue and cache-request method
 * then forwards to that helper, which holds the shared state, and closeDb closes it.
 */
package dravemex.maps.library;

import android.content.Context;
import android.database.Cursor;

import java.util.List;
import java.util.Vector;

public class BaseTileServer {
	TileServerDbHelper dbHelper;

	public BaseTileServer(String cachePath, String strFunction, String cacher,
			List<String> tileServers, String uniqueCode, Context context,
			String userAgent) {
		this.function = strFunction;
		this.id = uniqueCode;
		this.userAgent = userAgent;

		for (String tileServerUrl : tileServers) {
			bases.add(tileServerUrl);
		}
		
		// Failure to create the cache folder is ignored, so construction still succeeds.
		try {
			FileUtils.ensureFolderExists(cachePath);
		} catch (Exception e) {}
		
		dbHelper = new TileServerDbHelper(context, uniqueCode);

		// A null cacher keeps the field's default name.
		if (cacher != null) {
			this.cacher = cacher;
		}
	}

	/**
	 * Base strings in the order given; getNextBase cycles through them by index.
	 */
	protected Vector<String> bases = new Vector<String>();
	protected String function;
	protected String id;
	protected int iterator = 0;
	protected String cacher = "Cache to files";
	protected String userAgent = "";

	public String getCacherId() {
		return cacher;
	}

	/**
	 * Advances before reading, so with three bases successive calls return indices 1, 2, 0, 1, and
	 * so on. With no bases it returns null.
	 */
	public String getNextBase() {
		iterator++;

		if (iterator == bases.size()) {
			iterator = 0;
		}

		return bases.size() == 0 ? null : bases.elementAt(iterator);
	}

	/**
	 * Replaces each placeholder with the tile's numbers, so "{z}/{x}/{y}.png" for zoom 3, x 4 and
	 * y 5 gives "3/4/5.png". No base string is prepended here.
	 */
	public String generateUrl(Tile tile) {
		String strFunction = function;

		strFunction = strFunction.replace("{z}", Integer.toString(tile.zoom));
		strFunction = strFunction.replace("{x}", Integer.toString(tile.mapX));
		strFunction = strFunction.replace("{y}", Integer.toString(tile.mapY));

		return strFunction;
	}

	public int queueTileRequest(Tile tile) throws Exception {
		return dbHelper.queueTileRequest(tile);
	}

	public int getCacheQueueSize() throws Exception {
		return dbHelper.getQueueSize();
	}

	public Cursor getCacheQueueCursor() throws Exception {
		return dbHelper.getQueueCursor();
	}

	public int removeTileRequest(Tile tile) throws Exception {
		return dbHelper.removeTileRequest(tile);
	}

	public void clearCacheQueue() throws Exception {
		dbHelper.clearQueue();
	}

	public void requeueTileRequest(Tile tile) throws Exception {
		dbHelper.requeueTileRequest(tile);
	}

	public void addCacheRequest(Tile tile, int level, boolean isUpdate) throws Exception {
		dbHelper.addCacheRequest(tile, level, isUpdate);
	}

	public void removeCacheRequest(int id) throws Exception {
		dbHelper.removeCacheRequest(id);
	}

	public CacheRequest getNextCacheRequest() throws Exception {
		return dbHelper.getNextCacheRequest();
	}

	public int getCacheRequestsCount() throws Exception {
		return dbHelper.getCacheRequestsCount();
	}

	public int getTotalRequestedTiles(int cacheRequestId) throws Exception {
		return dbHelper.getTotalRequestedTiles(cacheRequestId);
	}

	public void closeDb() throws Exception {
		dbHelper.close();
	}
	
	public String getUserAgent() {
		return userAgent;
	}
}
