package dravemex.maps.library;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a KML document: one placemark per track, named after it, with a line string whose
 * coordinates are "lon,lat,alt" tuples separated by spaces.
 */
public class KmlSerializer implements GpsSerializer {

	public String getFileExtension() {
		return ".kml";
	}

	public void writeGpxHeader(XmlSerializer serializer, String trackName) throws IOException {
		serializer.startTag(null, "kml");
		serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
		serializer.startTag(null, "Document");
		serializer.startTag(null, "name");
		serializer.text(trackName);
		serializer.endTag(null, "name");
	}

	public void writeGpxFooter(XmlSerializer serializer) throws IOException {
		serializer.endTag(null, "Document");
		serializer.endTag(null, "kml");
	}

	public void writeTrackHeader(XmlSerializer serializer, String trackName) throws IOException {
		serializer.startTag(null, "Placemark");
		serializer.startTag(null, "name");
		serializer.text(trackName);
		serializer.endTag(null, "name");
		serializer.startTag(null, "LineString");
		serializer.startTag(null, "coordinates");
	}

	public void writeTrackFooter(XmlSerializer serializer) throws IOException {
		serializer.endTag(null, "coordinates");
		serializer.endTag(null, "LineString");
		serializer.endTag(null, "Placemark");
	}

	public void writePoint(XmlSerializer serializer, double latitude, double longitude, double altitude, long time) throws IOException {
		serializer.text(longitude + "," + latitude + "," + altitude + " ");
	}
}
