package no.pelrirel.webatlas.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import no.pelrirel.webatlas.android.WAMapView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's window system and the screen under Robolectric, whose own holder never
 * calls a SurfaceView's callbacks and gives no canvas. This holder's canvas draws on a Bitmap, the
 * screen, and show and hide create, size and destroy the view's surface as the window system
 * would, and touch delivers touches. runUntil plays the main loop: the main looper's fake clock
 * moves on while real time passes.
 */
public class ScreenSurface implements SurfaceHolder {

	private final Bitmap screen;
	private volatile int frames = 0;

	private ScreenSurface(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Lays the view out, creates and sizes its surface at the view's size, and waits for whole frames. */
	public static ScreenSurface show(WAMapView view) {
		stabilizeNativeGraphics();
		loadTouchClasses(view);
		runUntil(() -> view.getWidth() > 0, 5000);
		ScreenSurface surface = new ScreenSurface(view.getWidth(), view.getHeight());
		view.surfaceCreated(surface);
		view.surfaceChanged(surface, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		int shown = surface.frames;
		runUntil(() -> surface.frames > shown + 1, 5000);
		return surface;
	}

	public void hide(WAMapView view) {
		view.surfaceDestroyed(this);
	}

	/** The screen as the last whole frame left it: the draw thread holds this lock per frame. */
	public synchronized Bitmap snapshot() {
		return screen.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Delivers one finger's touch at a screen pixel to the view, as the window system does. */
	public static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Runs the main looper in 50 ms steps of its clock and of real time until done or timeout. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Native graphics stays stable on tile threads after one decode of a file on the main thread. */
	private static void stabilizeNativeGraphics() {
		try {
			File f = File.createTempFile("screen", ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(f.getPath());
			f.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric loads and instruments framework classes on their first use, which a device has
	 * done before any app starts: the view's first touch would then take over 300 ms in the scale
	 * detector and the long press task, past the view's 200 ms tap rule. One use of each here.
	 */
	private static void loadTouchClasses(View view) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()).onTouchEvent(down);
		down.recycle();
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return null;
			}
		}.execute();
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(screen);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		frames++;
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, screen.getWidth(), screen.getHeight());
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
