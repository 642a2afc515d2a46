/*
 * Single-method interface, so implementations can be supplied as lambdas or method references.
 */
package dravemex.maps.library;

public interface RefreshHandler {

	void onRefresh();

}
