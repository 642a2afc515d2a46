/*
 * Reads GPX files with a SAX handler and holds tracks and waypoints, projecting their coordinates
 * to map pixels for a zoom level. parse streams the file, builds a Track from trk, name, trkpt and
 * desc elements, and appends a Waypoint for each wpt. addTrack fills the list that size, getTrack
 * and setZoom work on. setZoom must run after tracks are added, so that points have x and y for
 * drawing.
 */
package dravemex.maps.library;

import android.util.Log;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser implements TrackStorage {
	
	/**
	 * Tracks that setZoom projects and callers draw; filled by addTrack and emptied by parse and
	 * clear.
	 */
	private final Vector<Track> tracks = new Vector<Track>();
	
	/**
	 * Waypoints build up across parse calls and are emptied only by clear.
	 */
	protected Vector<Waypoint> waypoints = new Vector<Waypoint>();
	
	/**
	 * Text of the most recent desc element, since each desc start resets it; it is copied onto the
	 * returned track.
	 */
	private String description;
	
	protected static final String GPX_TAG_WPT = "wpt";
	
	protected static final String GPX_TAG_DESC = "desc";

	protected static final String GPX_TAG_TRKPT = "trkpt";

	protected static final String GPX_TAG_TRK = "trk";

	protected static final String GPX_TAG_LAT = "lat";

	protected static final String GPX_TAG_LON = "lon";
	
	protected static final String GPX_TAG_NAME = "name";

	/**
	 * Last zoom given to setZoom; parse applies it again when it produces a track.
	 */
	private int zoom;

	private String gpxFileName = "";

	private Track newTrack;
	
	private static final String TAG = "GpxParser";
	
	public class Waypoint extends TrackPoint {
		public String desc;
		public String name;
		public String time;

		public Waypoint(double lon, double lat, double alt, long time) {
			super(lon, lat, alt, time);
		}
		
		public Waypoint() {
			super();
		}
	}
	
	public GpxParser(TrackDataProvider trackDataProvider) {
	}
	
	/**
	 * Returns the Track of the last trk element, or null if the file has none or parsing fails
	 * before one starts.
	 */
	public Track parse(String gpxFileName) {
		this.gpxFileName = gpxFileName;
		File gpxFile = new File(gpxFileName);
		tracks.clear();
		newTrack = null;
		description = null;

		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			
			try {
				// External general and parameter entities are turned off, so the document cannot
				// pull in files or URLs.
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser cannot switch these features
			}
			
			parser.parse(gpxFile, new DefaultHandler() {
				private boolean isWaypoint;
				private boolean isDescription;
				private boolean isTrackName;
				private boolean isTrack;
				
				@Override
				public void startElement(String uri, String localName, String name, Attributes attributes)
					throws SAXException {
				    if (name.equalsIgnoreCase(GPX_TAG_TRK)) {
				    	onTrkStart();
				    } else if (name.equalsIgnoreCase(GPX_TAG_WPT)) {
				    	onWptStart(attributes);
				    } else if (name.equalsIgnoreCase(GPX_TAG_NAME)) {
				    	// Names are collected only inside trk; wpt or metadata names are ignored.
				    	// Starting from an empty string lets characters append the text in chunks.
				    	if (isTrack) {
				    		isTrackName = true;
				    		newTrack.name = "";
				    	}
				    } else if (name.equalsIgnoreCase(GPX_TAG_TRKPT)) {
						// Only lat and lon are read. A missing attribute makes parseDouble throw,
						// which ends the parse and is logged below.
						TrackPoint point = new TrackPoint();
						point.lat = Double.parseDouble(attributes
								.getValue(GPX_TAG_LAT));
						point.lon = Double.parseDouble(attributes
								.getValue(GPX_TAG_LON));
						newTrack.points.add(point);
				    } else if (name.equalsIgnoreCase(GPX_TAG_DESC)) {
				    	isDescription = true;
				    	description = "";
				    }
				}

				private void onWptStart(Attributes attributes) {
					isWaypoint = true;
					Waypoint point = new Waypoint();
				    point.lat = Double.parseDouble(attributes.getValue(GPX_TAG_LAT));
				    point.lon = Double.parseDouble(attributes.getValue(GPX_TAG_LON));
					waypoints.add(point);
				}

				private void onTrkStart() {
					isTrack = true;
					newTrack = new Track();
				}
				
				@Override
				public void endElement(String uri, String localName, String name)
					throws SAXException {
				    if (name.equalsIgnoreCase(GPX_TAG_TRK)) {
				    	isTrack = false;
				    } else if (name.equalsIgnoreCase(GPX_TAG_WPT)) {
				    	isWaypoint = false;
				    } else if (name.equalsIgnoreCase(GPX_TAG_TRKPT)) {
				    	
				    } else if (name.equalsIgnoreCase(GPX_TAG_DESC)) {
				    	isDescription = false;
				    } else if (name.equalsIgnoreCase(GPX_TAG_NAME)) {
				    	if (isTrack) {
				    		isTrackName = false;
				    	}
				    }
				}
				
				/**
				 * The parser may hand one element's text in several chunks, so each is added.
				 */
				@Override
				public void characters(char ch[], int start, int length) throws SAXException {
				    String value =  new String(ch, start, length);
					if (isDescription) {
				   		description += value;
				   	} else if (isTrackName) {
				   		newTrack.name += value;
				   	}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		// description is attached only when a track was started; otherwise the method returns
		// null.
		if (newTrack != null) {
			newTrack.description = description;
			setZoom(zoom);
		}
		
		return newTrack;
	}

	/**
	 * Track points are reprojected only when the last track has points, and each point only if its
	 * zoom differs, so a repeated call at the same zoom costs one comparison per point. Waypoints
	 * are reprojected on every call.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
		if (!tracks.isEmpty() && tracks.get(tracks.size() - 1).points.size() != 0) {
			for (Track track : tracks) {
				for (int i = 0; i < track.points.size(); i++) {
					if (track.points.get(i).zoom != zoom) {
						track.points.get(i).zoom = zoom;
						track.points.get(i).x = Mercator.lonToX(track.points.get(i).lon, zoom);
						track.points.get(i).y = Mercator.latToY(track.points.get(i).lat, zoom);
					}
				}
			}
		}
		
		for (Waypoint waypoint : waypoints) {
			waypoint.zoom = zoom;
			waypoint.x = Mercator.lonToX(waypoint.lon, zoom);
			waypoint.y = Mercator.latToY(waypoint.lat, zoom);
		}
	}

	public Vector<Waypoint> getWaypoints() {
		return waypoints;
	}

	public int size() {
		return tracks.size();
	}

	public Track getTrack(int index) {
		return tracks.get(index);
	}

	/**
	 * Loaded means there is at least one track and the last one has points.
	 */
	public boolean isLoaded() {
		return tracks.isEmpty() ? false : 
			tracks.get(tracks.size() - 1).points.isEmpty() ? false : true;
	}

	public void clear() {
		tracks.clear();
		waypoints.clear();
		gpxFileName = "";
	}

	public String getFileName() {
		return gpxFileName;
	}

	@Override
	public void addTrack(Track track) {
		tracks.add(track);
	}
}
