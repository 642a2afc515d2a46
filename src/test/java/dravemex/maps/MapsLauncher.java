package dravemex.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import dravemex.maps.library.Fixtures;
import dravemex.maps.library.LayeredMapView;
import dravemex.maps.library.MapsConfiguration;
import dravemex.maps.library.MapsConstants;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.TileServer;

/**
 * The start, run with "mvn -q test -Dtest=MapsLauncher": Robolectric hosts MapsActivity with a map
 * source on the tile server stand-in, and the activity's window is drawn to target/maps-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsLauncher {

	@Test
	public void start() throws Exception {
		TileServer tileServer = new TileServer();
		File folder = new File("target/maps-launcher").getAbsoluteFile();
		folder.mkdirs();
		Fixtures.addMap(folder, "Local tiles", tileServer.baseUrl(), MapsConstants.IN_FILES_CACHER, true);
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();

		// The host draws the map, which asks for its tiles, until every tile on screen is shown.
		final LayeredMapView mapView = (LayeredMapView) activity.findViewById(R.id.osmMapView);
		Fixtures.idleUntil(() -> {
			Bitmap map = Fixtures.draw(mapView);
			for (int x = 0; x < map.getWidth(); x += 16)
				for (int y = 0; y < map.getHeight(); y += 16)
					if (map.getPixel(x, y) == 0)
						return false;
			return true;
		});

		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File file = new File("target/maps-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Map screen: " + file + ", active map: " + MapsConfiguration.getActiveMapId()
				+ ", zoom level: " + mapView.getZoomLevel());
		tileServer.stop();
	}
}
