/*
 * Receives Track objects to store through its single addTrack method.
 */
package dravemex.maps.library;

public interface TrackStorage {
  void addTrack(Track track);
}
