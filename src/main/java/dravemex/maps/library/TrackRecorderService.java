/*
 * Runs as a bound, sticky Android service that feeds device locations into a TrackDataProvider and
 * notifies connected clients over Messenger IPC. onCreate builds the location listener and data
 * provider, loads MapsConfiguration, and starts a timer that re-registers the listener every
 * minute with update settings read from the configuration. Each location arriving through
 * onLocation is stored first and then signalled to every registered client as an MSG_SET_VALUE
 * message with no payload. Clients join and leave by sending register and unregister messages
 * whose replyTo messenger is kept in the clients list.
 */
package dravemex.maps.library;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class TrackRecorderService extends Service implements LocationHandler {

  private static final String TAG = "TrackRecorderService";
	
	/**
	 * Created while the service is constructed, so it posts to the thread that built the service;
	 * the timer task uses it to leave the Timer thread before touching the listener.
	 */
	private final Handler handler = new Handler();

	private MapsLocationListener locationListener;

	private TrackDataProvider currentTrackDataProvider;

	/**
	 * Reply messengers of bound clients; entries are added and removed through IncomingHandler,
	 * and updateClients drops any whose send fails.
	 */
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	final Messenger messenger = new Messenger(new IncomingHandler());

	private final Timer timer = new Timer();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new MapsLocationListener(this, lm);
		currentTrackDataProvider = openTrackDataProvider();
		try {
			MapsConfiguration.initialize(this);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		// The first run is after 1000 ms and then every 60000 ms; this class registers the
		// listener only through this task.
		timer.schedule(resetLocationListenerTimerTask, 1000, 60000);
		
	}

	private TrackDataProvider openTrackDataProvider() {
		return new TrackDataProvider(getApplicationContext());
	}

	private final TimerTask resetLocationListenerTimerTask = new TimerTask() {
		@Override
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					resetLocationListener();
				}
			});
		}
	};

	/**
	 * Reading the configuration again on each run lets changed update settings take effect within
	 * a minute.
	 */
	private void resetLocationListener() {
		locationListener.unregister();
    registerLocationListeners();
	}

	private void registerLocationListeners() {
		// The fallback values of 5 stay in use if a setting cannot be read or parsed; if only the
		// distance fails, the parsed time is kept.
		long minTime = 5;
		float minDistance = 5;
		try {
			String updateTimeStr = MapsConfiguration.getLocationUpdateTime();
			minTime = Long.parseLong(updateTimeStr);
			String updateDistanceStr = MapsConfiguration.getLocationUpdateDistance();
			minDistance = Float.parseFloat(updateDistanceStr);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		locationListener.registerForUpdates(minTime, minDistance);
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it has been killed.
    return START_STICKY;
  }

	@Override
	public void onDestroy() {
		// The timer is cancelled first so no further re-registration is scheduled while the
		// listener is unregistered and the provider closed.
		this.timer.cancel();
		locationListener.unregister();
		currentTrackDataProvider.close();
	}

	@Override
	public void onLocation(Location location) {
		// The point is stored before clients are signalled, so the track data already holds it
		// when they get MSG_SET_VALUE.
		currentTrackDataProvider.updateLocation(location);
		updateClients();
	}

	private void updateClients() {
		for (int i = clients.size() - 1; i >= 0; i--) {
			try {
				// A new Message is obtained for each client because a Message can be sent only
				// once.
				clients.get(i).send(Message.obtain(null, MSG_SET_VALUE, 0, 0));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				clients.remove(i);
			}
		}
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				clients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				clients.remove(msg.replyTo);
				break;
			// Any client can send MSG_SET_VALUE to make the service signal every registered
			// client, itself included.
			case MSG_SET_VALUE:
				updateClients();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

}
