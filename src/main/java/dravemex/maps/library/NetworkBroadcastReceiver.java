/*
 * On each broadcast it receives, logs the type name of the active network when there is one and
 * keeps no state.
 */
package dravemex.maps.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetworkBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "NetworkBroadcastReceiver";
	
	public NetworkBroadcastReceiver()
	{
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null)
		{
			Log.d(TAG, cm.getActiveNetworkInfo().getTypeName());
		}
	}
}
