/*
 * Checks the coordinate maths against fixed values: degrees to UTM zone 33, the text and Parcel
 * forms of WACoordinate and WACRS, and the TT helpers for quadkeys, pixel and tile positions,
 * ground resolution and spherical Mercator.
 */
package no.pelrirel.webatlas.android;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {

	// The reference values come from PROJ: cs2cs EPSG:4326 EPSG:32633 (and ESRI:54004)
	@Test
	public void transformsToUtmZone33() {
		// 15° E is zone 33's central meridian, so the easting is the 500000 m false easting alone.
		WACoordinate onMeridian = new WACoordinate(15, 60, WACRS.EPSG4326).transformToUTM33();
		assertEquals(500000, onMeridian.x, 0.5);
		assertEquals(6651411.190, onMeridian.y, 0.5);
		assertEquals(WACRS.EPSG32633, onMeridian.crs);
		WACoordinate oslo = new WACoordinate(10.75394103697351, 59.90610125258907, WACRS.EPSG4326).transformToUTM33();
		assertEquals(262601.996, oslo.x, 0.5);
		assertEquals(6648570.008, oslo.y, 0.5);
	}

	@Test
	public void coordinateTextAndParcelRoundTrip() {
		WACoordinate c = new WACoordinate(10.5, 59.9, WACRS.EPSG4326);
		assertEquals("59.90000 N 10.50000 E", c.toString());
		assertEquals("X: 1.5 Y: 2.0", new WACoordinate(1.5, 2, WACRS.PIXEL).toString());

		Parcel p = Parcel.obtain();
		// Two values are written back to back, then the position is rewound so they read in the
		// same order; the CRS coming out second shows that reading the coordinate took only its
		// own bytes.
		p.writeParcelable(c, 0);
		p.writeParcelable(WACRS.EPSG54004, 0);
		p.setDataPosition(0);
		WACoordinate back = p.readParcelable(WACoordinate.class.getClassLoader());
		assertEquals(10.5, back.x, 0);
		assertEquals(59.9, back.y, 0);
		assertEquals(WACRS.EPSG4326, back.crs);
		assertEquals(WACRS.EPSG54004, p.readParcelable(WACRS.class.getClassLoader()));
	}

	@Test
	public void quadKeysAndPixelConversions() {
		// One digit per level from the top bit, x bit plus twice the y bit: x 3 is 011 and y 5 is
		// 101, giving 2, 1, 3.
		assertEquals("213", TT.TileXYToQuadKey(3, 5, 3));
		assertEquals("", TT.TileXYToQuadKey(0, 0, 0));

		// At level 1 the world is 512 pixels square, so latitude 0, longitude 0 lands at its
		// middle.
		WACoordinate middle = TT.LatLongToPixelXY(0, 0, 1, 256);
		assertEquals(256, middle.x, 0);
		assertEquals(256, middle.y, 0);
		assertEquals(WACRS.PIXEL, TT.latLonToPixelXY(new WACoordinate(0, 0, WACRS.EPSG4326), 1, 256).crs);
		WACoordinate corner = TT.LatLongToPixelXY(90, 180, 1, 256);
		assertEquals(511, corner.x, 0);
		assertEquals(0, corner.y, 0);

		WACoordinate pixel = TT.LatLongToPixelXY(59.9, 10.75, 14, 256);
		WACoordinate back = TT.pixelToLatLon(pixel, 14, 256);
		assertEquals(10.75, back.x, 1e-4);
		assertEquals(59.9, back.y, 1e-4);

		// 600 = 2·256 + 88 and 300 = 1·256 + 44.
		WACoordinate tile = TT.PixelXYToTileXY(600, 300, 256);
		WACoordinate offset = TT.PixelXYToTileXYOffset(600, 300, 256);
		assertEquals(2, tile.x, 0);
		assertEquals(1, tile.y, 0);
		assertEquals(88, offset.x, 0);
		assertEquals(44, offset.y, 0);

		// 2π · 6378137 / 256 metres per pixel at the equator and level 0.
		assertEquals(156543.03, TT.GroundResolution(0, 0, 256), 0.01);
		WACoordinate mercator = TT.toMercator(new WACoordinate(10, 60, WACRS.EPSG4326));
		assertEquals(1113194.908, mercator.x, 0.01);
		assertEquals(8362698.549, mercator.y, 0.01);
	}
}
