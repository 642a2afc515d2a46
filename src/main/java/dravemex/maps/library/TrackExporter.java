/*
 * Writes tracks from TrackDataProvider into a GPX file under EXPORT_PATH, using an XmlSerializer
 * for the XML and a GpsSerializer from SerializerFactory for the GPX elements. exportTrack opens
 * the file and writes the document header. For each track dated today, addTrackToDayFile writes a
 * track header, its points and a footer. The document footer, flush and close follow. The
 * serializer type is set to GPX on each export before the GpsSerializer is created.
 */
package dravemex.maps.library;

import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public class TrackExporter {
	private static final String TAG = "TrackExporter";
	public static String EXPORT_PATH = "/sdcard/allsport/tracks/";
	
	public enum SerializerType {
		NONE, GPX, KML, SKI 
	};
	
	SerializerType serializerType = SerializerType.NONE;	
	
	private TrackDataProvider trackDataProvider;
	private GpsSerializer gpsSerializer;
	
	public TrackExporter(TrackDataProvider dataProvider) {
		this.trackDataProvider = dataProvider;
	}
	
	/**
	 * The file receives every track whose DATE is today. trackId only supplies the name in the
	 * document header. Returns the name of the file written, or null when it could not be written.
	 */
	public String exportTrack(long trackId, String exportPath, String exportFile)
	{
		// The folder is created first so that createXmlFileStream can open the file inside it.
		FileUtils.ensureFolderExists(EXPORT_PATH);
		
		serializerType = SerializerType.GPX;
		// An empty name falls back to a name per day, so exports on the same day go to the same
		// file and overwrite it.
		if (exportFile.equalsIgnoreCase("")) {
			exportFile = findFileName();
		}
		
        FileOutputStream fileos = createXmlFileStream(EXPORT_PATH, exportFile);
        if (fileos == null)
        	return null;
        
        XmlSerializer serializer = Xml.newSerializer(); 
        
        gpsSerializer = SerializerFactory.createSerializer(serializerType);        
        try{       
        	serializer.setOutput(fileos, "UTF-8");
        	serializer.startDocument(null, Boolean.valueOf(true));
        	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        	// If writing the header fails, the tracks are still written but the method returns
        	// null.
        	gpsSerializer.writeGpxHeader(serializer, trackDataProvider.getTrackName(trackId));        	
        }catch(Exception e){ 
        	Log.e("Exception","error occurred while creating xml file"); 
        	exportFile = null;
        }
        
		// The tracks are chosen by today's date from the device clock, not by trackId's row.
		Cursor cursor = trackDataProvider.getTracksForDate(Calendar.getInstance().getTime());

		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			addTrackToDayFile(gpsSerializer, serializer, cursor.getLong(cursor.getColumnIndex(TrackDataProvider.TracksColumns._ID)));
			cursor.moveToNext();
		}        

		try {
			gpsSerializer.writeGpxFooter(serializer);
			serializer.endDocument();
			serializer.flush();
		}catch(Exception e){ 
			Log.e(TAG, e.getMessage());
			exportFile = null;
		}finally{
			cursor.close();
			try {
				fileos.close();
			} catch (IOException e) {
				exportFile = null;
			}
		}
		return exportFile;
	}
	
	/**
	 * Returns null when the stream can't be opened; a createNewFile failure is only logged,
	 * because opening a FileOutputStream creates the file as well.
	 */
	private FileOutputStream createXmlFileStream(String path, String file)
	{
		File newxmlfile = new File(path, file);

        try{
        	newxmlfile.createNewFile();
        }catch(IOException e){ 
        	Log.e("IOException", "exception in createNewFile() method"); 
        }
        
        FileOutputStream fileos = null;
        try{
        	fileos = new FileOutputStream(newxmlfile);
        }catch(FileNotFoundException e){
        	Log.e("FileNotFoundException", "can't create FileOutputStream"); 
        }
        return fileos;
	}
	
	/**
	 * An exception while writing one track is logged and ends that track's output, possibly
	 * without its footer, and the export goes on with the next track.
	 */
	private void addTrackToDayFile(GpsSerializer gpsSerializer, XmlSerializer serializer, long trackId) {
		Cursor cursor = trackDataProvider.getPointsCursor(trackId);
		try {
			gpsSerializer.writeTrackHeader(serializer, trackDataProvider.getTrackName(trackId));

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				double lat = cursor.getDouble(cursor.getColumnIndex(TrackDataProvider.PointsColumns.LAT));
				double lon = cursor.getDouble(cursor.getColumnIndex(TrackDataProvider.PointsColumns.LON));
				double alt = cursor.getDouble(cursor.getColumnIndex(TrackDataProvider.PointsColumns.ALT));
				long time = cursor.getLong(cursor.getColumnIndex(TrackDataProvider.PointsColumns.TIME));
				gpsSerializer.writePoint(serializer, lat, lon, alt, time);
				cursor.moveToNext();
			}			
			gpsSerializer.writeTrackFooter(serializer);
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}finally{
			cursor.close();
		}
	}
	
	/**
	 * Gives MyTracks- followed by today's date in yyyy-MM-dd form and the .gpx extension.
	 */
	private String findFileName()
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return "MyTracks-" + df.format(cal.getTime()) + ".gpx";
	}
}
