// Stand-in tile server for the tests and the start; it is not part of the app. An HTTP server on
// 127.0.0.1 at an ephemeral port: GET /<z>/<x>/<y>.png answers a 256 x 256 PNG drawn in one
// colour that differs from tile to tile, and 404 for a tile outside 0..2^z-1 or any other path.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern TILE_PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	private final HttpServer server;

	/** The paths asked for, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** The User-Agent header of each request. */
	public final List<String> userAgents = new CopyOnWriteArrayList<String>();

	public TileServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The opaque colour of tile z/x/y. */
	public static int colorOf(int z, int x, int y) {
		int hash = ((z * 1000003) ^ (x * 7919) ^ (y * 104729)) * 0x9E3779B1;
		return 0xFF000000 | (hash >>> 8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
		Matcher m = TILE_PATH.matcher(path);
		byte[] body = null;
		if (m.matches()) {
			int z = Integer.parseInt(m.group(1));
			int x = Integer.parseInt(m.group(2));
			int y = Integer.parseInt(m.group(3));
			if (z < 31 && x < (1 << z) && y < (1 << z))
				body = png(colorOf(z, x, y));
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static byte[] png(int argb) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++)
				image.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
