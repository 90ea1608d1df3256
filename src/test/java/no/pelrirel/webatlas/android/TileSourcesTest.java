/*
 * Checks each tile source against TileServerStub. It covers the default layer's request URL, its
 * file cache kept per style, and a style switch; a cached file read instead of fetched; and an
 * MBTiles database with TMS row order. It also covers the cloud and pad server URLs, the TileCache
 * task caps, and WMS GetMap requests with a World Mercator BBOX. Pixels are compared with the
 * colour the server gives each layer and tile, and prepared tiles are solid magenta PNGs.
 */
package no.pelrirel.webatlas.android;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import no.pelrirel.webatlas.stubs.TileServerStub;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TileSourcesTest extends MapTestBase {

	@Test
	public void defaultTilesAreFetchedCachedAndSwitchedWithTheStyle() {
		WALayer layer = new WALayer(WAMapStyle.VECTOR);
		view.addLayer(layer);
		show();
		waitFor("vector tiles", () -> showsTile("s=0", 160, 200));
		String qk = quadKeyAt(160, 200);
		// The default source asks for the quadkey as a PNG, with the vector style as s=0.
		assertTrue(server.requests.contains("http://tilecache.example/tiles/" + qk + ".png?s=0&l=android"));
		File cache = new File(view.getContext().getCacheDir(), "tilecache/0");
		// Cache files sit under one folder per style, 0 for vector and 1 for aerial, each named by
		// its quadkey.
		assertTrue(new File(cache, "0/" + qk).isFile());

		layer.setMapStyle(WAMapStyle.AERIAL);
		waitFor("aerial tiles", () -> showsTile("s=1", 160, 200));
		assertTrue(new File(cache, "1/" + qk).isFile());
	}

	@Test
	public void cachedTileIsReadBackInsteadOfFetched() throws Exception {
		// The file is written before the view is shown, so the first draw finds it.
		int[] tile = startTile();
		String qk = TT.TileXYToQuadKey(tile[0], tile[1], 14);
		File cached = new File(view.getContext().getCacheDir(), "tilecache/0/0/" + qk);
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(png(Color.MAGENTA));
		}
		view.addLayer(new WALayer());
		show();
		waitFor("the cached tile", () -> near(Color.MAGENTA, pixel(160, 207)));
		// More than two requests show that the other tiles were fetched; none of them may name the
		// cached one.
		waitFor("the other tiles", () -> server.requests.size() > 2);
		for (String request : server.requests)
			assertFalse(request, request.contains(qk));
	}

	@Test
	public void mbtilesAreReadWithTmsRowsAndMissesStayEmpty() throws Exception {
		int[] tile = startTile();
		int x = tile[0], y = tile[1];
		File file = new File(view.getContext().getCacheDir(), "offline.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
		// TMS counts rows from the bottom: at level 14, tile row y is stored as 16383 - y.
		db.execSQL("insert into tiles values (?, ?, ?, ?)", new Object[] { 14, x, (1 << 14) - 1 - y, png(Color.MAGENTA) });
		db.close();

		WAMBTilesrequest request = new WAMBTilesrequest("offline", file);
		request.openDBConnection();
		view.addLayer(new WATileLayer(request));
		show();
		waitFor("the offline tile", () -> near(Color.MAGENTA, pixel(160, 207)));
		// Picks a pixel in another tile: (5, 5), or the far corner if (5, 5) shares the centre
		// tile.
		int[] other = quadKeyAt(5, 5).equals(quadKeyAt(160, 207)) ? new int[] { 315, 409 } : new int[] { 5, 5 };
		idle(1000);
		// A tile missing from the database stays white, and nothing goes to the server.
		assertEquals(Color.WHITE, pixel(other[0], other[1]));
		assertTrue(server.requests.isEmpty());
		request.closeDBConnection();
	}

	@Test
	public void cloudServerTiles() {
		view.addLayer(new WATileLayer(new WACloudServerTileRequest("cloud", server.url("/cloud"), "roads,water")));
		show();
		waitFor("cloud tiles", () -> showsTile("roads,water", 160, 200));
		assertTrue(server.requests.contains("/cloud?quadkey=" + quadKeyAt(160, 200) + ".png&layers=roads,water"));

		// More tiles than the local and remote task caps, each asked for once: all are fetched
		TileCache cache = new TileCache();
		ITileRequest request = new WACloudServerTileRequest("caps", server.url("/caps"), "caps");
		for (int i = 0; i < 8; i++)
			cache.fetchTileImage(new WAMapTile(i, 0, 3, "00" + i % 4 + i / 4, cache, request));
		waitFor("eight tiles fetched", () -> {
			// The list is read under its own lock while the stream walks it.
			synchronized (server.requests) {
				return server.requests.stream().filter(r -> r.startsWith("/caps")).count() == 8;
			}
		});
	}

	@Test
	public void padServerTiles() {
		view.addLayer(new WATileLayer(new WAPadServerTileRequest("pad", server.url("/pad"), "night", "7:roads", "osm")));
		show();
		waitFor("pad tiles", () -> showsTile("night/7:roads/osm", 160, 200));
		assertTrue(server.requests.contains("/pad?quadkey=" + quadKeyAt(160, 200)
				+ ".png&style=night&wmsidsandlayers=7:roads&tilesource=osm"));
	}

	@Test
	public void wmsTilesAskForTheTilesMercatorBox() {
		view.addLayer(new WMSLayer(new WMSRequest(server.url("/wms"), "roads")));
		show();
		int[] middle = centreTileMiddle();
		// The middle of the centre tile, first in degrees and then in World Mercator metres.
		WACoordinate c = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel(middle[0], middle[1]);
		WACoordinate m = TT.toMercator(c);
		waitFor("the tile's request", () -> wmsRequestHolding(m) != null);
		String request = wmsRequestHolding(m);
		assertTrue(request.startsWith("/wms?REQUEST=GetMap&SERVICE=WMS&VERSION=1.1.1&LAYERS=roads&SRS=EPSG:54004&BBOX="));
		assertTrue(request.endsWith("&WIDTH=256&HEIGHT=256&FORMAT=image/png&TRANSPARENT=TRUE"));
		// Keeps only the BBOX value: minimum x, minimum y, maximum x, maximum y.
		String bbox = request.replaceAll(".*BBOX=([^&]*).*", "$1");
		// West and east edges half a tile (360 / 2^15 degrees) from the middle, in World Mercator metres
		assertEquals(Math.toRadians(c.x - 360.0 / (1 << 15)) * 6378137, Double.parseDouble(bbox.split(",")[0]), 1);
		assertEquals(Math.toRadians(c.x + 360.0 / (1 << 15)) * 6378137, Double.parseDouble(bbox.split(",")[2]), 1);
		// The server colours WMS tiles by layer and BBOX.
		waitFor("the WMS tile", () -> near(TileServerStub.colour("roads", bbox), pixel(middle[0], middle[1])));
	}

	/** The GetMap request whose BBOX holds a World Mercator point */
	String wmsRequestHolding(WACoordinate m) {
		// Requests are read under the list's lock; the point must lie strictly inside a box, and
		// the first such request wins.
		synchronized (server.requests) {
			for (String r : server.requests) {
				String[] b = r.replaceAll(".*BBOX=([^&]*).*", "$1").split(",");
				if (Double.parseDouble(b[0]) < m.x && m.x < Double.parseDouble(b[2])
						&& Double.parseDouble(b[1]) < m.y && m.y < Double.parseDouble(b[3]))
					return r;
			}
		}
		return null;
	}

	/** The zoom 14 tile under the view's centre before anything moves it */
	int[] startTile() {
		WACoordinate centre = view.getCenterCoordinate();
		// The pixel position at level 14 divided by the 256-pixel tile size gives the tile's
		// column and row.
		WACoordinate pixel = TT.LatLongToPixelXY(centre.y, centre.x, 14, 256);
		return new int[] { (int) pixel.x / 256, (int) pixel.y / 256 };
	}

	static byte[] png(int colour) {
		// A 256-pixel square of one colour, encoded as PNG at full quality.
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
