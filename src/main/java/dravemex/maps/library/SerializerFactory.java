/*
 * Maps a TrackExporter serializer type to a new KML, GPX or SKI serializer; a type without a case
 * here yields null.
 */
package dravemex.maps.library;

public class SerializerFactory {
	
	public static GpsSerializer createSerializer(TrackExporter.SerializerType serializerType) {
		GpsSerializer serializer = null;
		switch (serializerType) {
		case KML:
			serializer = new KmlSerializer();
			break;
		case GPX:
			serializer = new GpxSerializer();
			break;
		case SKI:
			serializer = new SkiSerializer();
		}
		return serializer;
	}
}
