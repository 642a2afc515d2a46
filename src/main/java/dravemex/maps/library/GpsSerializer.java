/*
 * Contract for writing a GPS track through an XmlSerializer. The header and footer pairs open and
 * close nested elements, so points go between a track header and its footer, inside the file
 * header and footer.
 */
package dravemex.maps.library;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface GpsSerializer {
	void writeGpxHeader(XmlSerializer serializer, String trackName) throws IOException;	
	void writeGpxFooter(XmlSerializer serializer) throws IOException;
	void writeTrackHeader(XmlSerializer serializer, String trackName) throws IOException;
	void writeTrackFooter(XmlSerializer serializer) throws IOException;
	void writePoint(XmlSerializer serializer, double latitude, double longitude, double altitude, long time) throws IOException;
	String getFileExtension();
}
