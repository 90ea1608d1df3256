package no.pelrirel.webatlas.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tile servers: one loopback HTTP server that answers the default tiles
 * (tiles/<quadkey>.png?s=<scheme>, reached through the JVM's proxy settings, as WAMapTile names a
 * fixed host), the cloud and pad servers (?quadkey=<quadkey>.png with layers, or style,
 * wmsidsandlayers and tilesource) and WMS GetMap (LAYERS and BBOX). Each answer is a 256x256 PNG
 * in one colour computed from the layer and the tile (quadkey or BBOX); with TRANSPARENT=TRUE only
 * the tile's middle is coloured and the rest is transparent. A request it cannot read gets 400.
 */
public class TileServerStub {

	private final HttpServer server;

	/** Every request URI received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public TileServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** The URL of a path on this server, for the cloud, pad and WMS requests. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The opaque colour (0xAARRGGBB) of a layer's tile. */
	public static int colour(String layer, String tile) {
		int h = (layer + "|" + tile).hashCode() * 0x9E3779B1;
		h ^= h >>> 15;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		return 0xFF000000 | h;
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0].toUpperCase(), kv.length > 1 ? kv[1] : "");
			}
		}
		String layer = null, tile = null;
		String path = uri.getPath();
		if (path.matches(".*/tiles/[0-3]+\\.png") && q.containsKey("S")) {
			layer = "s=" + q.get("S");
			tile = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
		} else if (q.containsKey("QUADKEY") && q.get("QUADKEY").matches("[0-3]+\\.png")) {
			tile = q.get("QUADKEY").replace(".png", "");
			layer = q.containsKey("LAYERS") ? q.get("LAYERS")
					: q.get("STYLE") + "/" + q.get("WMSIDSANDLAYERS") + "/" + q.get("TILESOURCE");
		} else if ("GetMap".equals(q.get("REQUEST")) && q.containsKey("LAYERS") && q.containsKey("BBOX")
				&& q.get("BBOX").matches("(-?[0-9.E-]+,){3}-?[0-9.E-]+")) {
			layer = q.get("LAYERS");
			tile = q.get("BBOX");
		}
		if (tile == null) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(colour(layer, tile), true));
		if ("TRUE".equals(q.get("TRANSPARENT")))
			g.fillRect(64, 64, 128, 128);
		else
			g.fillRect(0, 0, 256, 256);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream body = exchange.getResponseBody()) {
			png.writeTo(body);
		}
	}
}
