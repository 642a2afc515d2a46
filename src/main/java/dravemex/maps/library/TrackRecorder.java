/*
 * Starts and stops track recording from an Activity. start launches the recording service, opens a
 * new track in TrackDataProvider, tells the track view, shows an ongoing notification and binds to
 * the service. Once connected, it registers its own Messenger with the service, and each
 * MSG_SET_VALUE reply makes the UI handler redraw from the last good location. stop unbinds first,
 * so the unregister message goes out before the service is stopped, then closes the track.
 * Distance and duration come from the database only while the service is found running.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;

public class TrackRecorder {

	private final Activity				context; 
	private final UIHandler uiHandler;
	private final TrackDataProvider trackDataProvider;
	private final NotificationManager notificationManager;
	private final MapsLocationListener locationListener;
	private TrackView trackView;
	/**
	 * True only after bindService succeeded and until unbindFromService runs.
	 */
	private boolean isBound;
	/**
	 * The recorder service's Messenger once the binding is connected, else null.
	 */
	private Messenger service;

	/**
	 * The service sends MSG_SET_VALUE after it stores a fix; the screen then shows the last fix
	 * again with the stored distance and duration.
	 */
	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TrackRecorderService.MSG_SET_VALUE)
				uiHandler.onLocation(locationListener.getLastGoodLocation());
		}
	});

	/**
	 * Registers on connect so that the service holds this client's replyTo Messenger for its
	 * updates.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			send(TrackRecorderService.MSG_REGISTER_CLIENT);
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	
	public TrackRecorder(Activity context, UIHandler aUiHandler, Class<?> trackRecordingServiceClass)
	{
		this.context = context;
		this.uiHandler = aUiHandler;
	    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    trackDataProvider = new TrackDataProvider(context);
	    locationListener = new MapsLocationListener(null, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	    // Binds when created while the service runs; isRecording queries the running services
	    // again on each call.
	    if (isRecordingServiceRunning())
	    	bindToService();
	}

	private void bindToService()
	{
		// Flag 0 means binding does not create the service; the connection comes up only when the
		// service is started, as in start or an already running recording.
		isBound = context.bindService(new Intent().setClassName(context, MapsConfiguration.getRecorderServiceName()), connection, 0);
	}

	/**
	 * Attaches messenger as replyTo so the service knows where to send updates; service has to be
	 * non-null when this is called.
	 */
	private void send(int what)
	{
		Message message = Message.obtain(null, what);
		message.replyTo = messenger;
		try {
			service.send(message);
		} catch (RemoteException e) {
			// The service is gone, and with it its list of clients.
		}
	}
	
	/**
	 * Compares the class name of each running service with the configured recorder name, so a
	 * recorder started by another instance also counts.
	 */
	private boolean isRecordingServiceRunning()
	{
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for(int i = 0; i < services.size(); i++)
		{
			ActivityManager.RunningServiceInfo info = services.get(i);
			if(MapsConfiguration.getRecorderServiceName().equals(info.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * setTrackView has to be called before start or stop, since both call the track view.
	 */
	public void start(Class<?> trackRecordingServiceClass) 
	{		
		context.startService(new Intent(context, trackRecordingServiceClass));
		trackDataProvider.startTrack();
		trackView.startTrack();
		showNotification();
		bindToService();
	}
    
    /**
     * Uses the same notification id as showNotification, so cancel removes the recording notice.
     */
    public void stop(Class<?> trackRecordingServiceClass) 
    {
		unbindFromService();
		context.stopService(new Intent(context, trackRecordingServiceClass));
		trackDataProvider.stopTrack();
		trackView.stopTrack();
		notificationManager.cancel(R.string.app_name);
    }
	
	private void showNotification() {
		
        CharSequence text = "Recording track...";
        
        Notification notification = new Notification(R.drawable.navigation_mark, text, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MapsConfiguration.mainActivityClass), 0);
        notification.setLatestEventInfo(context, context.getText(R.string.app_name), text, contentIntent);
        // An ongoing notification stays until stop cancels it and can't be cleared by the user.
        notification.flags += Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(R.string.app_name, notification);
	}
	
	public boolean isRecording()
	{
		return isRecordingServiceRunning();
	}
	
	public Location getLastGoodLocation()
	{
		return null;
	}
	
	public void renameTrack(String mTrackName, String mTrackDescription, long mTrackId)
	{
		trackDataProvider.renameTrack(mTrackId, mTrackName, mTrackDescription);
	}
	
	public TrackDataProvider getDataProvider()
	{
		return trackDataProvider;
	}
	
	/**
	 * Returns 0 while no recording service runs, so a finished track's distance is not reported.
	 */
	public float getDistance()
	{
		float res = 0;
		if (isRecording() == true)
			res = trackDataProvider.getCurrentTrackDistance();

		return res;
	}
	
	public long getDuration()
	{
		long res = 0;
		if (isRecording())
			res = trackDataProvider.getCurrentTrackDuration();
		return res;		
	}
	
	public void setTrackView(CurrentTrackLayer trackView)
	{
		this.trackView = trackView;
	}
	
    /**
     * A second call sends nothing and does not unbind again, because service and isBound are reset
     * here.
     */
    public void unbindFromService() {
    	if (service != null)
    		send(TrackRecorderService.MSG_UNREGISTER_CLIENT);
    	if (isBound)
    		context.unbindService(connection);
    	isBound = false;
    	service = null;
    }
}
