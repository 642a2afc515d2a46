/*
 * Holds one GPS fix with longitude, latitude, altitude and time, plus x, y and zoom fields that
 * neither constructor sets.
 */
package dravemex.maps.library;

public class TrackPoint {
	public double lon;
	public double lat;
	public double alt;
	public long time;
	public float x, y;
	public int zoom;
	public TrackPoint(double lon_, double lat_, double alt_, long time_){
		lon = lon_;
		lat = lat_;
		alt = alt_;
		time = time_;
	}
	
	public TrackPoint(){
		
	}
}
