/*
 * Writes GPX elements through an XmlSerializer: gpx wraps trk, which holds a name and a trkseg of
 * trkpt entries, each with lat, lon, ele and a UTC time. The header and footer methods open and
 * close these nested tags. The calls must therefore go gpx header, track header, points, track
 * footer, gpx footer.
 */
package dravemex.maps.library;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class GpxSerializer implements GpsSerializer {
	public void writePoint(XmlSerializer serializer, double latitude, double longitude, double altitude, long time) throws IOException
	{
		serializer.startTag(null, "trkpt");

		// Double.toString always uses a period as the decimal separator, whatever the locale.
		serializer.attribute(null, "lat", Double.toString(latitude));
		serializer.attribute(null, "lon", Double.toString(longitude));
		
		serializer.startTag(null, "ele");
		serializer.text(Double.toString(altitude));
		serializer.endTag(null, "ele");
	
		serializer.startTag(null, "time");
		serializer.text(makeGpxTime(time));
		serializer.endTag(null, "time");
		
		serializer.endTag(null, "trkpt");
	}

	public String getFileExtension() {
		return ".gpx";
	}

	/**
	 * Builds an ISO 8601 UTC stamp from epoch milliseconds, e.g. 0 gives 1970-01-01T00:00:00Z.
	 * Locale.US keeps the digits ASCII.
	 */
	private String makeGpxTime(long time) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
		// the "Z" suffix marks the time as UTC
		sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date date = new Date(time);
		return new StringBuilder().append(sdfDate.format(date)).append("T")
			.append(sdfTime.format(date)).append("Z").toString();
	}

	public void writeGpxHeader(XmlSerializer serializer, String trackName) throws IOException {
		serializer.startTag(null, "gpx");
	}

	public void writeGpxFooter(XmlSerializer serializer) throws IOException {
		serializer.endTag(null, "gpx");
	}

	/**
	 * Leaves trk and trkseg open; writeTrackFooter closes both, in reverse order.
	 */
	public void writeTrackHeader(XmlSerializer serializer, String trackName)
			throws IOException {
		serializer.startTag(null, "trk");
		serializer.startTag(null, "name");
		serializer.text(trackName);
		serializer.endTag(null, "name");
	
		serializer.startTag(null, "trkseg");
	}

	public void writeTrackFooter(XmlSerializer serializer) throws IOException {
		serializer.endTag(null, "trkseg");
		serializer.endTag(null, "trk");
	}
}
