/*
 * Lets a caller start and stop a track and append Location points to it.
 */
package dravemex.maps.library;

import android.location.Location;

public interface TrackView {
  void addTrackPoint(Location location);
  void startTrack();
  void stopTrack();

}
