/*
 * Provides a SurfaceView map widget that turns touch, pinch and location input into pans, zooms
 * and map events, and hands drawing and coordinate conversion to a MasterMapLayer. Layers, the
 * position marker and the annotation bubble are kept in this view's own lists and fields. They are
 * replayed onto a new MasterMapLayer each time the surface is created, so they survive surface
 * recreation. A zoom change either sets the layer's global scale directly to zoom level × 256 or,
 * with animations on, steps it by 8 on a Timer thread until it reaches a target scale. Touches are
 * sorted into taps, double taps, long presses (timed by an AsyncTask) and bubble taps, and each
 * resulting WAMapEvent goes to every registered handler.
 */
package no.pelrirel.webatlas.android;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main View class to be used by any application that needs a map view.
 * This is the class that has to be instantiated in the layout to get a working
 * map view. It is also needed in the Activity to be able to control the map.
 *
 */
public final class WAMapView extends SurfaceView implements LocationListener, WAMapEventHandler, SurfaceHolder.Callback
{
    /**
     * Stored as (longitude, latitude) in EPSG:4326. It is only the center used before the surface
     * exists. After that the layer owns the live center, and pause and the centering methods copy
     * it back here.
     */
    private WACoordinate centerCoordinate = new WACoordinate(10.75394103697351, 59.90610125258907, WACRS.EPSG4326);
    /**
     * Volatile because stopZoomAnimation rewrites it from the Timer thread, while the UI thread
     * reads it in the zoom methods.
     */
    private volatile int zoomLevel;
    
    /**
     * Filled by surfaceChanged. Android calls surfaceCreated before surfaceChanged, so on the
     * first creation the layer is built with 0 × 0 and then gets its real canvas size.
     */
    private int width = 0, height = 0;
    /**
     * Last global scale the animation task read, compared against targetScale on each tick.
     */
    private int scale;

    /**
     * Null until surfaceCreated runs, which is why most public methods only forward to it when it
     * is non-null.
     */
    private MasterMapLayer layer;
    private SurfaceHolder holder;
    private MapViewThread mapThread;

    /**
     * Holds the most recently constructed view, overwritten by each constructor call.
     */
    private static WAMapView instance;

    /*
     * Touch handling
     */
    private float lastTouchX, lastTouchY, velocityX, velocityY;
    /**
     * Time of the last ACTION_DOWN, used both for the 250 ms double-tap window and for the
     * TAP_DOWNTIME check on release.
     */
    private long lastTouchTime;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Pointer id whose movement drives panning. It is switched to the remaining finger in
     * ACTION_POINTER_UP.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Time of the last accepted double tap. A new one is only accepted more than 450 ms later, so
     * a triple tap does not zoom twice.
     */
    private long lastDoubleTapRegistered = 0L;
    /**
     * Non-null exactly while a zoom animation is scheduled. The animate methods return early while
     * it is set.
     */
    private volatile Timer t;
    /**
     * true steps the global scale up by 8 per tick (zoom in), false steps it down.
     */
    private boolean zoomDirection;
    /**
     * Global scale the animation stops at, one level (256) away from the start scale or 256 × the
     * requested level.
     */
    private int targetScale;
    /**
     * Set by animations and by pinch gestures. While true, moveBy ignores pans and releases do not
     * fling.
     */
    private volatile boolean isScaling = false;
    private ScaleGestureDetector scaleDetector;
    /**
     * Holds the rounded span change of the last pinch step in pixels, not a ratio.
     */
    private float scaleFactor = 1.f;
    /**
     * True while more than two fingers are down, so a pinch that starts then does not pick a focus
     * point. One finger resets it.
     */
    private boolean isFocusLocked = false;

    private ArrayList<ILayer> layers;
    private ArrayList<WADrawLayer> drawLayers;
    private ArrayList<WAAnnotationLayer> annotationLayers;
    /**
     * Receives every event passed to onMapEvent, in registration order.
     */
    private List<WAMapEventHandler> mapEventHandlers;

    /**
     * Created in the constructor, so it posts the tap and bubble runnables to the thread that
     * built the view.
     */
    private Handler mHandler;
    /**
     * Kept as fields so the same Runnable instances can later be removed by removeCallbacks.
     */
    private Runnable tapTaskRunnable;
    private Runnable holdBubbleRunnable;
    /**
     * True once a drag passes the 6 px² threshold. It is forced true on release, so a stale value
     * cannot let a later tap through.
     */
    private boolean mMovedFar = false;
    /**
     * Long-press timer for the current touch. A new one starts on every ACTION_DOWN.
     */
    private HoldDown ht;
    /**
     * Written by the HoldDown background thread and read on the UI thread in onPostExecute. It is
     * reset on each ACTION_DOWN and on ACTION_CANCEL.
     */
    private boolean longPressTriggeredThisMotion = false;
    /**
     * Milliseconds a finger must stay down without moving far before a long press fires. HoldDown
     * polls every 200 ms, so it fires up to about 200 ms late.
     */
    private long LONGPRESS_DOWNTIME = 1200;
    /**
     * A release within this many milliseconds of the down event can count as a single tap.
     */
    private long TAP_DOWNTIME = 200;
    private boolean isDoubleTapped = false;
    /**
     * Set by onLongPress so the next ACTION_UP sends ACTION_LONGPRESS_LIFTED.
     */
    private boolean currentlyLongPressed = false;

    private WAPositionMarker positionMarker;
    private WAAnnotationBubble annotationBubble;

    //Might be null
    private WAAnnotation bubbleAnnotation;

    /**
     * When on, a long press turns off navigation and starts magnification at the finger, and the
     * release turns both back.
     */
    private boolean useMagnifier = false;

    /**
     * Construct a WAMapView using a given context and attributes
     * @param context the context that this view lives in
     * @param attrs the AttributeSet found in the layout xml-file
     */
    public WAMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        zoomLevel = 14;
        // Only the last constructed view is reachable through getInstance.
        instance = this;
        // Registers for the surface callbacks, which create and tear down the layer and render
        // thread.
        holder.addCallback(this);
        // ScaleListener callbacks fire only when onTouchEvent passes each event to this detector.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        layers = new ArrayList<ILayer>();
        drawLayers = new ArrayList<WADrawLayer>();
        annotationLayers = new ArrayList<WAAnnotationLayer>();
        mapEventHandlers = new ArrayList<WAMapEventHandler>();
        mHandler = new Handler();
        // Posted 300 ms after a short release and cancelled by the next release, so a second tap
        // suppresses the first single tap.
        tapTaskRunnable = new Runnable() {
            public void run() {
                onTap();
            }
        };
        // Posted 500 ms after a press lands on the bubble. It deactivates the bubble, so a long
        // hold on it sends no bubble tap.
        holdBubbleRunnable = new Runnable() {
            public void run() {
                onHoldBubble();
            }
        };
    }

    /**
     * Get the current bounding box for this view
     * @return the bounding box for this view
     */
    public WABoundingBox getBoundingBox() {
        // Requires the surface to have been created, since layer is null before that.
        return layer.getWABoundingBox();
    }

    /**
     * Register an event-handler for map events from this view
     * 
     * @param l the WAMapEventHandler to register
     */
    public void registerMapEventListener(WAMapEventHandler l) {
        // Duplicates are not filtered, so a handler added twice receives every event twice.
        mapEventHandlers.add(l);
    }

    /**
     * Add an custom tiled layer or KMLLayer that will be updated when the map moves
     * @param l the custom tiled layer or KMLlayer
     */
    public void addLayer(ILayer l) {
        // The layer is stored locally so surfaceCreated can replay it onto a fresh MasterMapLayer.
        // When a layer already exists it is forwarded too, with a forced redraw.
        layers.add(l);
        if(layer != null) {
            layer.addLayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Return a list of all custom layers and KML layers set for this map view
     * @return a list of all custom and KML layers set for this map view
     */
    public ArrayList<ILayer> getLayers() {
        // Returns the view's own list, so changes made to it directly skip the forwarding to the
        // live layer.
        return layers;
    }

    /**
     * Remove a custom layer or a KMLlayer from this map view
     * @param l the <code>ILayer</code> to remove
     */
    public void removeLayer(ILayer l) {
        // Removed from both the local list and the live layer, then a redraw is forced.
        layers.remove(l);
        if(layer != null) {
            layer.removeLayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Remove all custom layers and KML layers from this map view
     */
    public void clearLayers() {
        // Empties the local list, so no custom layers are replayed on the next surfaceCreated.
        layers.clear();
        if(layer != null) {
            layer.clearLayers();
            layer.setForceUpdate(true);
        }
    }

    /**
     * Add an <code>WADrawLayer</code> to this map view
     * @param l the <code>WADrawLayer</code> to add to this map view
     */
    public void addDrawLayer(WADrawLayer l) {
        // Same store-then-forward pattern as addLayer, so the draw layer survives surface
        // recreation.
        drawLayers.add(l);
        if(layer != null) {
            layer.addDrawLayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Fetches a list containing all <code>WADrawLayer</code> currently
     * added to this map view
     * @return the list containing all <code>WADrawLayer</code> currently
     * added to this map view
     */
    public ArrayList<WADrawLayer> getDrawLayers() {
        // This is the live list, not a copy.
        return drawLayers;
    }

    /**
     * Remove the given <code>WADrawLayer</code> from this map view
     * @param l the <code>WADrawLayer</code> to remove
     */
    public void removeDrawLayer(WADrawLayer l) {
        drawLayers.remove(l);
        if(layer != null) {
            layer.removeDrawLayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Add an <code>WAAnnotationLayer</code> to this map view
     * @param l the <code>WAAnnotationLayer</code> to add to this map view
     */
    public void addAnnotationLayer(WAAnnotationLayer l) {
        // Stored for replay, and forwarded only when the surface exists.
        annotationLayers.add(l);
        if(layer != null) {
            layer.addAnnotationlayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Fetches a list containing all <code>WAAnnotationLayer</code> that are currently
     * added to this map view
     * @return a lis containing all <code>WAAnnotationLayer</code> that are currently
     * added to this map view
     */
    public ArrayList<WAAnnotationLayer> getAnnotationLayers() {
        return annotationLayers;
    }

    /**
     * Remove a <code>WAAnnotationLayer</code> from this map view
     * @param l the <code>WAAnnotationLayer</code> to remove
     */
    public void removeAnnotationLayer(WAAnnotationLayer l) {
        // Removing an annotation layer also takes its annotations out of tap and long-press hit
        // tests, since returnAnnotationsForPoint walks this list.
        annotationLayers.remove(l);
        if(layer != null) {
            layer.removeAnnotationLayer(l);
            layer.setForceUpdate(true);
        }
    }

    /**
     * Used inhouse only, returns a reference to the actual WAMapView instance
     * @return a reference to the WAMapView instance
     */
    public static WAMapView getInstance() {
        return instance;
    }

    /**
     * Used internally when a view is resized, do not use!
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        // Kept here so zoomOnBoundingBox and the fling target in ACTION_UP use the current surface
        // size.
        this.width = width;
        this.height = height;
        // Passes the size to the layer through its static instance rather than the layer field.
        MasterMapLayer.getInstance().setCanvasHeight(height);
        MasterMapLayer.getInstance().setCanvasWidth(width);
    }

    /**
     * Used internally when a view is created, do not use!
     */
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // A new layer is built on each surface creation, starting from the saved center coordinate
        // and the current zoomLevel × 256 global scale, e.g. level 14 gives 3584.
        layer = new MasterMapLayer(centerCoordinate, width, height);
        layer.registerMapEventListener(this);
        layer.setGlobalScale(zoomLevel * 256);
        // Replays everything added while no surface existed, so order among layers matches the
        // order they were added here.
        for(ILayer l : layers) {
            layer.addLayer(l);
        }
        for(WADrawLayer l : drawLayers) {
            layer.addDrawLayer(l);
        }
        for(WAAnnotationLayer a : annotationLayers) {
            layer.addAnnotationlayer(a);
        }
        if(positionMarker != null) {
            layer.setPositionMarker(positionMarker);
        }
        if(annotationBubble!= null) {
            layer.setAnnotationBubble(annotationBubble);
        }
        // Shows any bubble requested through displayAnnotationBubble before the layer existed.
        if(bubbleAnnotation != null) {
            layer.displayBubble(bubbleAnnotation);
        }
        // The render thread is tied to this holder. It is stopped and joined in surfaceDestroyed.
        mapThread = new MapViewThread(holder);
        mapThread.setRunning(true);
        mapThread.setPaused(false);
        mapThread.start();
    }

    /**
     * Used internally when a view is closed, do not use!
     */
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        boolean retry = true;
        // Pauses and stops the thread first, then clears the layer, then waits for the thread to
        // end.
        mapThread.setPaused(true);
        mapThread.setRunning(false);
        layer.clearLayers();
        // join is retried until it completes, so an interrupt cannot leave the render thread
        // running after the surface is gone.
        while(retry) {
            try {
                mapThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public void pause() {
        // Saves the layer's live center so a later surfaceCreated reopens the map where it was.
        if(layer != null && layer.getCenterCoordinate() != null) {
            centerCoordinate = layer.getCenterCoordinate();
        }
        if(mapThread != null) {
            mapThread.setPaused(true);
        }
        try {
            // Blocks the caller 6 ms after pausing the render thread. An interruption is only
            // logged.
            Thread.sleep(6);
        } catch (InterruptedException e) {
            Log.e("WALib", "Map View pausing thread sleep failed");
            e.printStackTrace();
        }
    }

    /**
     * Has no effect before the first surfaceCreated, since mapThread is null then.
     */
    public void resume() {
        if(mapThread != null) {
            mapThread.setPaused(false);
        }
    }

    public void dispose() {
        // Releases the tiles the master layer holds, as surfaceDestroyed does.
        if(layer != null) {
            layer.clearLayers();
        }
    }

    public void centerOnCoordinate(WACoordinate c) {
        // Stored as well, so the position holds if the layer does not exist yet.
        centerCoordinate = c;
        if(layer != null) {
            layer.centerOnCoordinate(c);
        }
    }

    /**
     * Prefers the layer's live center, which follows panning. The field can be stale while a layer
     * exists.
     */
    public WACoordinate getCenterCoordinate() {
        if(layer != null) {
            return layer.getCenterCoordinate();
        } else {
            return centerCoordinate;
        }
    }

    public double getGroundResolutionAtCenterPoint() {
        // Uses the stored centerCoordinate field and zoomLevel with 256-pixel tiles, not the
        // layer's live center.
        return TT.GroundResolution(centerCoordinate.y, zoomLevel, 256);
    }

    public void zoomOnBoundingBox(WABoundingBox box) {
        // Centers on the box midpoint, e.g. left 10, right 11 gives x = 0.5 + 10 = 10.5.
        centerCoordinate = new WACoordinate(((box.right - box.left) / 2.0) + box.left, ((box.top - box.bottom) / 2.0) + box.bottom, WACRS.EPSG4326);
        if(layer != null) {
            layer.forceInitCoordinate(centerCoordinate);
            // Tries levels from the maximum down and zooms to the first level where both corners
            // fall inside the view. If no level fits, the center changes but the zoom does not.
            for(int i = WASettings.getInstance().getMaxZoomLevel(); i >= WASettings.getInstance().getMinZoomLevel(); i--) {
                WACoordinate bottomLeft = layer.getLocalPixelFromGeographicCoordinate(new WACoordinate(box.left, box.bottom, WACRS.EPSG4326), i);
                WACoordinate upperRight = layer.getLocalPixelFromGeographicCoordinate(new WACoordinate(box.right, box.top, WACRS.EPSG4326), i);
                // Pixel y grows downward, so the bottom-left corner must be above the bottom edge
                // and the upper-right below the top edge.
                if(bottomLeft.y < this.getHeight() && upperRight.y > 0 && bottomLeft.x > 0 && upperRight.x < width) {
                    zoomToLevel(i);
                    return;
                }
            }
        }
    }

    public void zoomInToNextLevel() {
        // Requests past the maximum level are ignored rather than clamped.
        if(zoomLevel + 1 > WASettings.getInstance().getMaxZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel++;
            if(layer != null) {
                // Anchors the zoom on the geographic point under the canvas center so that point
                // stays fixed.
                layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
                // Global scale is 256 per level, e.g. 14 → 15 sets 3840.
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else {
            animateZoomIn();
        }
    }

    public void zoomOutToNextLevel() {
        if(zoomLevel - 1 < WASettings.getInstance().getMinZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel--;
            if(layer != null) {
                layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else {
            animateZoomOut();
        }
    }

    private void animateZoomIn() {
        // Only one zoom animation runs at a time. A request during one, or during a pinch, is
        // dropped.
        if (t != null) {
            return;
        }
        if (isScaling == true) {
            return;
        }
        isScaling = true;
        if (layer != null) {
            layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
            // Targets exactly one level up from the current scale. The timer task reaches it in
            // 256 / 8 = 32 steps.
            targetScale = layer.getGlobalScale() + 256;
            animateZoom(true);
        } else {
            // Without a layer there is nothing to animate, so the flag is cleared again.
            isScaling = false;
        }
    }

    private void animateZoomOut() {
        if (t != null) {
            return;
        }
        if (isScaling == true) {
            return;
        }
        isScaling = true;
        if (layer != null) {
            layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
            // One level down, e.g. 3840 → 3584.
            targetScale = layer.getGlobalScale() - 256;
            animateZoom(false);
        } else {
            isScaling = false;
        }
    }

    /**
     * Same as zoomInToNextLevel, but the fixed point is the pixel (x, y), as used for double taps.
     */
    public void zoomInToNextLevelOnPixel(int x, int y) {
        if (zoomLevel + 1 > WASettings.getInstance().getMaxZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel++;
            if (layer != null) {
                // Anchors on the geographic coordinate under (x, y) before changing the scale.
                layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(x, y));
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else {
            animateZoomInOnPixel(x, y);
        }
    }

    public void zoomOutToNextLevelOnPixel(int x, int y) {
        if (zoomLevel - 1 < WASettings.getInstance().getMinZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel--;
            if (layer != null) {
                layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(x, y));
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else {
            animateZoomOutOnPixel(x, y);
        }
    }

    public void zoomInToNextLevelOnCoordinate(WACoordinate c) {
        if (zoomLevel + 1 > WASettings.getInstance().getMaxZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel++;
            if(layer != null) {
                // Without animation the map is recentered on c. With animation c is only used as
                // the anchor pixel and is not centered.
                layer.centerOnCoordinate(c);
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else if (layer != null) {
            // Converts c to a pixel on the current view so the animated path can reuse the
            // pixel-anchored zoom.
            WACoordinate pixel = layer.getLocalPixelFromGeographicCoordinate(c);
            animateZoomInOnPixel((int)pixel.x, (int)pixel.y);
        }
    }

    public void zoomOutToNextLevelOnCoordinate(WACoordinate c) {
        if (zoomLevel - 1 < WASettings.getInstance().getMinZoomLevel()) {
            return;
        }
        if(!WASettings.getInstance().getAnimations()) {
            zoomLevel--;
            if(layer != null) {
                layer.centerOnCoordinate(c);
                layer.setGlobalScale(zoomLevel * 256);
            }
        } else if (layer != null) {
            WACoordinate pixel = layer.getLocalPixelFromGeographicCoordinate(c);
            animateZoomOutOnPixel((int)pixel.x, (int)pixel.y);
        }
    }

    private void animateZoomInOnPixel(int x, int y) {
        if (t != null) {
            return;
        }
        if (isScaling == true) {
            return;
        }
        isScaling = true;
        if (layer != null) {
            // Marks the layer as scaling before the anchor is set.
            layer.setScaling(true);
            layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(x, y));
            targetScale = layer.getGlobalScale() + 256;
            animateZoom(true);
        } else {
            isScaling = false;
        }
    }

    private void animateZoomOutOnPixel(int x, int y) {
        if (t != null) {
            return;
        }
        if (isScaling == true) {
            return;
        }
        isScaling = true;
        if (layer != null) {
            layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(x, y));
            targetScale = layer.getGlobalScale() - 256;
            animateZoom(false);
        } else {
            isScaling = false;
        }
    }

    private void animateZoomToLevel(int level) {
        if (t == null) {
            isScaling = false;
        }
        if (isScaling == true) {
            return;
        }
        // Anchors on the canvas center.
        layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
        isScaling = true;
        // Direction comes from comparing the target with the current scale, e.g. current 3584 and
        // level 16 target 4096 steps upward.
        targetScale = 256 * level;
        if (layer != null) {
            if (targetScale > layer.getGlobalScale()) {
                animateZoom(true);
            } else {
                animateZoom(false);
            }
        } else {
            isScaling = false;
        }
    }

    private void scaleMap(float scale) {
        // Accepts a step only while the new scale stays within 10 of the level range, e.g. levels
        // 5–18 allow 1270–4618. Steps that would leave it are dropped.
        if ((layer.getGlobalScale() - scale) >= ((WASettings.getInstance().getMinZoomLevel() * 256) - 10) && (layer.getGlobalScale() - scale) <= ((WASettings.getInstance().getMaxZoomLevel() * 256) + 10)) {
            if (!isScaling) {
                // The first accepted pinch step switches the layer into scaling mode.
                // stopPinchScale switches it back.
                isScaling = true;
                layer.setScaling(true);
            }
            if (layer != null) {
                // Subtracting the span change means spreading the fingers (negative change) raises
                // the scale, which zooms in.
                layer.setGlobalScale((int) (layer.getGlobalScale() - scale));
            }
        }
    }

    public void zoomToLevel(int zoomLevel) {
        // Levels outside the configured range are ignored.
        if (zoomLevel >= WASettings.getInstance().getMinZoomLevel() && zoomLevel <= WASettings.getInstance().getMaxZoomLevel()) {
            if (!WASettings.getInstance().getAnimations()) {
                this.zoomLevel = zoomLevel;
                if (layer != null) {
                    layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(layer.getCanvasWidth() / 2, layer.getCanvasHeight() / 2));
                    layer.setGlobalScale(this.zoomLevel * 256);
                }
            } else if (layer != null) {
                animateZoomToLevel(zoomLevel);
            } else {
                // Without a layer the level is only stored. surfaceCreated applies it as zoomLevel
                // × 256.
                this.zoomLevel = zoomLevel;
            }

        }
    }

    public int getZoomLevel()
    {
        return zoomLevel;
    }

    /**
     * Starts a Timer whose task runs every 1 ms on the Timer thread, moving the global scale 8
     * units toward targetScale until it equals it.
     */
    private void animateZoom(boolean direction) {
        zoomDirection = direction;
        layer.setScaling(true);
        t = new Timer();
        TimerTask monitorThread = new TimerTask() {
            public void run() {
                scale = layer.getGlobalScale();
                // The stop check is exact equality, and stopping is done from the Timer thread
                // itself.
                if (scale == targetScale) {
                    stopZoomAnimation();
                } else if (zoomDirection) {
                    layer.setGlobalScale(layer.getGlobalScale() + 8);
                } else {
                    layer.setGlobalScale(layer.getGlobalScale() - 8);
                }
            }
        };

        // Zero delay with a 1 ms period, so one level takes about 32 ticks.
        t.schedule(monitorThread, 0, 1);
    }

    private void stopZoomAnimation() {
        if (t != null) {
            // Cancelling and nulling t lets the animate methods accept a new request.
            t.cancel();
        }
        t = null;
        // Derives the level from the layer's final scale instead of counting steps.
        zoomLevel = layer.getApproximateZoomLevel();
        layer.setScaling(false);
        isScaling = false;
        // Forces a redraw at the new scale.
        layer.setForceUpdate(true);
    }

    /**
     * Snaps the free pinch scale to a whole level first, then reads the level from it. Velocities
     * are zeroed so the release does not fling.
     */
    private void stopPinchScale() {
        velocityX = 0;
        velocityY = 0;
        layer.snapToZoomLevel();
        zoomLevel = layer.getApproximateZoomLevel();
        layer.setScaling(false);
        isScaling = false;
        layer.setForceUpdate(true);
    }

    public void moveBy(int x, int y) {
        // Pans are ignored during an animation or pinch.
        if(!isScaling) {
            layer.move(x, y);
        }
    }

    /**
     * Converts pinch gestures into scaleMap steps around a focus point fixed at the start of the
     * gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Zero means no focus yet. It is cleared at the end of each gesture.
         */
        int scaleFocusX = 0;
        int scaleFocusY = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The focus is taken on the first onScale only. With more than two fingers down it is
            // not taken.
            if(scaleFocusX == 0 && !isFocusLocked) {
                scaleFocusX = (int)detector.getFocusX();
                scaleFocusY = (int)detector.getFocusY();
                // Anchors the scale on the geographic point under the focus.
                layer.setInitCoordinate(layer.getGeographicCoordinateFromPixel(scaleFocusX, scaleFocusY));
            }
            scaleFactor *= detector.getScaleFactor();
            // Replaces the accumulated factor with the raw span change in pixels, e.g. previous
            // span 300 and current 310 gives −10, a zoom-in step of 10 scale units.
            scaleFactor = detector.getPreviousSpan() - detector.getCurrentSpan();
            scaleFactor = Math.round(scaleFactor);
            scaleMap(scaleFactor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleFactor = 0;
            scaleFocusX = 0;
            scaleFocusY = 0;
            velocityX = 0;
            velocityY = 0;
            // Resets the focus and velocities, then snaps to a whole level through stopPinchScale.
            stopPinchScale();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Refusing the gesture while a zoom animation runs leaves that animation alone.
            if (isScaling) {
                return false;
            }
            isScaling = true;
            layer.setScaling(true);
            return true;
        }
    }

    /**
     * Dispatches on the masked action and always passes the event to the scale detector
     * afterwards. It always returns true, so every later event of the gesture reaches this view.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Only counts above two lock the focus, and only a single finger unlocks it, so two
        // fingers keep whatever state was set before.
        if (ev.getPointerCount() > 2) {
            isFocusLocked = true;
        } else if (ev.getPointerCount() == 1) {
            isFocusLocked = false;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if(WASettings.getInstance().getAnimations()) {
                    if(layer != null) {
                        // A new touch calls animateXY with the view center, the same call a
                        // release makes with zero velocity.
                        layer.animateXY(width/2, height/2);
                    }
                }
                velocityX = 0;
                velocityY = 0;
                final float x = ev.getX();
                final float y = ev.getY();
                // A press inside the bubble marks it active and starts the 500 ms hold timeout.
                if (isBubblePressed((int) x, (int) y)) {
                    annotationBubble.setActive(true);
                    mHandler.postDelayed(holdBubbleRunnable, 500);
                }
                long thisTime = System.currentTimeMillis();
                // A down within 250 ms of the previous down is a double tap, unless one was
                // accepted in the last 450 ms. E.g. downs at 0, 200 and 400 ms give one double tap
                // at 200 only.
                if (thisTime - lastTouchTime < 250 && thisTime - lastDoubleTapRegistered > 450) {
                    lastDoubleTapRegistered = System.currentTimeMillis();
                    onMapEvent(new WAMapEvent(WAMapEventType.ACTION_DOUBLETAP, new WACoordinate(x, y, WACRS.PIXEL),
                            MasterMapLayer.getInstance().getGeographicCoordinateFromPixel((int) x, (int) y)));
                    if(WASettings.getInstance().isEnableNavigation()) {
                        // A double tap always sends an event, but zooms on the tapped pixel only
                        // when navigation is enabled.
                        zoomInToNextLevelOnPixel((int) x, (int) y);
                    }
                    isDoubleTapped = true;
                }
                lastTouchX = x;
                lastTouchY = y;
                mActivePointerId = ev.getPointerId(0);
                lastTouchTime = System.currentTimeMillis();
                mMovedFar = false;
                longPressTriggeredThisMotion = false;
                // Starts a new long-press timer for this touch. Moving far or lifting stops it.
                layer.setCheckingForLongpress(true);
                ht = new HoldDown((int)lastTouchX, (int)lastTouchY);
                ht.execute();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                // Coordinates come from the tracked pointer, so a second finger does not drag the
                // map.
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // During a pinch the map is not panned.
                if (!scaleDetector.isInProgress()) {
                    final int dx = (int) (lastTouchX - x);
                    final int dy = (int) (lastTouchY - y);
                    // Squared distance from the last used point. Above 6 counts as a move, e.g. dx
                    // 2 and dy 2 give 8, while dx 2 and dy 1 give 5.
                    int d = dx * dx + dy * dy;
                    mMovedFar = d > 6;
                    if (mMovedFar) {
                        // Moving far cancels the pending long press.
                        ht.requestStop();
                        if (WASettings.getInstance().isEnableNavigation()) {
                            int moveX = (int) (x - lastTouchX);
                            int moveY = (int) (y - lastTouchY);
                            // The finger delta is negated for moveBy, so the content follows the
                            // finger.
                            moveBy(-moveX, -moveY);
                            // Velocity is ten times the last step, e.g. a 5 px step gives 50, used
                            // as the fling offset on release.
                            velocityX = (x - lastTouchX) * 10;
                            velocityY = (y - lastTouchY) * 10;
                        }
                        // The last point only advances after a far move, so small jitters add up
                        // until they pass the threshold.
                        lastTouchX = x;
                        lastTouchY = y;
                        if (useMagnifier) {
                            layer.setCurrentMagnificationPosition(x, y);
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(annotationBubble != null) {
                    // The hold timeout is cancelled on every release. The bubble tap only fires if
                    // the timeout had not already deactivated the bubble.
                    mHandler.removeCallbacks(holdBubbleRunnable);
                    if (annotationBubble.isActive() && annotationBubble.isDisplaying()) {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        WACoordinate c = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel((int)x, (int)y);
                        WAMapEvent e = new WAMapEvent(WAMapEventType.ACTION_BUBBLE_TAP, new WACoordinate(x, y, WACRS.PIXEL), c);
                        ArrayList<WAAnnotation> anns = new ArrayList<WAAnnotation>();
                        if (annotationBubble.getAnnotation() != null) {
                            anns.add(annotationBubble.getAnnotation());
                        }
                        e.setAnnotations(anns);
                        onMapEvent(e);
                    }
                    annotationBubble.setActive(false);
                }
                mActivePointerId = INVALID_POINTER_ID;
                // Cancels a tap posted by the previous release, so two quick taps produce no
                // single-tap event.
                mHandler.removeCallbacks(tapTaskRunnable);

                if(WASettings.getInstance().getAnimations()) {
                    if(!isScaling) {
                        // Flings by aiming animateXY at the center minus the last velocity, e.g.
                        // width 480 and velocityX 50 give x 190.
                        layer.animateXY(width / 2 - (int)velocityX, height / 2 - (int)velocityY);
                    } else {
                        velocityX = 0;
                        velocityY = 0;
                    }
                }
                // Stops the long-press timer. If it had already fired, onPostExecute handles it.
                ht.requestStop();
                layer.setCheckingForLongpress(false);

                final long t1 = System.currentTimeMillis();
                // A release within 200 ms of the down, with no double tap and no far move, posts
                // the single tap 300 ms later.
                if (t1 - lastTouchTime < TAP_DOWNTIME) {
                    if (!isDoubleTapped && !mMovedFar) {
                        mHandler.postDelayed(tapTaskRunnable, 300);
                    }
                }
                isDoubleTapped = false;
                // Forced true so nothing left from this touch can count as a tap.
                mMovedFar = true;
                // A release after a long press sends ACTION_LONGPRESS_LIFTED at the release point.
                if (currentlyLongPressed) {
                    currentlyLongPressed = false;
                    final float x = ev.getX();
                    final float y = ev.getY();
                    WACoordinate c = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel((int)x, (int)y);
                    WAMapEvent e = new WAMapEvent(WAMapEventType.ACTION_LONGPRESS_LIFTED, new WACoordinate(x, y, WACRS.PIXEL), c);
                    onMapEvent(e);
                }
                if (useMagnifier) {
                    // Ends magnification and turns navigation back on, undoing onLongPress.
                    WASettings.getInstance().setEnableNavigation(true);
                    layer.useMagnifier(false);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                longPressTriggeredThisMotion = false;
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the finger that went up from the packed action value.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // When the tracked finger lifts, tracking moves to the other of the first two
                    // pointers, and the last point is reset so the map does not jump.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                } else {
                    try {
                        // Passes the pointer id as an index. If that throws, it falls back to the
                        // first pointer's position.
                        lastTouchX = ev.getX(mActivePointerId);
                        lastTouchY = ev.getY(mActivePointerId);
                    } catch (Exception e) {
                        lastTouchX =  ev.getX();
                        lastTouchY = ev.getY();
                    }
                }
                break;
            }
        }
        // The detector sees every event, including those handled above, so pinches are detected
        // alongside drags.
        scaleDetector.onTouchEvent(ev);
        return true;
    }

    /**
     * Times a long press off the UI thread. doInBackground sets the trigger flag after
     * LONGPRESS_DOWNTIME, and onPostExecute, back on the UI thread, fires onLongPress only if the
     * flag was set.
     */
    private class HoldDown extends AsyncTask<Object, Object, Object> {

        /**
         * Volatile because requestStop is called from the UI thread while doInBackground loops on
         * another thread.
         */
        private volatile boolean stop = false;
        /**
         * Touch position at ACTION_DOWN, reported as the long-press point even if the finger later
         * drifted less than the move threshold.
         */
        int x, y;

        HoldDown(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void requestStop() {
            this.stop = true;
        }

        protected void onPostExecute(Object result) {
            // Always clears the layer's long-press check, whether or not a long press fired.
            layer.setCheckingForLongpress(false);
            if(longPressTriggeredThisMotion) {
                onLongPress(x, y);
            }
        }

        protected Object doInBackground(Object... params) {
            long t1 = System.currentTimeMillis();
            long et = t1 + LONGPRESS_DOWNTIME;
            // Polls every 200 ms until stopped, a pinch starts, or the deadline passes.
            while (!stop) {
                if (scaleDetector.isInProgress()) {
                    stop = true;
                }
                long t = System.currentTimeMillis();

                // Passing the deadline sets the flag and leaves the loop. A stop first means the
                // flag stays false and no long press fires.
                if (!longPressTriggeredThisMotion && t > et) {
                    longPressTriggeredThisMotion = true;
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns null rather than an empty list when nothing is hit, so callers test for null. Hits
     * keep layer order, then annotation order.
     */
    private ArrayList<WAAnnotation> returnAnnotationsForPoint(int x, int y) {
        ArrayList<WAAnnotation> anns = null;
        for (WAAnnotationLayer l : annotationLayers) {
            for (WAAnnotation a : l.getAnnotations()) {
                Rect bounds = a.getBounds();
                // Strict comparisons, so a point exactly on an edge is not a hit.
                if (x > bounds.left && x < bounds.right && y < bounds.bottom && y > bounds.top) {
                    if (anns == null) {
                        anns = new ArrayList<WAAnnotation>();
                    }
                    anns.add(a);
                }
            }
        }
        return anns;
    }

    /**
     * Only the default bubble can be pressed, and only while the layer shows it. It reads layer,
     * so it needs a created surface.
     */
    private boolean isBubblePressed(int x, int y) {
        if(WASettings.getInstance().isUsingDefaultAnnotationBubble() && layer.isDisplayBubble()) {
            Rect r = annotationBubble.getBounds();
            if (x > r.left && x < r.right && y < r.bottom && y > r.top) {
                return true;
            }
        }
        return false;
    }

    void onHoldBubble() {
        if(annotationBubble != null) {
            annotationBubble.setActive(false);
        }
    }

    /**
     * Runs from the Handler 300 ms after a short release, at the last tracked point.
     */
    void onTap() {
        int x = (int)lastTouchX;
        int y = (int)lastTouchY;
        WACoordinate c = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel(x, y);
        WAMapEvent e = null;
        ArrayList<WAAnnotation> annotations = returnAnnotationsForPoint(x, y);
        if(annotations != null) {
            e = new WAMapEvent(WAMapEventType.ACTION_ANNOTATION_TAP, new WACoordinate(x, y, WACRS.PIXEL), c, annotations);
            // With the default bubble, the first hit annotation is shown and remembered for replay
            // on surface recreation.
            if(WASettings.getInstance().isUsingDefaultAnnotationBubble()) {
                bubbleAnnotation = annotations.get(0);
                layer.displayBubble(annotations.get(0));
            }
        }
        else {
            // A tap on the shown bubble sends no tap event here, since ACTION_UP has already
            // handled it as a bubble tap.
            if(WASettings.getInstance().isUsingDefaultAnnotationBubble() && isBubblePressed(x, y)) {
                return;
            }
            e = new WAMapEvent(WAMapEventType.ACTION_TAP, new WACoordinate(x, y, WACRS.PIXEL), c);
            if(WASettings.getInstance().isUsingDefaultAnnotationBubble()) {
                // A tap on empty map hides the default bubble and forgets its annotation.
                layer.setDisplayBubble(false);
                bubbleAnnotation = null;
            }
        }
        onMapEvent(e);
    }

    /**
     * Called from HoldDown.onPostExecute on the UI thread with the position at touch down.
     */
    void onLongPress(int x, int y) {
        WACoordinate c = MasterMapLayer.getInstance().getGeographicCoordinateFromPixel(x, y);
        WAMapEvent e = null;
        ArrayList<WAAnnotation> annotations = returnAnnotationsForPoint(x, y);
        if(annotations != null) {
            e = new WAMapEvent(WAMapEventType.ACTION_ANNOTATION_LONGPRESS, new WACoordinate(x, y, WACRS.PIXEL), c, annotations);
        }
        else {
            e = new WAMapEvent(WAMapEventType.ACTION_LONGPRESS, new WACoordinate(x, y, WACRS.PIXEL), c);
        }
        onMapEvent(e);
        // Marks the press so the next ACTION_UP reports ACTION_LONGPRESS_LIFTED.
        currentlyLongPressed = true;
        if (useMagnifier) {
            // Navigation is switched off so later moves drive the magnifier position instead of
            // panning.
            WASettings.getInstance().setEnableNavigation(false);
            layer.setCurrentMagnificationPosition(x, y);
            layer.useMagnifier(true);
        }
    }

    /**
     * The view both emits events here and receives events from the layer it registered with in
     * surfaceCreated.
     */
    public void onMapEvent(WAMapEvent e) {
        for(WAMapEventHandler h : mapEventHandlers) {
            h.onMapEvent(e);
        }
    }

    /**
     * Updates only an existing marker, and only with a fix at least as accurate or more than 40
     * 000 ms newer. E.g. 20 m against a 10 m marker is taken only if 40 s newer.
     */
    public void onLocationChanged(Location loc) {
        try {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            if (positionMarker != null) {
                boolean moreAccurateFix = loc.getAccuracy() <=
                        positionMarker.getAccuracy();
                boolean significantlyNewerFix = (loc.getTime() -
                        positionMarker.getTime() > 40000);
                 if (significantlyNewerFix || moreAccurateFix) {
                     positionMarker.setCoordinate(loc);
                     // In follow mode the map is recentered on each accepted fix.
                     if (WASettings.getInstance().isFollowMode()) {
                         layer.centerOnCoordinate(new WACoordinate(lon, lat, WACRS.EPSG4326));
                     }
                 }
            }
        } catch (Exception e) {
            //Do nothing
        }
    }



    /**
     * Provider changes are not acted on.
     */
    public void onProviderDisabled(String provider) {
        
    }

    public void onProviderEnabled(String provider) {
        
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }

    public WAPositionMarker getPositionMarker() {
        return positionMarker;
    }

    public void setPositionMarker(WAPositionMarker positionMarker) {
        // Stored for replay in surfaceCreated and forwarded at once if a layer exists.
        this.positionMarker = positionMarker;
        if(layer != null) {
            layer.setPositionMarker(positionMarker);
        }
    }
    
    /**
     * A null annotation is ignored. Without a layer it is stored for surfaceCreated. With a layer
     * but no bubble set it is dropped.
     */
    public void displayAnnotationBubble(WAAnnotation ann) {
        if(ann == null) {
            return;
        }
        if(layer != null) {
            if(layer.getAnnotationBubble() != null) {
                layer.displayBubble(ann);
            }
        } else {
            bubbleAnnotation = ann;
        }
    }
    
    /**
     * Only acts when a layer and a bubble exist. Otherwise the stored annotation stays and is
     * replayed later.
     */
    public void dismissAnnotationbubble() {
        if(layer != null) {
            if(layer.getAnnotationBubble() != null) {
                layer.dismissBubble();
                bubbleAnnotation = null;
            }
        }
    }

    public WAAnnotationBubble getAnnotationBubble() {
        return annotationBubble;
    }

    public void setAnnotationBubble(WAAnnotationBubble annotationBubble) {
        // Kept for replay and used by isBubblePressed and the touch handling.
        this.annotationBubble = annotationBubble;
        if(layer != null) {
            layer.setAnnotationBubble(annotationBubble);
        }
    }

    public void useMagnifier(boolean use) {
        // Takes effect on the next long press. An ongoing magnification ends on release only if
        // this is still true.
        useMagnifier = use;
    }

}
