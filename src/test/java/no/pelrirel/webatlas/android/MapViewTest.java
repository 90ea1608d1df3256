/*
 * Runs a WAMapView on a Robolectric screen surface and checks what it draws and reports. It covers
 * pause, resume, dispose and surface destruction; layers added, removed and cleared; the view
 * cache while zooming; drag and fling; zooming by level, pixel, coordinate, bounding box and
 * pinch; animated centring; and the zoom range kept by WASettings. Screen pixels are compared with
 * the colour TileServerStub gives each layer and quadkey, and each wait polls for up to ten
 * seconds. The tests take (160, 207) as the view's centre pixel.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Color;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapViewTest extends MapTestBase {

	/** Degrees of longitude a pixel spans at zoom 14 */
	static final double PIXEL = 360.0 / (256 << 14);

	@Test
	public void showsMapThenPauseResumeDisposeAndDestroyStopIt() throws Exception {
		// Disposing a fresh view must not stop it from taking a layer and drawing it afterwards.
		view.dispose();
		WALayer layer = new WALayer(WAMapStyle.VECTOR);
		view.addLayer(layer);
		show();
		waitFor("tiles on screen", () -> showsTile("s=0", 160, 200));
		view.pause();
		layer.setMapStyle(WAMapStyle.AERIAL);
		// Gives a running draw loop time to show the new style; if the old tiles are still there,
		// the paused view drew nothing.
		Thread.sleep(500);
		assertTrue("a paused map draws nothing", showsTile("s=0", 160, 200));
		view.resume();
		waitFor("the new style after resume", () -> showsTile("s=1", 160, 200));
		view.dispose();
		waitFor("no tiles after dispose", () -> pixel(160, 200) == Color.WHITE);
		view.pause();
		// Runs on another thread so that a surfaceDestroyed that never returns shows up as a live
		// thread after five seconds instead of hanging the test.
		Thread destroy = new Thread(() -> screen.hide(view));
		destroy.start();
		destroy.join(5000);
		assertFalse("surfaceDestroyed returns after pause", destroy.isAlive());
		screen = null;
	}

	@Test
	public void layersAreAddedRemovedClearedAndTransparent() throws Exception {
		WALayer base = new WALayer();
		base.setTransparency(true);
		view.addLayer(base);
		show();
		int[] middle = centreTileMiddle();
		// 100 pixels above the tile's middle is still inside the same tile, 28 pixels from its
		// top.
		int[] ring = { middle[0], middle[1] - 100 };
		waitFor("the default tiles", () -> showsTile("s=0", ring[0], ring[1]));
		File cached = new File(view.getContext().getCacheDir(), "tilecache/0/0/" + quadKeyAt(middle[0], middle[1]));
		// A tile still without a bitmap is asked for again each frame, so a second fetch may be
		// rewriting the file: read until its first byte is there
		byte[] first = new byte[1];
		waitFor("the cached tile", () -> {
			try (FileInputStream in = new FileInputStream(cached)) {
				return in.read(first) == 1;
			} catch (IOException e) {
				return false;
			}
		});
		// 0x89 is the first byte of the PNG signature.
		assertEquals("transparent tiles are cached as PNG", (byte) 0x89, first[0]);
		WMSLayer overlay = new WMSLayer(new WMSRequest(server.url("/wms"), "roads"));
		overlay.setTransparency(true);
		view.addLayer(overlay);
		waitFor("the overlay's middle", () -> !showsTile("s=0", middle[0], middle[1]) && pixel(middle[0], middle[1]) != Color.WHITE);
		assertTrue("the default tiles show through", showsTile("s=0", ring[0], ring[1]));
		view.removeLayer(overlay);
		waitFor("the overlay removed", () -> showsTile("s=0", middle[0], middle[1]));
		view.clearLayers();
		waitFor("no layers", () -> pixel(middle[0], middle[1]) == Color.WHITE);
		assertTrue(view.getLayers().isEmpty());
	}

	@Test
	public void viewCacheKeepsCoarserTilesWhileZooming() {
		WASettings.getInstance().setAnimations(false);
		WALayer layer = new WALayer();
		view.addLayer(layer);
		show();
		waitFor("zoom 14 tiles", () -> showsTile("s=0", 160, 207));
		int zoom14 = pixel(160, 207);
		// The last wait expects no zoom 15 tile to arrive once this property is cleared, so
		// whatever shows right after the zoom can only come from the view cache.
		System.clearProperty("http.proxyHost");
		view.zoomInToNextLevel();
		idle(500);
		assertTrue("the zoom 14 tile, enlarged", near(zoom14, pixel(160, 207)));
		layer.setUseViewCache(false);
		// With the view cache off, the zoom 14 tiles are no longer drawn.
		waitFor("only zoom 15 tiles, none fetched", () -> pixel(160, 207) == Color.WHITE);
	}

	@Test
	public void dragAndMoveByPanAndTheBoxChangeFollows() {
		show();
		awaitEvent(WAMapEventType.MAP_BOUNDINGBOX_CHANGED);
		// The first box change comes from showing the view; clearing the list makes the next one
		// come from the drag.
		events.clear();
		WACoordinate start = view.getCenterCoordinate();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		for (int d = 10; d <= 60; d += 10)
			touch(MotionEvent.ACTION_MOVE, 100 + d, 100);
		touch(MotionEvent.ACTION_UP, 160, 100);
		awaitEvent(WAMapEventType.MAP_BOUNDINGBOX_CHANGED);
		WACoordinate flung = view.getCenterCoordinate();
		// The finger moved 60 pixels east but the centre must move more than 120 west, so the
		// fling carried it further.
		assertTrue("the map follows the finger west and flings on", start.x - flung.x > 120 * PIXEL);
		assertEquals("and stays on its row", start.y, flung.y, PIXEL);

		// Positive x moves the centre east and negative y moves it north.
		view.moveBy(40, -40);
		waitFor("moved by pixels", () -> view.getCenterCoordinate().x > flung.x + 39 * PIXEL);
		assertTrue(view.getCenterCoordinate().y > flung.y);
	}

	@Test
	public void zoomsByLevelsOnPixelsAndCoordinatesInsideTheRange() {
		// Animated zooms before the surface exists leave the level alone
		view.zoomInToNextLevel();
		view.zoomOutToNextLevelOnPixel(20, 30);
		view.zoomInToNextLevelOnCoordinate(view.getCenterCoordinate());
		assertEquals(14, view.getZoomLevel());
		show();
		WASettings.getInstance().setAnimations(false);
		view.zoomInToNextLevel();
		// The test expects the global scale to be the level times 256.
		assertEquals(15 * 256, MasterMapLayer.getInstance().getGlobalScale());
		WACoordinate corner = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel(20, 30);
		view.zoomOutToNextLevelOnPixel(20, 30);
		assertEquals(14, view.getZoomLevel());
		view.getCenterCoordinate();
		// The point that was under (20, 30) is still there after zooming out on that pixel.
		WACoordinate still = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(corner);
		assertEquals(20, still.x, 1);
		assertEquals(30, still.y, 1);
		view.zoomInToNextLevelOnCoordinate(corner);
		assertEquals(15, view.getZoomLevel());
		assertEquals(corner.x, view.getCenterCoordinate().x, 1e-5);

		WASettings.getInstance().setMaxZoomLevel(16);
		// Neither a level past the maximum of 16 nor two more steps in take the view above 16, and
		// level 3, below the default minimum of 4, leaves it alone.
		view.zoomToLevel(17);
		view.zoomInToNextLevel();
		view.zoomInToNextLevel();
		assertEquals(16, view.getZoomLevel());
		view.zoomToLevel(3);
		assertEquals(16, view.getZoomLevel());

		WASettings.getInstance().setAnimations(true);
		view.zoomToLevel(12);
		// Animated zooms reach their level only after some frames, so the test waits instead of
		// asserting at once.
		waitFor("animated to 12", () -> view.getZoomLevel() == 12);
		assertEquals(12 * 256, MasterMapLayer.getInstance().getGlobalScale());
		view.zoomOutToNextLevel();
		waitFor("animated to 11", () -> view.getZoomLevel() == 11);
	}

	@Test
	public void zoomOnBoundingBoxTakesTheClosestLevelThatHoldsIt() {
		show();
		WASettings.getInstance().setAnimations(false);
		WABoundingBox box = new WABoundingBox();
		box.left = 10.70;
		box.right = 10.80;
		box.bottom = 59.88;
		box.top = 59.93;
		view.zoomOnBoundingBox(box);
		// 0.1 degrees of longitude are 291 pixels at level 12, 582 at 13: the view is 320 wide
		assertEquals(12, view.getZoomLevel());
		WABoundingBox shown = view.getBoundingBox();
		assertTrue(shown.left < box.left && shown.right > box.right);
		assertTrue(shown.bottom < box.bottom && shown.top > box.top);
	}

	@Test
	public void pinchZoomsToTheNearestLevel() {
		show();
		long down = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 110, 300));
		// Second finger down, with its index 1 placed in the action's pointer-index bits.
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 110, 300));
		// The fingers go from 190 pixels apart (110 and 300) to 390 apart (10 and 400), about
		// twice as far, which the test expects to be one level in, from 14 to 15.
		for (int d = 10; d <= 100; d += 10)
			view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, 110 - d, 300 + d));
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 400));
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, 10, 400));
		assertEquals(15, view.getZoomLevel());
		assertEquals(15 * 256, MasterMapLayer.getInstance().getGlobalScale());

		// At the highest level a pinch in still zooms out
		WASettings.getInstance().setMaxZoomLevel(15);
		idle(500);
		down = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_DOWN, 1, 10, 400));
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 400));
		for (int d = 10; d <= 100; d += 10)
			view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 2, 10 + d, 400 - d));
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 110, 300));
		view.dispatchTouchEvent(pinch(down, MotionEvent.ACTION_UP, 1, 110, 300));
		assertEquals(14, view.getZoomLevel());
	}

	/** Two fingers on the view's vertical middle line, at y1 and y2 */
	static MotionEvent pinch(long down, int action, int fingers, int y1, int y2) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160;
			coords[i].y = i == 0 ? y1 : y2;
		}
		// The remaining arguments are meta state, button state, x and y precision, device id, edge
		// flags, source and flags.
		return MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, fingers, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void centresOnCoordinatesAndReportsTheView() {
		show();
		WASettings.getInstance().setAnimations(false);
		WACoordinate start = new WACoordinate(10.8, 59.95, WACRS.EPSG4326);
		view.centerOnCoordinate(start);
		assertEquals(10.8, view.getCenterCoordinate().x, PIXEL);
		assertEquals(59.95, view.getCenterCoordinate().y, PIXEL);
		WABoundingBox box = view.getBoundingBox();
		assertTrue(box.left < 10.8 && 10.8 < box.right && box.bottom < 59.95 && 59.95 < box.top);
		// Cosine of the latitude times the equator's length, over the world's pixel width at level
		// 14: at 59.95° this is about 4.78 metres per pixel.
		assertEquals(Math.cos(Math.toRadians(59.95)) * 2 * Math.PI * 6378137 / (256 << 14),
				view.getGroundResolutionAtCenterPoint(), 1e-9);

		// Due east, then due north of the start: the animation moves a tenth of the way each frame
		// and stops within 10 pixels
		for (WACoordinate to : new WACoordinate[] { new WACoordinate(10.81, 59.95, WACRS.EPSG4326),
				new WACoordinate(10.8, 59.96, WACRS.EPSG4326) }) {
			// Jumps back to the start without animation, then animates to the target.
			WASettings.getInstance().setAnimations(false);
			view.centerOnCoordinate(start);
			WASettings.getInstance().setAnimations(true);
			view.centerOnCoordinate(to);
			waitFor("animated to " + to, () -> {
				WACoordinate at = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(to);
				return Math.abs(at.x - 160) < 10 && Math.abs(at.y - 207) < 10;
			});
		}
	}

	@Test
	public void zoomRangeStaysInsideOneToTwentyOneWithMinimumBelowMaximum() {
		WASettings settings = WASettings.getInstance();
		// 0 and 22 lie outside the range, so the defaults 4 and 19 stay; 20 above the maximum and
		// 3 below the minimum are refused too, while a minimum equal to the maximum is taken.
		settings.setMinZoomLevel(0);
		settings.setMaxZoomLevel(22);
		assertEquals(4, settings.getMinZoomLevel());
		assertEquals(19, settings.getMaxZoomLevel());
		settings.setMinZoomLevel(20);
		assertEquals(4, settings.getMinZoomLevel());
		settings.setMaxZoomLevel(3);
		assertEquals(19, settings.getMaxZoomLevel());
		settings.setMaxZoomLevel(21);
		settings.setMinZoomLevel(21);
		assertEquals(21, settings.getMinZoomLevel());
		assertEquals(21, settings.getMaxZoomLevel());
	}
}
