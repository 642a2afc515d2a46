/*
 * Holds two shared static formatters: a locale-default time formatter set to the device's default
 * time zone, and a number formatter with exactly one decimal digit.
 */
package dravemex.maps.library;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.TimeZone;

public final class TextFormatUtils {
	public static final DateFormat dateFormat = DateFormat.getTimeInstance();
	public static final DecimalFormat decimalFormat1 = new DecimalFormat();
	static {
		// Minimum and maximum are both 1, so 3 prints as "3.0" and 2.46 as "2.5"; with grouping
		// off, 12345.6 prints without a thousands separator.
		decimalFormat1.setMinimumFractionDigits(1);
		decimalFormat1.setMaximumFractionDigits(1);
		decimalFormat1.setGroupingUsed(false);
		dateFormat.setTimeZone(TimeZone.getDefault());
	}
}
