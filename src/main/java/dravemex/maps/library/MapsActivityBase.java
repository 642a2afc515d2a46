package dravemex.maps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import dravemex.maps.library.filebrowser.FileBrowserActivity;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * The map screen. It creates the map view's controller and joins it to the zoom buttons, the
 * indicators, the GPS details, the menu and the quick actions.
 */
public class MapsActivityBase extends Activity implements TileQueueSizeWatcher, UIHandler {
	private static final String TAG = "MapsActivityBase";
	private static final int RESULT_GET_GPX_FILE_NAME = 1000;
	private static final int MIN_ZOOM_LEVEL = 0;
	private static final int MAX_ZOOM_LEVEL = 18;

	protected MapControllerBase mapController;
	protected LayeredMapView mapView;
	protected View gpsDetailsView;
	private Button zoomInButton;
	private Button zoomOutButton;
	private TextView zoomPosTextView;
	private TextView remoteQueueTextView;
	private TextView autofollowIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MapsConfiguration.mainActivityClass = getClass();
		MapsConfiguration.recorderServiceName = TrackRecorderService.class.getName();
		try {
			MapsConfiguration.initialize(this);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		if (MapsConfiguration.isScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		mapView = (LayeredMapView) findViewById(R.id.osmMapView);
		mapController = new MapControllerBase(mapView, this, this, this);
		mapView.setController(mapController);
		mapView.setZoom(MapsConfiguration.getZoomLevel());
		mapView.setCenterX(MapsConfiguration.getCenterX());
		mapView.setCenterY(MapsConfiguration.getCenterY());
		if (MapsConfiguration.isMagnified())
			mapController.zoomX2();
		mapController.startThreads();
		mapController.reloadTracks();

		zoomInButton = (Button) findViewById(R.id.zoomInButton);
		zoomOutButton = (Button) findViewById(R.id.zoomOutButton);
		zoomPosTextView = (TextView) findViewById(R.id.zoomPosTextView);
		remoteQueueTextView = (TextView) findViewById(R.id.remoteQueueTextView);
		autofollowIndicator = (TextView) findViewById(R.id.autofollowIndicator);
		gpsDetailsView = findViewById(R.id.gpsDetailsView);
		if (MapsConfiguration.isShowGpsInfo())
			onShowGpsDetails();
		showZoomLevel();

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onZoomIn();
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onZoomOut();
			}
		});
		findViewById(R.id.quickActionsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onQuickActions(v);
			}
		});
		findViewById(R.id.hideGpsInfoButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onHideGpsDetails();
			}
		});

		initializeAdView();
	}

	/**
	 * Hook for a subclass that shows an ad view.
	 */
	protected void initializeAdView() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MapsConfiguration.reloadAutofollow();
		MapsConfiguration.reloadCacheAutoUpdate();
		showAutofollow();
		mapController.setQueueFromArray(MapsConfiguration.getTilesQueue());
		mapController.resumeCaching();
		mapController.initializeGpsListener();
		mapController.reportQueueSize();
	}

	@Override
	protected void onPause() {
		MapsConfiguration.saveTilesQueue(mapController.getQueueAsArray());
		mapController.resetCacheQueue();
		mapController.pauseCaching();
		mapController.onPause();
		MapsConfiguration.setCenterX(mapView.getCenterX());
		MapsConfiguration.setCenterY(mapView.getCenterY());
		MapsConfiguration.setZoomLevel(mapView.getZoomLevel());
		MapsConfiguration.setMagnified(mapView.isMagnified());
		MapsConfiguration.saveEdits();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapController.stopThreads();
		mapController.closeTracksDb();
		try {
			MapsConfiguration.closeDb();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroy();
	}

	public void onShowGpsDetails() {
		gpsDetailsView.setVisibility(View.VISIBLE);
	}

	public void onHideGpsDetails() {
		gpsDetailsView.setVisibility(View.GONE);
	}

	public void onZoomIn() {
		if (mapView.getZoomLevel() < MAX_ZOOM_LEVEL) {
			zoomInButton.setEnabled(false);
			zoomOutButton.setEnabled(false);
			mapController.animateZoomIn(mapView.getZoomLevel() + 1);
		}
	}

	public void onZoomOut() {
		if (mapView.getZoomLevel() > MIN_ZOOM_LEVEL) {
			zoomInButton.setEnabled(false);
			zoomOutButton.setEnabled(false);
			mapController.animateZoomOut(mapView.getZoomLevel() - 1);
		}
	}

	public void enableZoomIn() {
		showZoomLevel();
	}

	public void enableZoomOut() {
		showZoomLevel();
	}

	private void showZoomLevel() {
		zoomInButton.setEnabled(mapView.getZoomLevel() < MAX_ZOOM_LEVEL);
		zoomOutButton.setEnabled(mapView.getZoomLevel() > MIN_ZOOM_LEVEL);
		zoomPosTextView.setText(Integer.toString(mapView.getZoomLevel()));
	}

	public void onSizeChanged(int queueSize, int cacheSize) {
		remoteQueueTextView.setText(Integer.toString(queueSize));
	}

	/**
	 * Fills the GPS details; speed and distance are in km/h and km, or mi/h and mi.
	 */
	public void onLocation(Location location) {
		if (location == null)
			return;
		boolean isMetric = MapsConfiguration.isUseMetric();
		TrackRecorder trackRecorder = mapController.getTrackRecorder();
		setText(R.id.gpsLatLonTextView, GpsUtility.getLatLonFormattedText(location.getLongitude(), location.getLatitude()));
		setText(R.id.gpsSpeedTextView, TextFormatUtils.decimalFormat1.format(location.getSpeed() * (isMetric ? 3.6 : 2.2369363)));
		setText(R.id.gpsSpeedUnitsTextView, getString(isMetric ? R.string.kmh : R.string.mih));
		setText(R.id.gpsAltitudeTextView, TextFormatUtils.decimalFormat1.format(location.getAltitude()));
		setText(R.id.gpsTimeTextView, TextFormatUtils.dateFormat.format(new Date(location.getTime())));
		setText(R.id.gpsDistanceTextView, TextFormatUtils.decimalFormat1.format(trackRecorder.getDistance() / (isMetric ? 1000 : 1609.344)));
		setText(R.id.gpsDistanceUnitsTextView, getString(isMetric ? R.string.km : R.string.mi));
		setText(R.id.gpsDurationTextView, DateUtils.formatElapsedTime(trackRecorder.getDuration() / 1000));
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	public void resetAutofollow() {
		MapsConfiguration.setAutofollow(false);
		showAutofollow();
	}

	private void showAutofollow() {
		autofollowIndicator.setText(MapsConfiguration.isAutofollow() ? R.string.autofollow : R.string.dont_follow);
	}

	public void refreshView() {
		mapView.invalidate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.update_menu_item:
			mapController.updateCurrentCache();
			return true;
		case R.id.cache_menu_item:
			onCacheMap();
			return true;
		case R.id.location_menu_item:
			mapController.onLocation();
			return true;
		case R.id.select_map_menu_item:
			onSelectMap();
			return true;
		case R.id.clear_queue_menu_item:
			mapController.clearCacheQueue();
			return true;
		case R.id.magnify_map_menu_item:
			mapController.zoomX2();
			MapsConfiguration.setMagnified(mapView.isMagnified());
			return true;
		case R.id.help_menu_item:
			WebView helpWebView = new WebView(this);
			helpWebView.loadUrl("file:///android_asset/help.html");
			new AlertDialog.Builder(this).setTitle(R.string.menu_help).setView(helpWebView)
					.setNeutralButton(R.string.close, null).show();
			return true;
		case R.id.preferences_menu_item:
			startActivity(new Intent(this, EditPreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers the deeper zoom levels down to which the tiles on screen are cached.
	 */
	private void onCacheMap() {
		final Integer[] levels = new Integer[MAX_ZOOM_LEVEL - mapView.getZoomLevel()];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = mapView.getZoomLevel() + i + 1;
		}
		new AlertDialog.Builder(this).setTitle(R.string.menu_save_map)
				.setAdapter(new ArrayAdapter<Integer>(this, R.layout.cache_level_item_layout, R.id.labelTextView, levels),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mapController.cacheCurrentMap(levels[which]);
							}
						}).show();
	}

	private void onSelectMap() {
		final ConfigurationDbHelper dbHelper = new ConfigurationDbHelper(this);
		final Cursor mapsCursor = dbHelper.getAllMaps();
		new AlertDialog.Builder(this).setTitle(R.string.menu_select_map)
				.setAdapter(new SimpleCursorAdapter(this, R.layout.map_selector_item_layout, mapsCursor,
						new String[] { "title", "cache" }, new int[] { R.id.mapNameTextView, R.id.mapCachePathTextView }) {
					@Override
					public View newView(Context context, Cursor cursor, ViewGroup parent) {
						return new MapsSelectorItemView(context);
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mapsCursor.moveToPosition(which);
						MapsConfiguration.setActiveMap(mapsCursor.getLong(mapsCursor.getColumnIndex("_id")));
						mapController.resetCacheQueue();
						mapController.clearMemoryCache();
						mapView.invalidate();
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mapsCursor.close();
						dbHelper.close();
					}
				}).show();
	}

	private void onQuickActions(View anchor) {
		QuickActionPopup popup = new QuickActionPopup(anchor);
		popup.setAnchor(anchor);
		addQuickAction(popup, R.string.tracks, new Runnable() {
			public void run() {
				onTracks();
			}
		});
		addQuickAction(popup, R.string.search, new Runnable() {
			public void run() {
				onSearch();
			}
		});
		addQuickAction(popup, MapsConfiguration.isAutofollow() ? R.string.disableAutofollow : R.string.enableAutofollow,
				new Runnable() {
					public void run() {
						MapsConfiguration.setAutofollow(!MapsConfiguration.isAutofollow());
						showAutofollow();
					}
				});
		if (mapController.isRecordingEnabled()) {
			if (mapController.isRecording()) {
				addQuickAction(popup, R.string.stop, new Runnable() {
					public void run() {
						onStopRecording();
					}
				});
			} else {
				addQuickAction(popup, R.string.record, new Runnable() {
					public void run() {
						mapController.startRecording(TrackRecorderService.class);
					}
				});
			}
		}
		popup.showQuickAction(anchor);
	}

	private void addQuickAction(final QuickActionPopup popup, int title, final Runnable action) {
		QuickActionButton button = new QuickActionButton();
		button.setTitle(getString(title));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				action.run();
			}
		});
		popup.addButton(button);
	}

	/**
	 * The stored tracks, each selected or not for the map, with manage and load; closing the
	 * dialog redraws the selected tracks.
	 */
	private void onTracks() {
		new AlertDialog.Builder(this).setTitle(R.string.tracks)
				.setView(new ManageTracksDialog(this, mapController.getTrackDataProvider()))
				.setPositiveButton(R.string.close, null)
				.setNeutralButton(R.string.manage, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MapsActivityBase.this, ManageGpsTracksActivity.class));
					}
				}).setNegativeButton(R.string.load_more_tracks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(MapsActivityBase.this, FileBrowserActivity.class),
								RESULT_GET_GPX_FILE_NAME);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						mapController.reloadTracks();
					}
				}).show();
	}

	private void onSearch() {
		final SearchMapDialog searchMapDialog = new SearchMapDialog(this);
		new AlertDialog.Builder(this).setTitle(R.string.search).setView(searchMapDialog)
				.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> params = searchMapDialog.getSearchParams();
						try {
							Double latitude = Double.valueOf(params.get("Lat"));
							Double longitude = Double.valueOf(params.get("Lon"));
							mapController.centerMapTo(longitude, latitude);
							mapController.setSearchResult(longitude, latitude);
						} catch (NumberFormatException e) {
							Toast.makeText(MapsActivityBase.this, R.string.error, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Stops recording, then offers to name and describe the recorded track.
	 */
	private void onStopRecording() {
		mapController.stopRecording(TrackRecorderService.class);
		TrackDataProvider trackDataProvider = mapController.getTrackDataProvider();
		long trackId = trackDataProvider.getLastTrackId();
		final RenameTrackDialog renameTrackDialog = new RenameTrackDialog(this);
		renameTrackDialog.setParams(trackDataProvider.getTrackName(trackId),
				trackDataProvider.getTrackDescription(trackId), trackId);
		new AlertDialog.Builder(this).setTitle(R.string.gps_track).setView(renameTrackDialog)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RenameTrackDialog.RenameParams params = renameTrackDialog.getRenameParams();
						mapController.renameLastTrack(params.name, params.description, params.id);
						mapController.reloadTracks();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
