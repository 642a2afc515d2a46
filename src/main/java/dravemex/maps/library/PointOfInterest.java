/*
 * Holds position fields; getX and getY always return 0.
 */
package dravemex.maps.library;

public class PointOfInterest
{
	int x;
	int y;
	long lon;
	long lat;
	
	int getX(int zoom) { return 0; }
	int getY(int zoom) { return 0; }
}
