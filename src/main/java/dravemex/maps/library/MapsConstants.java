/*
 * Shared constants for the map library: tile loader ids, cacher labels, response flags, the tile
 * edge length in pixels and the cell offsets of a 9 by 9 tile grid.
 */
package dravemex.maps.library;

public class MapsConstants {

	// Loader identifiers
	public static final int LOCAL_TILE_LOADER = 0;
	public static final int REMOTE_TILE_LOADER = 1;
	
	// Cacher identifers
	public static final String IN_FILES_CACHER = "Cache to files";
	public static final String IN_DB_CACHER = "Cache to database";
	
	// Response flags
	protected static final int NO_REFRESH = 0;
	protected static final int NEED_REFRESH = 1;
	protected static final int MESSAGE = 2;
	
	// Tile size
	public static final int TILE_SIZE = 256;
	
	// Local tile loader constants
	public static final int[] incrementsX = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8, 
		0, 1, 2, 3, 4, 5, 6, 7, 8
	}; 
	
	public static final int[] incrementsY = { 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 
		1, 1, 1, 1, 1, 1, 1, 1, 1, 
		2, 2, 2, 2, 2, 2, 2, 2, 2,
		3, 3, 3, 3, 3, 3, 3, 3, 3,
		4, 4, 4, 4, 4, 4, 4, 4, 4,
		5, 5, 5, 5, 5, 5, 5, 5, 5,
		6, 6, 6, 6, 6, 6, 6, 6, 6,
		7, 7, 7, 7, 7, 7, 7, 7, 7,
		8, 8, 8, 8, 8, 8, 8, 8, 8
	}; 
}
