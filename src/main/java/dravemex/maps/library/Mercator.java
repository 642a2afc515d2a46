/*
 * Converts between longitude/latitude and pixel offsets on a spherical Mercator world map that is
 * 2^zoom * 256 pixels wide. Pixel offsets are negative: lonToX and latToY return minus the
 * distance from the map's left or top edge, and XtoLon and YtoLat take that same form back. At
 * zoom 0, longitude 0 maps to -128 and XtoLon(-128, 0) returns 0; latitude 0 maps to -128 and
 * YtoLat(-128, 0) returns 0.
 */
package dravemex.maps.library;

public class Mercator
{
	/**
	 * Half the projected world width in meters, equal to R_MAJOR * PI, so mercX(180) equals MAX_X.
	 */
	public static final double MAX_X = 20037508.34;
	public static final double MAX_Y = 20037508.34;
	private static final double R_MAJOR = 6378137.0;
	
	public static double mercX(double lon)
	{
		  return R_MAJOR * Math.toRadians(lon);
	}
	 
	/**
	 * Returns the projected y in degree units rather than meters, which is why latToY scales it by
	 * MAX_Y / 180.
	 */
	public static double mercY(double lat) 
	{
	    return Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
	}
	
	public static int lonToX(double lon, int zoom) 
	{
		lon = mercX(lon);
		double pixelSize = (Math.pow(2, zoom) * MapsConstants.TILE_SIZE / (MAX_X * 2));
		
		lon = MAX_X + lon;
		// The int cast truncates toward zero, dropping any fraction of a pixel.
		int pixelCountX = (int)(lon * pixelSize);
		
		return (0 - pixelCountX);
	}
	
    public static int latToY(double lat, int zoom) 
    {
    	lat = mercY(lat) * (MAX_Y / 180);
    	
    	double pixelSize = (Math.pow(2, zoom) * MapsConstants.TILE_SIZE / (MAX_Y * 2));
    	
    	// Subtracting from MAX_Y measures down from the northern edge, so higher latitudes give
    	// smaller pixel counts.
    	lat = MAX_Y - lat;
    	
    	int pixelCountY = (int)(lat * pixelSize);
    	
    	return (0 - pixelCountY);
    }
    
    public static double XtoLon(int x, int zoom) 
    {
    	double mapWidth = (Math.pow(2, zoom) * MapsConstants.TILE_SIZE);    	
    	
    	// Undoes the negative offset and recenters on the prime meridian: x = -256 at zoom 0 gives
    	// 256 - 128 = 128 pixels, which is 180 degrees.
    	double lon_in_pixels = 0 - x - (mapWidth / 2);
    	double deg_in_pixels = mapWidth / 360;
    	
    	return lon_in_pixels / deg_in_pixels;
    }
    
    public static double YtoLat(int y, int zoom) 
    {
    	return (180 / Math.PI)
    	* (2 * Math.atan(Math.exp(merc_y(y, zoom) * Math.PI / 180.0)) - Math.PI / 2.0);
    }

    private static double merc_y(int y, int zoom) 
    {
    	double mapWidth = (Math.pow(2, zoom) * MapsConstants.TILE_SIZE);
    	
    	double merc_pixelSize = (mapWidth / (MAX_X * 2));

    	// Inverts latToY: mapWidth / 2 + y equals the projected y times the pixel size, so y =
    	// -128 at zoom 0 gives 0.
    	return (mapWidth / 2 + y) / merc_pixelSize / (MAX_Y / 180);
    }
}
