/*
 * Implements GpsSerializer for the ".ski" file type. Of its methods, only getFileExtension
 * produces a value; the header, track, point and footer methods have empty bodies and write
 * nothing to the given XmlSerializer.
 */
package dravemex.maps.library;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SkiSerializer implements GpsSerializer {

	@Override
	public String getFileExtension() {
		// The returned extension includes the leading dot.
		return ".ski";
	}
	
	@Override
	public void writeGpxHeader(XmlSerializer serializer, String name) throws IOException {
	}

	@Override
	public void writeGpxFooter(XmlSerializer serializer) throws IOException {
	}

	@Override
	public void writeTrackHeader(XmlSerializer serializer, String name) {
	}

	@Override
	public void writePoint(XmlSerializer serializer, double latitude, double longitude, double altitude, long timestamp) throws IOException {
	}

	@Override
	public void writeTrackFooter(XmlSerializer serializer) {
	}
}
