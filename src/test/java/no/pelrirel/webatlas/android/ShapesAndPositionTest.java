/*
 * Checks what a draw layer and the position marker put on screen, and which location fixes the
 * view takes. Shapes are placed with geo() at chosen screen pixels so each expected colour can be
 * read at a known point. The shapes are a solid red line, a dashed and moving red line, a blue
 * circle sized in metres, a green triangle, and the marker's accuracy circle.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.location.Location;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShapesAndPositionTest extends MapTestBase {

	/**
	 * Cosine of the latitude times the equator's length, over 256 << 14 pixels: metres per pixel
	 * at level 14, about 4.8 near 60° N.
	 */
	static double metresPerPixel(double latitude) {
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / (256 << 14);
	}

	@Test
	public void drawsLinesDashedAndAnimatedCirclesInMetresAndPolygons() {
		show();
		WADrawLayer shapes = new WADrawLayer();
		WAPolyLine line = new WAPolyLine();
		line.addCoordinate(geo(20, 50));
		line.addCoordinate(geo(300, 50));
		line.setARGB(255, 255, 0, 0);
		WAPolyLine dashed = new WAPolyLine();
		dashed.addCoordinate(geo(20, 100));
		dashed.addCoordinate(geo(300, 100));
		dashed.setARGB(255, 255, 0, 0);
		dashed.setPathEffect(new DashPathEffect(new float[] { 30, 10 }, 0));
		dashed.setAnimatePath(true);
		WACoordinate centre = geo(160, 250);
		WACircle circle = new WACircle(centre, 200);
		circle.setARGB(255, 0, 0, 255);
		WAPolygon polygon = new WAPolygon();
		polygon.addCoordinate(geo(20, 330));
		polygon.addCoordinate(geo(140, 330));
		polygon.addCoordinate(geo(80, 400));
		polygon.setARGB(255, 0, 255, 0);
		shapes.addPolyLine(line);
		shapes.addPolyLine(dashed);
		shapes.addCircle(circle);
		shapes.addPolygon(polygon);
		view.addDrawLayer(shapes);

		waitFor("the line", () -> pixel(160, 50) == Color.RED);
		// A row holding both red and other pixels shows the dashes; a later row that differs shows
		// them moving.
		String dashes = row(100);
		assertTrue(dashes, dashes.contains("r") && dashes.contains("."));
		waitFor("the dashes moving", () -> !row(100).equals(dashes));
		// 200 metres over about 4.8 metres per pixel near 59.9° N gives about 41 pixels.
		int radius = (int) (200 / metresPerPixel(centre.y));
		// Blue 3 pixels inside the radius and white 3 pixels outside place the circle's edge
		// between them.
		assertEquals(Color.BLUE, pixel(160 + radius - 3, 250));
		assertEquals(Color.WHITE, pixel(160 + radius + 3, 250));
		// This point lies inside the triangle with corners (20, 330), (140, 330) and (80, 400).
		assertEquals(Color.GREEN, pixel(80, 350));
	}

	/** The line's row from x 20 to 300: r for red, . for anything else */
	String row(int y) {
		StringBuilder row = new StringBuilder();
		android.graphics.Bitmap shot = screen.snapshot();
		for (int x = 20; x < 300; x++)
			row.append(shot.getPixel(x, y) == Color.RED ? 'r' : '.');
		return row.toString();
	}

	static Location fix(WACoordinate c, float accuracy, long time) {
		Location loc = new Location("gps");
		loc.setLongitude(c.x);
		loc.setLatitude(c.y);
		loc.setAccuracy(accuracy);
		loc.setTime(time);
		return loc;
	}

	@Test
	public void positionMarkerShowsTheFixAndItsAccuracyAndFollowModeCentresOnIt() {
		// Follow mode is on before the first fix, so that fix recentres the map.
		WASettings.getInstance().setFollowMode(true);
		WASettings.getInstance().setAnimations(false);
		show();
		WAPositionMarker marker = new WAPositionMarker(android.R.drawable.presence_online);
		view.setPositionMarker(marker);
		WACoordinate here = geo(100, 120);
		view.onLocationChanged(fix(here, 200, System.currentTimeMillis()));
		assertEquals(here.x, view.getCenterCoordinate().x, 1e-5);
		assertEquals(here.y, view.getCenterCoordinate().y, 1e-5);
		int radius = (int) (200 / metresPerPixel(here.y));
		waitFor("the marker", () -> pixel(160, 207) != Color.WHITE);
		int inside = pixel(160 + radius - 10, 207);
		// Inside the accuracy circle the white background is tinted blue.
		assertTrue(Integer.toHexString(inside), Color.red(inside) < 245 && Color.blue(inside) > 250);
		assertEquals(Color.WHITE, pixel(160 + radius + 10, 207));
	}

	@Test
	public void takesOnlyAsAccurateOrMuchNewerFixes() {
		WAPositionMarker marker = new WAPositionMarker(android.R.drawable.presence_online);
		view.setPositionMarker(marker);
		long t = System.currentTimeMillis();
		view.onLocationChanged(fix(new WACoordinate(10.7, 59.9, WACRS.EPSG4326), 50, t));
		// This 60 m fix is less accurate than the 50 m one and only 10 s newer, so it is ignored.
		// The same accuracy 50 s later is taken, and the next 60 m fix is as accurate as that one,
		// so it is taken too.
		view.onLocationChanged(fix(new WACoordinate(10.8, 59.9, WACRS.EPSG4326), 60, t + 10000));
		assertEquals(10.7, marker.getCoordinate().x, 0);
		view.onLocationChanged(fix(new WACoordinate(10.9, 59.9, WACRS.EPSG4326), 60, t + 50000));
		assertEquals(10.9, marker.getCoordinate().x, 0);
		view.onLocationChanged(fix(new WACoordinate(11.0, 59.9, WACRS.EPSG4326), 60, t + 51000));
		assertEquals(11.0, marker.getCoordinate().x, 0);
	}
}
