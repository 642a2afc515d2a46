/*
 * Callback that receives a location fix through onLocation.
 */
package dravemex.maps.library;

import android.location.Location;

public interface LocationHandler {
    public void onLocation(Location location);
}
