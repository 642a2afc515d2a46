package dravemex.maps.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs on the first start: copies the tiles bundled in assets/osm/ ("osm/z/x/y.png") into the
 * OSM cache folder, named as InFileTilesCache names its files, then dismisses the progress dialog.
 */
public class CopyOsmTilesTask extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "CopyOsmTilesTask";
	private static final String ASSETS_FOLDER = "osm";

	private ProgressDialog progressDialog;
	private String cachePath;

	/**
	 * Runs on the calling thread, before initialize selects the active map, so the path is the
	 * default OSM cache folder.
	 */
	@Override
	protected void onPreExecute() {
		cachePath = MapsConfiguration.getActiveCachePath();
	}

	@Override
	protected Object doInBackground(Object... params) {
		Context context = (Context) params[0];
		progressDialog = (ProgressDialog) params[1];
		try {
			copyFolder(context.getAssets(), ASSETS_FOLDER);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}

	/**
	 * AssetManager.list gives a folder's first level on a device, and the relative paths of all
	 * its files on some other hosts; a name that cannot be opened is a folder and is walked too.
	 */
	private void copyFolder(AssetManager assets, String folder) throws IOException {
		for (String name : assets.list(folder)) {
			String assetPath = folder + "/" + name;
			InputStream in;
			try {
				in = assets.open(assetPath);
			} catch (IOException e) {
				copyFolder(assets, assetPath);
				continue;
			}
			InFileTilesCache.saveBufferToFile(FileUtils.readStream(in), cachePath
					+ assetPath.substring(ASSETS_FOLDER.length() + 1) + MapsConfiguration.getTilePostfix());
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
