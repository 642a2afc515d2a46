/*
 * Background task that parses a GPX file and stores the track. Then, on the UI thread, it triggers
 * a refresh on success and dismisses the progress dialog.
 */
package dravemex.maps.library;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class GpxParseTask extends AsyncTask<Object, Object, Boolean> {

    ProgressDialog progressDialog;
    Track track;
    TrackStorage trackStorage;
    private RefreshHandler refreshHandler;

    @Override
    protected Boolean doInBackground(Object... params) {
	// The params are positional: parser, file name, progress dialog, storage, refresh handler. A
	// value of the wrong type makes its cast throw.
	GpxParser gpxParser = (GpxParser) params[0];
	String gpxFileName = (String) params[1];

	progressDialog = (ProgressDialog) params[2];
	trackStorage = (TrackStorage) params[3];
	refreshHandler = (RefreshHandler) params[4];

	try {
	    track = gpxParser.parse(gpxFileName);
	    trackStorage.addTrack(track);
	} catch (Exception ex) {
	    return false;
	}

	return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
	if (result) {
	    refreshHandler.onRefresh();
	}

	try {
	    if (progressDialog.isShowing()) {
		progressDialog.dismiss();
	    }
	} catch (Exception ex) {
	}
    };
}
