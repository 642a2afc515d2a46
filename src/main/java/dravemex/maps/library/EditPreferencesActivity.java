/*
 * Shows the app's preference screen from R.xml.preferences and keeps five preferences' summaries
 * showing their current stored values. The summaries are all refreshed in onResume, and afterwards
 * only the changed key is refreshed by the change listener, which is registered in onResume and
 * removed in onPause. Clicks on the configure-maps, about and help entries open
 * ConfigureMapsActivity or a dialog whose WebView shows a bundled HTML page.
 */
package dravemex.maps.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

public class EditPreferencesActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int ID_ABOUT_DIALOG = 0;
	private static final int ID_HELP_DIALOG = 1;
	/**
	 * Keys of the clickable entries in the preference XML that onPreferenceTreeClick matches.
	 */
	private static final String KEY_CONFIGURE_MAPS = "KEY_CONFIGURE_MAPS";
	private static final String KEY_ABOUT = "KEY_ABOUT";
	private static final String KEY_HELP = "KEY_HELP";
	private EditTextPreference locationUpdateTimePref;
	private EditTextPreference locationUpdateDistancePref;
	private ListPreference cachingRulesPref;
	private EditTextPreference cacheUpdateDaysPref;
	private ListPreference gpsRulesPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		// These casts require the XML to declare each key with the matching preference type; the
		// fields are only used by the summary setters.
		locationUpdateTimePref =
			(EditTextPreference)getPreferenceScreen().findPreference("KEY_LOCATION_UPDATE_TIME");
		locationUpdateDistancePref = 
			(EditTextPreference)getPreferenceScreen().findPreference("KEY_LOCATION_UPDATE_DISTANCE");
		cachingRulesPref = 
			(ListPreference)getPreferenceScreen().findPreference("KEY_CACHING_RULES");
		cacheUpdateDaysPref = 
			(EditTextPreference)getPreferenceScreen().findPreference("KEY_UPDATE_MAP_DAYS");
		gpsRulesPref = (ListPreference)getPreferenceScreen().findPreference("KEY_GPS_RULES");
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Entries without a key are skipped; for a matching key the action runs, and the click is
		// still passed to the superclass.
		if (preference.getKey() != null) {
			if (preference.getKey().equals(KEY_CONFIGURE_MAPS))
				onConfigureMaps();
		
			if (preference.getKey().equals(KEY_ABOUT))
				onAbout();
			
			if (preference.getKey().equals(KEY_HELP))
				onHelp();
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each stored key updates only its own summary, so changing the update time touches only
		// that summary.
		if (key.equals("KEY_LOCATION_UPDATE_TIME"))
			setKeyLocationUpdateTimeSummary(sharedPreferences);
		if (key.equals("KEY_LOCATION_UPDATE_DISTANCE"))
			setKeyLocationUpdateDistanceSummary(sharedPreferences);
		if (key.equals("KEY_UPDATE_MAP_DAYS"))
			setKeyUpdateMapDays(sharedPreferences);
		if (key.equals("KEY_CACHING_RULES"))
			setKeyCachingRulesSummary(sharedPreferences);
		if (key.equals("KEY_GPS_RULES"))
			setKeyGpsRulesSummary(sharedPreferences);
	}

	private void setKeyUpdateMapDays(SharedPreferences sharedPreferences) {
		// The defaults shown when nothing is stored are "120" days here, "5" meters and "5"
		// seconds for the location keys, and an empty string for the two list preferences.
		cacheUpdateDaysPref.setSummary("Current : " + 
				sharedPreferences.getString("KEY_UPDATE_MAP_DAYS", "120") + " days");
	}

	private void setKeyCachingRulesSummary(SharedPreferences sharedPreferences) {
		cachingRulesPref.setSummary("Current : " + 
				sharedPreferences.getString("KEY_CACHING_RULES", ""));
	}

	private void setKeyLocationUpdateDistanceSummary(
			SharedPreferences sharedPreferences) {
		locationUpdateDistancePref.setSummary("Current : " + 
				sharedPreferences.getString("KEY_LOCATION_UPDATE_DISTANCE", "5") + " meters");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Summaries are rebuilt on every resume because changes made while paused produce no
		// callbacks.
		setKeyLocationUpdateTimeSummary(getPreferenceScreen().getSharedPreferences());
		setKeyLocationUpdateDistanceSummary(getPreferenceScreen().getSharedPreferences());
		setKeyCachingRulesSummary(getPreferenceScreen().getSharedPreferences());
		setKeyUpdateMapDays(getPreferenceScreen().getSharedPreferences());
		setKeyGpsRulesSummary(getPreferenceScreen().getSharedPreferences());
		// The listener is registered only after the summaries are set, and it is removed again in
		// onPause.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}

	private void setKeyGpsRulesSummary(SharedPreferences sharedPreferences) {
		gpsRulesPref.setSummary("Current : " + 
				sharedPreferences.getString("KEY_GPS_RULES", ""));
	}

	private void setKeyLocationUpdateTimeSummary(
			SharedPreferences sharedPreferences) {
		locationUpdateTimePref.setSummary("Current : " + 
				sharedPreferences.getString("KEY_LOCATION_UPDATE_TIME", "5") + " seconds");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void onAbout() {
		showDialog(ID_ABOUT_DIALOG);
	}
	
	private void onHelp() {
		showDialog(ID_HELP_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id, so each WebView is created and loads its page once
		// and is reused on later showings.
		Dialog dialog = null;
		switch(id) {
		case ID_ABOUT_DIALOG:
		    WebView webView = new WebView(this);
		    webView.setPadding(10, 10, 10, 10);
		    // The about page is read from the app's assets folder.
		    webView.loadUrl("file:///android_asset/about.html");
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.about_maps))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(webView)
            .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
           .create();
		break;
		case ID_HELP_DIALOG:
		    WebView helpWebView = new WebView(this);
		    helpWebView.setPadding(10, 10, 10, 10);
		    helpWebView.loadUrl("file:///android_asset/help.html");
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.menu_help))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(helpWebView)
            .setNeutralButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
           .create();
		break;
		default:
            // Ids not handled here go to the superclass.
            dialog = super.onCreateDialog(id);
    		break;
		}
		return dialog;
	}
	
	private void onConfigureMaps() {
		Intent intent = new Intent(this, ConfigureMapsActivity.class);
		// Request code 0; this class does not override onActivityResult.
		startActivityForResult(intent, 0);
	}
}
