package no.pelrirel.webatlas.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.FileOutputStream;

import no.pelrirel.webatlas.stubs.ScreenSurface;
import no.pelrirel.webatlas.stubs.TileServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the example under Robolectric: starts the Activity and the stand-in
 * tile server, gives the view its screen, draws until the tiles are in, taps the station and the
 * empty map, writes the screen to target/example.png and destroys the surface.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		TileServerStub server = new TileServerStub();
		ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = app.get();
		ScreenSurface screen = ScreenSurface.show(activity.map);
		ScreenSurface.runUntil(() -> {
			Bitmap shot = screen.snapshot();
			return shot.getPixel(1, 1) != Color.WHITE && shot.getPixel(shot.getWidth() - 2, shot.getHeight() - 2) != Color.WHITE;
		}, 10000);

		tap(activity, (int) activity.station.getScreenCoordinate().x, (int) activity.station.getScreenCoordinate().y);
		tap(activity, 20, 20);

		app.pause();
		try (FileOutputStream png = new FileOutputStream("target/example.png")) {
			screen.snapshot().compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("The screen is in target/example.png");
		screen.hide(activity.map);
		app.stop().destroy();
		server.stop();
	}

	/** A finger down and up; the view reports the tap 300 ms later */
	private static void tap(ExampleActivity activity, int x, int y) {
		ScreenSurface.touch(activity.map, MotionEvent.ACTION_DOWN, x, y);
		ScreenSurface.touch(activity.map, MotionEvent.ACTION_UP, x, y);
		ScreenSurface.runUntil(() -> false, 500);
	}
}
