package dravemex.maps.library;

import java.util.Vector;

/**
 * Holds a track's name, description and its points, which the constructor sets to an empty,
 * synchronized Vector.
 */
public class Track {
	public String name;
	protected String description;
	public Vector<TrackPoint> points;
	
	public Track()
	{
		this.points = new Vector<TrackPoint> ();
	}
}
