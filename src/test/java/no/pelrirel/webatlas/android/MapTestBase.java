package no.pelrirel.webatlas.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.pelrirel.webatlas.stubs.ScreenSurface;
import no.pelrirel.webatlas.stubs.TileServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A map view in an Activity, with the stub tile server; show() gives it its surface. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {

	TileServerStub server;
	WAMapView view;
	ScreenSurface screen;
	final List<WAMapEvent> events = Collections.synchronizedList(new ArrayList<WAMapEvent>());

	@Before
	public void createView() throws Exception {
		// WASettings lives for the whole JVM; each test starts from its defaults
		Field settings = WASettings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		server = new TileServerStub();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new WAMapView(activity, null);
		activity.setContentView(view);
		view.registerMapEventListener(events::add);
	}

	@After
	public void destroyView() {
		if (screen != null)
			screen.hide(view);
		server.stop();
	}

	void show() {
		screen = ScreenSurface.show(view);
	}

	static void waitFor(String what, BooleanSupplier done) {
		assertTrue(what, ScreenSurface.runUntil(done, 10000));
	}

	static void idle(long millis) {
		ScreenSurface.runUntil(() -> false, millis);
	}

	int pixel(int x, int y) {
		return screen.snapshot().getPixel(x, y);
	}

	/** Colours a tile comes back in after the JPEG cache and RGB_565 */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
	}

	/** The quadkey of the tile under a screen pixel */
	static String quadKeyAt(int x, int y) {
		BoundingBox box = MasterMapLayer.getInstance().getBoundingBox();
		return TT.TileXYToQuadKey((box.left + x) / 256, (box.top + y) / 256,
				MasterMapLayer.getInstance().getApproximateZoomLevel());
	}

	boolean showsTile(String layer, int x, int y) {
		return near(TileServerStub.colour(layer, quadKeyAt(x, y)), pixel(x, y));
	}

	void touch(int action, int x, int y) {
		ScreenSurface.touch(view, action, x, y);
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The first event of a type, waiting for it */
	WAMapEvent awaitEvent(WAMapEventType type) {
		waitFor(type.toString(), () -> eventTypes().contains(type));
		return events.get(eventTypes().indexOf(type));
	}

	static WACoordinate geo(int x, int y) {
		return MasterMapLayer.getInstance().getGeographicCoordinateFromPixel(x, y);
	}

	/** The screen pixel of the middle of the tile under the view's centre */
	static int[] centreTileMiddle() {
		MasterMapLayer master = MasterMapLayer.getInstance();
		BoundingBox box = master.getBoundingBox();
		return new int[] { (box.left + master.getCanvasWidth() / 2) / 256 * 256 + 128 - box.left,
				(box.top + master.getCanvasHeight() / 2) / 256 * 256 + 128 - box.top };
	}

	List<WAMapEventType> eventTypes() {
		List<WAMapEventType> types = new ArrayList<WAMapEventType>();
		synchronized (events) {
			for (WAMapEvent e : events)
				types.add(e.getType());
		}
		return types;
	}
}
