/*
 * Formats a coordinate pair as latitude, a slash, then longitude, each with exactly six decimals
 * and no grouping, even though lon is the first argument.
 */
package dravemex.maps.library;

import java.text.DecimalFormat;

public class GpsUtility {

    static final DecimalFormat decimalFormat6 = new DecimalFormat();
    
    static {
	decimalFormat6.setMinimumFractionDigits(6);
	decimalFormat6.setMaximumFractionDigits(6);
	decimalFormat6.setGroupingUsed(false);
    }
    
    public static String getLatLonFormattedText(double lon, double lat) {
	return new StringBuilder().append(decimalFormat6.format(lat))
		.append("/")
		.append(decimalFormat6.format(lon)).toString();
    }
}
