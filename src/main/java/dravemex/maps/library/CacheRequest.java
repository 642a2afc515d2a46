/*
 * Mutable data holder for a pending cache request's tile, level and update flag.
 */
package dravemex.maps.library;

public class CacheRequest {
	public int id;
	public int zoom;
	public int x;
	public int y;
	public int level;
	public boolean isUpdate;
}
