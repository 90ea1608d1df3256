package no.pelrirel.webatlas.android;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Parcel;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TouchEventsTest extends MapTestBase {

	/**
	 * Each test's annotation layer; pinAnnotations adds it to the view, while
	 * removeAnnotationsByTypeIgnoresCase uses it without any view.
	 */
	final WAAnnotationLayer pins = new WAAnnotationLayer();
	WAAnnotation star, delete;

	/** Once the surface shows: a star at (100, 150) and a delete icon of type "bus" at (220, 300) */
	void pinAnnotations() {
		star = new WAAnnotation("Star", geo(100, 150), android.R.drawable.star_on);
		delete = new WAAnnotation("Delete", geo(220, 300), android.R.drawable.ic_delete);
		delete.setType("bus");
		pins.addAnnotation(star);
		pins.addAnnotation(delete);
		view.addAnnotationLayer(pins);
		// Both icon points must stop showing the white background before any test taps them.
		waitFor("the icons", () -> pixel(100, 150) != Color.WHITE && pixel(220, 300) != Color.WHITE);
	}

	@Test
	public void tapsLongPressesAndDoubleTapsReachHandlers() throws Exception {
		show();
		pinAnnotations();
		tap(160, 300);
		WAMapEvent tap = awaitEvent(WAMapEventType.ACTION_TAP);
		assertEquals(160, tap.getPixel().x, 0);
		assertEquals(geo(160, 300).x, tap.getCoordinate().x, 1e-9);
		events.clear();
		tap(100, 150);
		assertEquals(Arrays.asList(star), awaitEvent(WAMapEventType.ACTION_ANNOTATION_TAP).getAnnotations());

		// A press without a release raises the long press while it is held; the later release must
		// report LONGPRESS_LIFTED.
		touch(MotionEvent.ACTION_DOWN, 220, 300);
		assertEquals(Arrays.asList(delete), awaitEvent(WAMapEventType.ACTION_ANNOTATION_LONGPRESS).getAnnotations());
		touch(MotionEvent.ACTION_UP, 220, 300);
		awaitEvent(WAMapEventType.ACTION_LONGPRESS_LIFTED);
		events.clear();
		touch(MotionEvent.ACTION_DOWN, 60, 60);
		assertEquals(geo(60, 60).y, awaitEvent(WAMapEventType.ACTION_LONGPRESS).getCoordinate().y, 1e-9);
		touch(MotionEvent.ACTION_UP, 60, 60);
		awaitEvent(WAMapEventType.ACTION_LONGPRESS_LIFTED);

		events.clear();
		WACoordinate tapped = geo(200, 200);
		tap(200, 200);
		tap(200, 200);
		WAMapEvent doubleTap = awaitEvent(WAMapEventType.ACTION_DOUBLETAP);
		assertEquals(200, doubleTap.getPixel().y, 0);
		assertEquals(tapped.x, doubleTap.getCoordinate().x, 1e-9);
		waitFor("zoomed in on the double tap", () -> view.getZoomLevel() == 15);
		// Waiting here gives a late single tap time to arrive, so its absence means something.
		idle(500);
		assertFalse("a double tap is no tap", eventTypes().contains(WAMapEventType.ACTION_TAP));

		// A double tap whose second press is held is no tap, and the next tap is one
		tap(200, 200);
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		// Holding for 300 ms goes past the view's 200 ms tap rule, so the release is not a tap.
		Thread.sleep(300);
		touch(MotionEvent.ACTION_UP, 200, 200);
		idle(500);
		assertFalse(eventTypes().contains(WAMapEventType.ACTION_TAP));
		tap(160, 300);
		awaitEvent(WAMapEventType.ACTION_TAP);
	}

	@Test
	public void annotationsAreDrawnRemovedClearedAndParcelled() {
		show();
		pinAnnotations();
		pins.removeAnnotation(star);
		waitFor("the star removed", () -> pixel(100, 150) == Color.WHITE);
		pins.clearAnnotations();
		waitFor("all removed", () -> pixel(220, 300) == Color.WHITE);

		// Round trip: write, rewind to 0, then read back from the same parcel.
		Parcel p = Parcel.obtain();
		p.writeParcelable(star, 0);
		p.setDataPosition(0);
		WAAnnotation back = p.readParcelable(WAAnnotation.class.getClassLoader());
		assertEquals("Star", back.getName());
		assertEquals(star.getCoordinate().x, back.getCoordinate().x, 0);
		assertEquals(star.getCoordinate().y, back.getCoordinate().y, 0);
		assertEquals(android.R.drawable.star_on, back.getDrawable());
	}

	@Test
	public void removeAnnotationsByTypeIgnoresCase() {
		// No surface is needed, since only the layer's list is checked; "BUS" is removed by "bus"
		// and "tram" stays.
		WAAnnotation bus = new WAAnnotation("Bus", null, 0);
		WAAnnotation tram = new WAAnnotation("Tram", null, 0);
		bus.setType("BUS");
		tram.setType("tram");
		pins.addAnnotation(bus);
		pins.addAnnotation(tram);
		pins.removeAnnotationsByType("bus");
		assertEquals(Arrays.asList(tram), pins.getAnnotations());
	}

	@Test
	public void defaultBubbleShowsOnAnnotationTapReportsItsTapAndIsDismissed() {
		WASettings.getInstance().setUsingDefaultAnnotationBubble(true);
		Resources res = view.getResources();
		WAAnnotationBubble bubble = new WAAnnotationBubble(null,
				(NinePatchDrawable) res.getDrawable(android.R.drawable.dialog_frame, null),
				(NinePatchDrawable) res.getDrawable(android.R.drawable.alert_light_frame, null));
		view.setAnnotationBubble(bubble);
		show();
		pinAnnotations();
		tap(100, 150);
		awaitEvent(WAMapEventType.ACTION_ANNOTATION_TAP);
		assertEquals("Star", bubble.getMainText());
		// A bottom above 0 means the bubble has been placed, and 8 pixels below its top lies
		// inside the drawn frame.
		waitFor("the bubble above the star", () -> bubble.getBounds().bottom > 0
				&& pixel(100, bubble.getBounds().top + 8) != Color.WHITE);
		Rect shown = new Rect(bubble.getBounds());
		// The bubble must start above the star at y 150, and its bottom row must cover x 100.
		assertTrue(shown.top < 150 && shown.contains(100, shown.bottom - 1));

		events.clear();
		// A tap inside the bubble gives BUBBLE_TAP with the star and no plain tap.
		tap(100, shown.top + 8);
		assertEquals(Arrays.asList(star), awaitEvent(WAMapEventType.ACTION_BUBBLE_TAP).getAnnotations());
		idle(500);
		assertFalse(eventTypes().contains(WAMapEventType.ACTION_TAP));

		view.dismissAnnotationbubble();
		waitFor("the bubble gone", () -> pixel(100, shown.top + 8) == Color.WHITE);
		events.clear();
		tap(100, shown.top + 8);
		awaitEvent(WAMapEventType.ACTION_TAP);
		assertFalse(eventTypes().contains(WAMapEventType.ACTION_BUBBLE_TAP));

		view.displayAnnotationBubble(new WAAnnotation("Two\nlines", geo(160, 300), android.R.drawable.star_on));
		// Two lines of text must make the bubble taller than the one-line bubble.
		waitFor("a taller bubble", () -> bubble.getBounds().height() > shown.height());

		// A tap on the map hides the bubble, and a new surface does not bring it back
		events.clear();
		tap(100, 150);
		awaitEvent(WAMapEventType.ACTION_ANNOTATION_TAP);
		tap(160, 380);
		awaitEvent(WAMapEventType.ACTION_TAP);
		// Destroying and recreating the surface must leave the bubble's display flag off.
		screen.hide(view);
		show();
		assertFalse(MasterMapLayer.getInstance().isDisplayBubble());
	}

	@Test(expected = IllegalArgumentException.class)
	public void bubbleRefusesEmptyText() {
		new WAAnnotationBubble(null, null, null).setMainText(" \n ");
	}

	@Test
	public void magnifierShowsTheEnlargedViewDuringALongPress() {
		view.addLayer(new WALayer());
		show();
		// The press lies 30 pixels below a tile row's top edge, the enlargement's middle 75 above it
		int edge = 256 - Math.floorMod(MasterMapLayer.getInstance().getBoundingBox().top, 256);
		// With an edge below 45, y minus 75 would fall above the screen, so the next edge down is
		// used: a top of 230 gives edge 26, y 312 and 237 above.
		int y = (edge < 45 ? edge + 256 : edge) + 30;
		waitFor("tiles", () -> showsTile("s=0", 160, y) && showsTile("s=0", 160, y - 75));
		int pressed = pixel(160, y), above = pixel(160, y - 75);
		// The two points must differ for the magnifier's effect to show.
		assertNotEquals(pressed, above);
		view.useMagnifier(true);
		touch(MotionEvent.ACTION_DOWN, 160, y);
		awaitEvent(WAMapEventType.ACTION_LONGPRESS);
		// The enlargement centred 75 above the press shows the pressed tile's colour there.
		waitFor("the enlarged press", () -> near(pressed, pixel(160, y - 75)));
		touch(MotionEvent.ACTION_UP, 160, y);
		waitFor("the magnifier gone", () -> near(above, pixel(160, y - 75)));
	}
}
