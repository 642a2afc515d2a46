/*
 * Implemented by a user interface to receive locations, reset autofollow and refresh its view.
 */
package dravemex.maps.library;

import android.location.Location;

public interface UIHandler {
  void onLocation(Location location);
  void resetAutofollow();
  void refreshView();
}
