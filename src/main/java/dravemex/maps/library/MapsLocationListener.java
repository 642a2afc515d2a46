/*
 * Receives Android location callbacks, passes each fix to the LocationHandler and tracks whether
 * the GPS provider reports itself available. registerForUpdates picks the provider from
 * MapsConfiguration.getGpsRule(), using the network provider only for the value "wireless" and GPS
 * otherwise. It requests updates only if that provider is enabled, and any exception there is
 * dropped silently. getLastGoodLocation works on its own, without registration, by reading the
 * last known fixes.
 */
package dravemex.maps.library;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public class MapsLocationListener implements LocationListener
{
	private static final String TAG = "MapsLocationListener";
	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms; older cached fixes are rejected by isGoodLocation.
	 */
	private static final long LOCATION_EXPIRATION_MILLIS = 1000 * 60 * 60 * 2; // 2 hours
	private final LocationHandler locationHandler;
	private final LocationManager locationManager;
	/**
	 * Starts false and changes only through onStatusChanged for the GPS provider.
	 */
	private boolean isGpsAvailable;

	public MapsLocationListener(LocationHandler locationHandler, LocationManager locationManager)
	{
		this.locationHandler = locationHandler;
		this.locationManager = locationManager;
	}

	public void onLocationChanged(Location location)
	{
		Log.d(TAG, "location changed : lat - " + location.getLatitude() + "lon - " + location.getLongitude() + "provider - " + location.getProvider());
		this.locationHandler.onLocation(location);
	}

	public void onProviderDisabled(String provider)
	{
		Log.d(TAG, "provider disabled : " + provider);
	}

	public void onProviderEnabled(String provider)
	{
		Log.d(TAG, "provider enabled : " + provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		switch(status)
		{
			case LocationProvider.OUT_OF_SERVICE :
				// The provider is compared ignoring case, and statuses from any other provider
				// leave the flag unchanged.
				if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) isGpsAvailable = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE :
				if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) isGpsAvailable = false;
				break;
			case LocationProvider.AVAILABLE :
				if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) isGpsAvailable = true;
				break;
			default :
				break;
		}
	}
	
	public boolean isGpsAvailable()
	{
		return isGpsAvailable;
	}

	/**
	 * updateTime is taken in seconds and multiplied by 1000, because requestLocationUpdates
	 * expects milliseconds; for example 5 becomes 5000.
	 */
	public void registerForUpdates(long updateTime, float updateDistance)
	{
		String provider = getPreferredProvider();
		try {
			if(this.locationManager.isProviderEnabled(provider))
				this.locationManager.requestLocationUpdates(provider, updateTime * 1000, updateDistance, this);
		} catch(Exception e) { }
	}

	private String getPreferredProvider()
	{
		String prefProvider = MapsConfiguration.getGpsRule();
		String provider = LocationManager.GPS_PROVIDER;
		if(prefProvider.equals("wireless")) provider = LocationManager.NETWORK_PROVIDER;
		return provider;
	}

	/**
	 * Stops every update delivered to this listener, whichever provider registerForUpdates chose.
	 */
	public void unregister()
	{
		this.locationManager.removeUpdates(this);
	}
	
	/**
	 * Tries the GPS fix first and falls back to the network fix only when GPS has none or it is
	 * stale; returns null when neither passes.
	 */
	public Location getLastGoodLocation()
	{
		Location location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location != null && !isGoodLocation(location)) location = null;
		if(location == null) 
		{
			location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location != null && !isGoodLocation(location)) location = null;
		}
		return location;
	}
	
	private boolean isGoodLocation(Location location)
	{
		long locationTime = location.getTime();
		long nowTime = System.currentTimeMillis();
		// A fix three hours old gives 10,800,000 ms, above the limit, so it is rejected; a
		// timestamp later than now gives a negative difference and passes.
		return (nowTime - locationTime <= LOCATION_EXPIRATION_MILLIS ? true : false);
	}
}
