/*
 * Runs the map screen on top of the shared map activity base, with track recording switched off, a
 * banner ad view and an upgrade prompt. On a fresh start it shows a dialog whose body is an HTML
 * asset loaded into a WebView. The dialog's upgrade button and the remove-ads menu item both open
 * a store search intent. The options menu toggles the GPS details panel and titles the magnify
 * item from the map's current state. When a GPX file name comes back from another activity, it is
 * saved in the configuration, the current track is deleted and a background parse task imports the
 * file while a progress dialog shows.
 */
package dravemex.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import dravemex.maps.library.GpxParseTask;
import dravemex.maps.library.GpxParser;
import dravemex.maps.library.MapsActivityBase;
import dravemex.maps.library.MapsConfiguration;
import dravemex.maps.library.RefreshHandler;
import dravemex.maps.library.TrackDataProvider;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MapsActivity extends MapsActivityBase implements RefreshHandler {

    private AdView adView;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_BUY_FULL_VERSION = 8;
    /**
     * Request code matched in onActivityResult to recognise the returned GPX file choice.
     */
    private static final int RESULT_GET_GPX_FILE_NAME = 1000;

    private GpxParser gpxParser;
    private TrackDataProvider trackDataProvider;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapController.setRecordingEnabled(false);

        // The parser is built on the same provider that addTrack uses to delete the current track,
        // so both work on one track store.
        trackDataProvider = new TrackDataProvider(this);
        gpxParser = new GpxParser(trackDataProvider);

        // A non-null saved state means the activity is being recreated, for example after a
        // rotation, so the prompt appears only on a first launch.
        if (savedInstanceState == null) {
            showAdDialog();
        }
    }

    private void showAdDialog() {
        showDialog(DIALOG_BUY_FULL_VERSION);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            // custom dialog
            case DIALOG_BUY_FULL_VERSION:

                WebView ad = new WebView(this);
                ad.setPadding(10, 10, 10, 10);
                try {
                    // If the asset cannot be opened, the dialog still appears, with an empty web
                    // view.
                    String adHtml = readTextFile(getAssets().open("advertisement.html"));
                    ad.loadData(adHtml, "text/html", "utf-8");
                } catch (IOException e) {

                    e.printStackTrace();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MapsActivity.this)
                        .setTitle(getResources().getString(R.string.full_version))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(ad)
                        .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                onRemoveAds();
                            }
                        })
                        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {

                            // The later button does nothing beyond the dialog's default dismissal.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                dialog = dialogBuilder.create();
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks until read returns -1, then decodes the
     * bytes with the platform default charset through toString. On an IOException the bytes read
     * so far are returned.
     */
    private String readTextFile(InputStream inputStream) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {

            while ((len = inputStream.read(buf)) != -1) {

                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    @Override
    protected void initializeAdView() {

        adView = (AdView) findViewById(R.id.adview);

        // Initiate a generic request to load it with an ad
        AdRequest request = new AdRequest();
        adView.loadAd(request);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The cache item is enabled only while the configuration reports caching as on.
        menu.findItem(R.id.cache_menu_item).setEnabled(MapsConfiguration.isCachingEnabled());

        if (mapView.isMagnified()) {

            menu.findItem(R.id.magnify_map_menu_item).setTitle(R.string.menu_reset_magnification);
        }
        else {

            menu.findItem(R.id.magnify_map_menu_item).setTitle(R.string.menu_magnify_map);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays false for the two items handled here; any other id takes the base class's answer.
        boolean bReturn = false;

        switch (item.getItemId()) {

            case R.id.menu_item_show_gps:

                if (gpsDetailsView.getVisibility() == View.VISIBLE) {

                    onHideGpsDetails();
                }
                else {

                    onShowGpsDetails();
                }
                break;

            case R.id.remove_ads_menu_item:

                onRemoveAds();
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Only this request code is forwarded to the base class's onActivityResult.
            case RESULT_GET_GPX_FILE_NAME: {

                if (data != null) {

                    // Expects the result extras to carry the chosen path under the key "FILE".
                    Bundle bundle = data.getExtras();
                    String fileName = bundle.getString("FILE");

                    // Stored before the import starts, so the configuration names the file even
                    // while parsing is still running.
                    MapsConfiguration.setGpxFileName(fileName);
                    addTrack(fileName);

                }

                super.onActivityResult(requestCode, resultCode, data);

            }

        }
    }

    /**
     * Deletes the current track first, so the imported file replaces it rather than adding to it.
     * The parse task gets the parser, the file name, the progress dialog, the provider and this
     * activity as its refresh handler.
     */
    public void addTrack(String fileName) {

        trackDataProvider.deleteTrack(trackDataProvider.getCurrentTrackId());

        ProgressDialog dialog = ProgressDialog.show(
                this,
                getResources().getText(R.string.gpx_import_dialog_title),
                getResources().getText(R.string.gpx_import_dialog_context));

        GpxParseTask parseTask = new GpxParseTask();
        parseTask.execute(gpxParser, fileName, dialog, trackDataProvider, this);
    }

    private void onRemoveAds() {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pname:com.dravemex.maps"));
        startActivity(browserIntent);
    }

    /**
     * Callback from RefreshHandler; this activity passes itself to the parse task but takes no
     * action here.
     */
    @Override
    public void onRefresh() {

    }

}
