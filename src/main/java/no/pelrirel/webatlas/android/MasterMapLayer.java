package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the master layer, which manages all layers, their drawing, zooming,
 * moving, annotation delegation, positions, etc. An instance of this class is
 * always running while the library is alive, and all drawing on the map
 * delegates to this to work out the details. This is viewer (view) agnostic,
 * handling all drawing from a given canvas.
 *
 * Public use of this class is pretty limited, the idea is for the details of
 * positioning and drawing to be handled here and accessed via the main
 * WAMapView. However, make sure to call this class's draw() method from the
 * actual canvas's draw method, and pass any onscreen pan data to move(). Other
 * methods may be called directly, but is recommended to only access the various
 * add methods via the WAMapView facade, and let the master layer deal with
 * processing the layers.
 */
final class MasterMapLayer {

    // general
    private int globalScale;
    private BoundingBox boundingBox;
    private BoundingBox previousBoundingBox;
    /**
     * This starts true, so the first draw searches for tile gaps.
     */
    private boolean mapMoved = true;
    private boolean isMoving = false;
    private int canvasHeight;
    private int canvasWidth;
    private int zoomPointX;
    private int zoomPointY;
    /**
     * This is the pan distance accumulated by move() and applied, then reset, in doMove.
     */
    private int moveX = 0;
    private int moveY = 0;
    /**
     * This is the animation target in screen pixels. While it sits at the canvas centre, no
     * animation runs.
     */
    private int destinationX;
    private int destinationY;
    private boolean forceUpdate = false;
    static private MasterMapLayer instance;
    // tiling
    private ArrayList<ILayer> layers;
    private ArrayList<WADrawLayer> drawLayers;
    private ArrayList<WAAnnotationLayer> annotationLayers;
    private TileCache cache;
    // zooming
    private boolean isScaling = false;
    // position
    private WACoordinate initCoordinate;
    // map
    private final Paint backgroundpaint;
    private List<WAMapEventHandler> mapEventHandlers;
    // control object
    private boolean isCheckingForLongpress = false;
    // positionMarker
    private WAPositionMarker positionMarker;
    // annotation bubble
    private WAAnnotationBubble annotationBubble;
    private boolean displayBubble = false;
    // timers
    private long lastMoveTime = 0;
    // magnifying glass
    private boolean usingMagnifier = false;
    private float magnifyX;
    private float magnifyY;
    private Bitmap magnificationSourceBitmap;
    private int scaleFactor;
    private int magnifierYOffset;
    private int magnifierCircleRadius;
    private int magnifierRectStrokeWidth;
    private int magnifierHalfWidth;
    private int magnifierWidthAndHeight;
    private int magnifierDoubleWidthAndHeight;

    /**
     * Constructor. Initialises all the objects here with default values. This
     * is normally called from WAMapView and you can access it via
     * "getInstance()".
     *
     * @param initCoordinate
     * @param width
     * @param height
     */
    public MasterMapLayer(WACoordinate initCoordinate, int width, int height) {
        canvasHeight = height;
        canvasWidth = width;
        zoomPointX = width / 2;
        zoomPointY = height / 2;
        destinationX = width / 2;
        destinationY = height / 2;
        // This must come after the canvas size is assigned, because it only allocates the bitmap
        // when both dimensions are positive.
        setMagnifyingBitMap();
        // 1792 is 7 * 256, so the map starts at zoom level 7 in the pixel-based scale used
        // throughout this class.
        globalScale = 1792;
        layers = new ArrayList<ILayer>();
        drawLayers = new ArrayList<WADrawLayer>();
        annotationLayers = new ArrayList<WAAnnotationLayer>();
        cache = new TileCache();
        this.initCoordinate = initCoordinate;
        // This needs globalScale and the canvas size assigned above. After this first call
        // previousBoundingBox is still null, so checkMoved is skipped until a second box exists.
        calculateBoundingBox(initCoordinate, width / 2, height / 2);
        // getInstance always returns the most recently constructed layer.
        instance = this;
        backgroundpaint = new Paint();
        backgroundpaint.setColor(Color.WHITE);
        mapEventHandlers = new ArrayList<WAMapEventHandler>();
        // Density is rounded to the nearest whole number: 1.5 gives 2, 0.75 gives 1, 2.625 gives
        // 3. This requires WAMapView.getInstance() to exist already.
        scaleFactor = (int) (WAMapView.getInstance().getContext().getResources().getDisplayMetrics().density + 0.5f);
        // At scaleFactor 2 these give an offset of 70, a circle radius of 10, a frame stroke of 8,
        // a cutout of 80x80 and an enlargement of 160x160.
        magnifierYOffset = scaleFactor * 35;
        magnifierCircleRadius = scaleFactor * 5;
        magnifierRectStrokeWidth = scaleFactor * 4;
        magnifierHalfWidth = scaleFactor * 20;
        magnifierWidthAndHeight = magnifierHalfWidth * 2;
        magnifierDoubleWidthAndHeight = magnifierWidthAndHeight * 2;
    }

    /**
     * User code can register WAMapEvent handlers through this method.
     *
     * @param handler
     */
    public void registerMapEventListener(WAMapEventHandler handler) {
        mapEventHandlers.add(handler);
    }

    /**
     * Receiver method for all map events. This calls all the handlers that are
     * registered, passing in details of the map event.
     *
     * @param e
     */
    private void onMapEvent(WAMapEvent e) {
        // Handlers run synchronously on the calling thread. When called from checkMoved they run
        // while this object's lock is held.
        for (WAMapEventHandler h : mapEventHandlers) {
            h.onMapEvent(e);
        }
    }

    /**
     * Calculates the pixel bounding box of the current view pane. Used to work
     * out which layer tiles to draw
     *
     * @param c
     * @param screenX
     * @param screenY
     */
    private void calculateBoundingBox(WACoordinate c, int screenX, int screenY) {
        synchronized (MasterMapLayer.this) {
            // calc the diff in zoom levels from explosion of pixels as we move from
            // the zoom level 21 baseline
            double diffScale = (21 * 256 - globalScale) / 256.0;
            WACoordinate centerPixel = TT.LatLongToPixelXY(c.y, c.x, 21, 256);
            centerPixel.x /= Math.pow(2, diffScale);
            centerPixel.y /= Math.pow(2, diffScale);
            // The centre coordinate is placed at screen point (screenX, screenY), so the view
            // origin is its world pixel minus that offset. For example, centre 1000 with screenX
            // 240 gives left 760.
            int left = (int) (centerPixel.x - screenX);
            int top = (int) (centerPixel.y - screenY);
            // On the constructor's call this stores null.
            previousBoundingBox = boundingBox; // remember the previous box for move detection
            // Pixel y grows downward, so top + canvasHeight is the lower edge of the view.
            boundingBox = new BoundingBox(left, top + canvasHeight, left + canvasWidth, top);
        }
    }

    /**
     * Checks to see if the map has been moved and if so triggers a
     * MAP_BOUNDINGBOX_CHANGED event. The event occurs after a short period of
     * inactivity in order to reduce the events going out.
     *
     */
    private void checkMoved() {
        synchronized (MasterMapLayer.this) {
            // Any change in the box restarts the 200 ms quiet timer.
            if (previousBoundingBox.left == boundingBox.left
                    && previousBoundingBox.right == boundingBox.right
                    && previousBoundingBox.top == boundingBox.top
                    && previousBoundingBox.bottom == boundingBox.bottom) {
                mapMoved = false;
            } else {
                lastMoveTime = System.currentTimeMillis();
                mapMoved = true;
                isMoving = true;
            }

            // The event fires only once per movement, on the first check after the box has stayed
            // unchanged for more than 200 ms. This check runs only from doMove during draws. If a
            // long press is being checked at that moment, isMoving is still cleared and no event
            // goes out for that movement.
            if (isMoving && !mapMoved) {
                if (System.currentTimeMillis() - lastMoveTime > 200) {
                    if (!isCheckingForLongpress) {
                        WAMapEvent e = new WAMapEvent(WAMapEventType.MAP_BOUNDINGBOX_CHANGED);
                        onMapEvent(e);
                    }
                    isMoving = false;
                }
            }
        }
    }

    /**
     * Sets the global scale back to a whole zoom level (a multiple of 256),
     * rounding to the nearest level.
     *
     * Generally you would do this after manipulating the scale / zoom level,
     * to re-snap the scale to the nearest level.
     */
    public void snapToZoomLevel() {
        synchronized (MasterMapLayer.this) {
            // This rounds to the nearest multiple of 256, with the half-way point rounding up. For
            // example, 4200 (remainder 104) becomes 4096, and 4300 (remainder 204) becomes 4352.
            int tmp = globalScale % 256;
            if (tmp < 128) {
                globalScale -= tmp;
            } else {
                globalScale += (256 - tmp);
            }
        }
    }

    /**
     * Converts a WACoordinate to a pixel coordinate.
     *
     * @param c the WACoordinate
     * @return the pixel coordinate
     */
    public WACoordinate getPixelFromGeographicCoordinate(WACoordinate c) {
        synchronized (MasterMapLayer.this) {
            // calc the diff in zoom levels from explosion of pixels as we move from
            // the zoom level 21 baseline
            double diffScale = (21 * 256 - globalScale) / 256.0;
            // The result is a world pixel at the current scale, not relative to the screen.
            WACoordinate result = TT.LatLongToPixelXY(c.y, c.x, 21, 256);
            result.x /= Math.pow(2, diffScale);
            result.y /= Math.pow(2, diffScale);
            return result;
        }
    }

    /**
     * Returns the local pixel of a coordinate. A local pixel is a pxl/x,y that
     * is within the display window, not the atlas world. So if your code
     * believes you are at 100,200 at zoom 11 (for example) you might see this
     * method return 20,20 if the bounding box is at 80,180. Translation
     * functions must take place against the earth in order to be correct and to
     * do this one needs to know the bounding box of the current window, which
     * changes when panning or zooming.
     *
     * @param c
     * @return
     */
    public WACoordinate getLocalPixelFromGeographicCoordinate(WACoordinate c) {
        synchronized (MasterMapLayer.this) {
            // calc the diff in zoom levels from explosion of pixels as we move from
            // the zoom level 21 baseline
            double diffScale = (21 * 256 - globalScale) / 256.0;
            WACoordinate result = TT.LatLongToPixelXY(c.y, c.x, 21, 256);
            result.x /= Math.pow(2, diffScale);
            result.y /= Math.pow(2, diffScale);
            // minus the position of the map on the earth
            result.x -= boundingBox.left;  
            result.y -= boundingBox.top;
            return result;
        }
    }

    /**
     * Returns the local pixel of a coordinate. A local pixel is an x, y screen
     * coordinate on the display window screen based on the zoom level you're at
     * now. It's the same as getLocalPixelFromGeographicCoordinate but shifted
     * to a supplied, alternative zoom level.
     *
     * @param c
     * @param zoom - the zoom level you want to use, rather than the global mmap
     * zoom
     * @return
     * @see #getLocalPixelFromGeographicCoordinate(WACoordinate)
     */
    public WACoordinate getLocalPixelFromGeographicCoordinate(WACoordinate c, int zoom) {
        // calc the diff in zoom levels from explosion of pixels as we move from
        // the zoom level 21 baseline
        double diffScale = (21 * 256 - 256 * zoom) / 256.0;
        WACoordinate result = TT.LatLongToPixelXY(c.y, c.x, 21, 256);
        result.x /= Math.pow(2, diffScale);
        result.y /= Math.pow(2, diffScale);
        int localBoundingBoxLeft, localBoundingBoxTop;
        WACoordinate centerPixel;
        synchronized (MasterMapLayer.this) {
            // The view origin comes from initCoordinate centred on the canvas, not from the
            // current boundingBox or zoom point.
            centerPixel = TT.latLonToPixelXY(initCoordinate, zoom, 256);
        }
        localBoundingBoxLeft = (int) centerPixel.x - canvasWidth / 2;
        localBoundingBoxTop = (int) centerPixel.y - canvasHeight / 2;
        // minus the position of the map on the earth
        result.x -= localBoundingBoxLeft;
        result.y -= localBoundingBoxTop;
        return result;
    }

    /**
     * Retrieves the WACoordinate of a pixel position (as displayed on the
     * screen, not the global position). You would use this to determine where
     * on the mapping layer a user is touching.
     *
     * @param x
     * @param y
     * @return
     */
    public WACoordinate getGeographicCoordinateFromPixel(int x, int y) {
        synchronized (MasterMapLayer.this) {
            // calc the diff in zoom levels from explosion of pixels as we move from
            // the zoom level 21 baseline
            double diffScale = (21 * 256 - globalScale) / 256.0;

            // The box is recalculated first so the conversion uses the current anchor and scale.
            // As a side effect, this overwrites previousBoundingBox, which checkMoved compares
            // against.
            calculateBoundingBox(initCoordinate, zoomPointX, zoomPointY);

            // This adds the view origin and scales back up to zoom 21, then truncates to int. For
            // example, x 100 with left 760 and diffScale 5 gives 860 * 32 = 27520.
            int xPixelAtMax = (int) ((x + boundingBox.left) * (Math.pow(2, diffScale)));
            int yPixelAtMax = (int) ((y + boundingBox.top) * (Math.pow(2, diffScale)));
            return TT.pixelToLatLon(new WACoordinate(xPixelAtMax, yPixelAtMax, WACRS.PIXEL), 21, 256);
        }
    }

    /**
     * Sets the internal global zoom scale. Note that this is in terms of pixels
     * at the given level, so a zoom level of 19 is actually 256 * 19.
     *
     * @param globalScale
     */
    public void setGlobalScale(int globalScale) {
        synchronized (MasterMapLayer.this) {
            // the scale is in pixel terms (zoom level * 256); only accept scales
            // below the max zoom level, with a small tolerance of 10
            if (globalScale - 10 < WASettings.getInstance().getMaxZoomLevel() * 256) {
                this.globalScale = globalScale;
            }
        }
    }

    /**
     * Gets the internal global zoom scale. Note that this is in terms of
     * PIXELS, not the zoom level you know and love. So if you're at zoom level
     * 16 the global scale will actually be "zoom * 256", which would be 4096,
     * not 16.
     *
     * @return
     */
    public int getGlobalScale() {
        synchronized (MasterMapLayer.this) {
            return globalScale;
        }
    }

    /**
     * Sets the bounding box of the current view. This is a box representing the
     * pixels (which are really inside the atlas w/ correct zoom level) that
     * correspond to the view. DO NOT USE THIS unless you know what you're doing
     * - i.e. dont use it at all.
     *
     * @param boundingBox
     */
    public void setBoundingBox(BoundingBox boundingBox) {
        synchronized (MasterMapLayer.this) {
            this.boundingBox = boundingBox;
        }
    }

    /**
     * Gets the bounding box of the current view. Used internally, but may be
     * useful for library developers
     *
     * @return
     */
    public BoundingBox getBoundingBox() {
        synchronized (MasterMapLayer.this) {
            return boundingBox;
        }
    }

    /**
     * Retrieves the WABoundingBox of the current view, i.e. the geographic
     * left, right, top and bottom edges of the map.
     *
     * @return
     */
    public WABoundingBox getWABoundingBox() {
        WABoundingBox box = new WABoundingBox();
        // Each call recalculates the bounding box as a side effect. Left and bottom are read from
        // the bottom-left and bottom-right screen corners, and top from the top-right.
        box.left = getGeographicCoordinateFromPixel(0, canvasHeight).x;
        box.right = getGeographicCoordinateFromPixel(canvasWidth, canvasHeight).x;
        box.bottom = getGeographicCoordinateFromPixel(canvasWidth, canvasHeight).y;
        box.top = getGeographicCoordinateFromPixel(canvasWidth, 0).y;
        return box;
    }

    /**
     * Returns the current zoom level, i.e. the global scale divided by 256,
     * rounded down to a whole level.
     *
     * @return
     */
    public int getApproximateZoomLevel() {
        synchronized (MasterMapLayer.this) {
            // Integer division drops the fraction, so 4300 gives 16.
            return globalScale / 256;
        }
    }

    /**
     * This returns the zoom level with its fraction, so 4224 gives 16.5.
     */
    public double getApproximateZoomLevelDouble() {
        synchronized (MasterMapLayer.this) {
            return globalScale / (double) 256;
        }
    }

    /**
     * Retrieves the current instance of MasterMapLayer, with all its draws in
     * it.
     *
     * @return
     */
    static public MasterMapLayer getInstance() {
        return instance;
    }

    /**
     * The master draw. Draws all the map layers onto the given canvas
     *
     * @param canvas the canvas to draw on. This MUST always be non-null
     *
     */
    synchronized public void draw(Canvas canvas) {
        synchronized (MasterMapLayer.this) {
            // The box is recalculated before drawing so every layer uses the current anchor. Later
            // draws paint over earlier ones, so the order is background, tiles, draw layers,
            // magnifier, annotations, position marker, then bubble.
            calculateBoundingBox(initCoordinate, zoomPointX, zoomPointY);
            //erase anything on canvas
            canvas.drawRect(0, 0, canvasWidth, canvasHeight, backgroundpaint);
            for (ILayer l : layers) {
                //draw each layer to the canvas
                l.draw(canvas, globalScale, boundingBox);
                //look for tile gaps only when the map moved without scaling, or on a forced update
                if ((!isScaling && mapMoved) || forceUpdate) {
                    l.findTileGaps();
                }
            }
            // A forced update applies to one draw only.
            if (forceUpdate) {
                forceUpdate = false;
            }
            for (WADrawLayer l : drawLayers) {
                //draw non-tiled custom layers to canvas
                l.draw(canvas);
            }
            //draw magnifier if we have the tool out
            if (usingMagnifier) {
                drawMagnifier(canvas);
            }
            for (WAAnnotationLayer l : annotationLayers) {
                //draw anything we annotated on
                l.draw(canvas);
            }
            if (positionMarker != null) {
                //draw position marker
                positionMarker.draw(canvas);
            }
            if (annotationBubble != null && displayBubble) {
                //draw annotation bubble
                annotationBubble.draw(canvas);
            }
            // A pending pan or animation step is applied after this frame is painted, so it shows
            // on the next draw. While scaling, moveX and moveY keep accumulating.
            if (!isScaling) {
                //dont run move when we're zooming
                doMove(false);
                return;
            }
        }
    }

    /**
     * Draw only called when using the magnifier
     *
     * @param canvas
     */
    private void drawMagnifier(Canvas canvas) {
        // This keeps the touch point far enough from the edges for the 80x80 cutout (at
        // scaleFactor 2) to fit inside the source bitmap, which Bitmap.createBitmap requires.
        if (magnifyX < magnifierHalfWidth
                || magnifyY < magnifierHalfWidth
                || magnifyX > canvasWidth - magnifierWidthAndHeight
                || magnifyY > canvasHeight - magnifierWidthAndHeight) {
            return; //too close to the edge of the canvas to draw the magnifier
        }
        // cut out the area around the touch point
        Bitmap source = Bitmap.createBitmap(magnificationSourceBitmap, (int) magnifyX - magnifierHalfWidth,
                (int) magnifyY - magnifierHalfWidth, magnifierWidthAndHeight,
                magnifierWidthAndHeight);
        //scale it to a decent size (double width and height)
        Bitmap out = Bitmap.createScaledBitmap(source, magnifierDoubleWidthAndHeight,
                magnifierDoubleWidthAndHeight, false);
        // The enlargement is centred horizontally on the touch point, with its bottom edge
        // magnifierYOffset above it. At scaleFactor 2 it spans from magnifyY - 230 to magnifyY -
        // 70.
        canvas.drawBitmap(out, magnifyX - magnifierWidthAndHeight,
                magnifyY - (magnifierDoubleWidthAndHeight + magnifierYOffset), null);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(scaleFactor);
        //draw a circle marking where the user is touching
        canvas.drawCircle(magnifyX, magnifyY - (magnifierWidthAndHeight + magnifierYOffset),
                magnifierCircleRadius, p);
        //draw grey 'frame' around scaled bitmap
        p.setColor(Color.GRAY);
        p.setStrokeWidth(magnifierRectStrokeWidth);
        p.setAntiAlias(true);
        canvas.drawRect(magnifyX - magnifierWidthAndHeight,
                magnifyY - (magnifierDoubleWidthAndHeight + magnifierYOffset),
                magnifyX + magnifierWidthAndHeight,
                magnifyY - magnifierYOffset, p);
    }

    /**
     * Incrementally move the map from where it is currently, by x, or y
     * pixels. This may be negative. Must be called (in synchronized mode)
     * before a canvas draw
     *
     * @param x
     * @param y
     */
    public void move(int x, int y) {
        synchronized (MasterMapLayer.this) {
            // Calls between draws add up. For example, (3, 0) followed by (4, -2) pans by (7, -2)
            // at once.
            moveX += x;
            moveY += y;
        }
    }

    /**
     * Performs the actual move operation, moving a pixel count, normally
     * called when synchronized from a move,drag,fling or similar operation.
     * This must be called along with any canvas draw, it sets the bounding box,
     * which is needed for all internal calcs handling the move.
     *
     * @param recalcBox
     */
    private void doMove(boolean recalcBox) {
        synchronized (MasterMapLayer.this) {
            if (moveX != 0 || moveY != 0) {
                // The pixel the pan lands on becomes the new anchor. The offsets are then cleared
                // so they are applied only once.
                initCoordinate = getGeographicCoordinateFromPixel(zoomPointX + moveX, zoomPointY + moveY);
                moveX = 0;
                moveY = 0;
                calculateBoundingBox(initCoordinate, zoomPointX, zoomPointY);
            }
            // forceInitCoordinate passes true so the box follows the new anchor even without a
            // pending pan.
            if (recalcBox) {
                //force calculation - used for max/min re-location
                calculateBoundingBox(initCoordinate, zoomPointX, zoomPointY);
            }
            // previousBoundingBox is null until the box has been calculated twice.
            if (boundingBox != null && previousBoundingBox != null) {
                checkMoved();
            }
            if (destinationX != canvasWidth / 2
                    || destinationY != canvasHeight / 2) {
                //we are animating
                int centerX = canvasWidth / 2;
                int centerY = canvasHeight / 2;
                // Each step covers a tenth of the remaining distance, truncated toward zero. For
                // example, with centre 240 and destination 340, the step is 10 and the destination
                // becomes 330.
                int tmpDestinationX = -(centerX - destinationX) / 10;
                int tmpDestinationY = -(centerY - destinationY) / 10;
                destinationX -= tmpDestinationX;
                destinationY -= tmpDestinationY;
                //update coordinate to the animated destination
                initCoordinate = getGeographicCoordinateFromPixel(zoomPointX + tmpDestinationX, zoomPointY + tmpDestinationY);
                calculateBoundingBox(initCoordinate, zoomPointX + tmpDestinationX, zoomPointY + tmpDestinationY);
            }
        }
    }

    /**
     * Sets the animation destination to this pixel (see: centerOnCoordinate).
     * The coordinate is exact
     *
     * @param x
     * @param y
     */
    public void animateXY(int x, int y) {
        synchronized (MasterMapLayer.this) {
            // These are screen pixels. The animation advances only in doMove, once per draw.
            destinationX = x;
            destinationY = y;
        }
    }

    /**
     * Sets the height of the canvas
     *
     * @param canvasHeight
     */
    public void setCanvasHeight(int canvasHeight) {
        synchronized (MasterMapLayer.this) {
            this.canvasHeight = canvasHeight;
            zoomPointY = canvasHeight / 2;
            destinationY = canvasHeight / 2;
        }
        // The new bitmap is blank, so a magnifier snapshot has to be drawn again by useMagnifier.
        setMagnifyingBitMap(); //resize the mag
    }

    /**
     * Gets the height of the canvas. This is required when creating new canvas'
     * on a given onscreen-window
     *
     * @return
     */
    public int getCanvasHeight() {
        return canvasHeight;
    }

    /**
     * Sets the width of the canvas
     *
     * @param canvasWidth
     */
    public void setCanvasWidth(int canvasWidth) {
        synchronized (MasterMapLayer.this) {
            this.canvasWidth = canvasWidth;
            zoomPointX = canvasWidth / 2;
            destinationX = canvasWidth / 2;
        }
        setMagnifyingBitMap(); //resize the mag
    }

    /**
     * Gets the width of the canvas.
     *
     * @return
     */
    public int getCanvasWidth() {
        return canvasWidth;
    }

    /**
     * Resizes the magnifying glass to a new height and width. If the canvas
     * height and width are positive then make a bitmap of that height and width
     * accordingly
     */
    private void setMagnifyingBitMap() {
        // Android rejects bitmaps with a zero or negative size, so nothing is allocated before the
        // canvas has been measured.
        if (canvasHeight > 0 && canvasWidth > 0) {
            synchronized (MasterMapLayer.this) {
                magnificationSourceBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Sets the initial coordinate of the center. Use 'centerOnCoordinate()' to
     * specify where the user wants the view to go - this is not used when using
     * getGeographicCoordinateFromPixel/PixelFromGeographicCoordinate though -
     * those are geographic to pixel conversions, unaffected by a center
     *
     * @param initCoordinate
     */
    public void setInitCoordinate(WACoordinate initCoordinate) {
        synchronized (MasterMapLayer.this) {
            this.initCoordinate = initCoordinate;
            //the zoom point is computed against the EXISTING bounding box
            WACoordinate pixelCoord = this.getPixelFromGeographicCoordinate(initCoordinate);
            zoomPointX = (int) pixelCoord.x - boundingBox.left;
            zoomPointY = (int) pixelCoord.y - boundingBox.top;
        }
    }

    /**
     * Forces the initial global coordinate, needed when zooming close to mins
     * or max so that we bring the view back into the range
     *
     * @param c
     */
    public void forceInitCoordinate(WACoordinate c) {
        synchronized (MasterMapLayer.this) {
            initCoordinate = c;
            // This resets the zoom point to the canvas centre and recalculates the box
            // immediately, instead of waiting for the next draw.
            zoomPointX = canvasWidth / 2;
            zoomPointY = canvasHeight / 2;
            doMove(true);
        }
    }

    /**
     * If the animations setting is enabled, sets the animation destination so
     * the view moves dynamically onto c; otherwise jumps straight to c.
     */
    public void centerOnCoordinate(WACoordinate c) {
        synchronized (MasterMapLayer.this) {
            if (WASettings.getInstance().getAnimations()) {
                // The box is refreshed so the destination is measured in current screen pixels.
                // Without animations, c becomes the anchor at the canvas centre at once.
                calculateBoundingBox(initCoordinate, zoomPointX, zoomPointY);
                WACoordinate pixel = this.getLocalPixelFromGeographicCoordinate(c);
                destinationX = (int) pixel.x;
                destinationY = (int) pixel.y;
            } else {
                forceInitCoordinate(c);
            }
        }
    }

    /**
     * Returns the center coordinate, i.e. the geographic ones that corresponds
     * to the mid point of the mapping canvas.
     *
     * @return
     */
    public WACoordinate getCenterCoordinate() {
        synchronized (MasterMapLayer.this) {
            // This can differ from initCoordinate whenever the zoom point is not the canvas
            // centre.
            return getGeographicCoordinateFromPixel(canvasWidth / 2, canvasHeight / 2);
        }
    }

    /**
     * Returns the coordinate the view is anchored on (the init coordinate).
     *
     * @return the WACoordinate
     */
    public WACoordinate getInitCoordinate() {
        synchronized (MasterMapLayer.this) {
            return initCoordinate;
        }
    }

    /**
     * Used from internal layers - do not use!
     *
     * @return
     */
    public boolean isScaling() {
        synchronized (MasterMapLayer.this) {
            return isScaling;
        }
    }

    /**
     * Used publically to tell the master mapping layer that we are in the
     * process of scaling (zooming) the map. While scaling, tile gap checks are
     * skipped when drawing. Use only internally and when overriding
     * ZoomTiledLayers, preferably always call this from the pulicly accessable
     * WAMapView
     *
     * @param isScaling
     */
    public void setScaling(boolean isScaling) {
        synchronized (MasterMapLayer.this) {
            // Layers are told before the flag changes. Both happen under the lock, so draw never
            // sees them disagree.
            for (ILayer l : layers) {
                l.setScaling(isScaling);
            }
            this.isScaling = isScaling;
        }
    }

    /**
     * Adds a new tile layer to the map (layers are drawn beneath any existing
     * draw layers)
     *
     * @param l the new layer
     */
    public void addLayer(ILayer l) {
        synchronized (MasterMapLayer.this) {
            layers.add(l);
        }
    }

    /**
     * Removes an existing tile layer and disposes of all tiles that were on it.
     *
     * @param l
     */
    public void removeLayer(ILayer l) {
        synchronized (MasterMapLayer.this) {
            // Tiles are disposed even when the layer is not in the list.
            l.disposeTiles();
            layers.remove(l);
        }
    }

    /**
     * Completely clears all map layers, disposing of tiles in the process
     *
     */
    public void clearLayers() {
        synchronized (MasterMapLayer.this) {
            for (ILayer l : layers) {
                l.disposeTiles();
            }
            layers.clear();
        }
    }

    /**
     * Adds a layer to the map
     *
     * @param l
     */
    public void addDrawLayer(WADrawLayer l) {
        synchronized (MasterMapLayer.this) {
            drawLayers.add(l);
        }
    }

    /**
     * Removes a draw layer.
     *
     * @param l
     */
    public void removeDrawLayer(WADrawLayer l) {
        synchronized (MasterMapLayer.this) {
            drawLayers.remove(l);
        }
    }

    /**
     * Adds an annotation layer to the map.
     *
     * @see WAAnnotation
     * @param l
     */
    public void addAnnotationlayer(WAAnnotationLayer l) {
        synchronized (MasterMapLayer.this) {
            annotationLayers.add(l);
        }
    }

    /**
     * Removes the annotation layer.
     *
     * @param l
     */
    public void removeAnnotationLayer(WAAnnotationLayer l) {
        synchronized (MasterMapLayer.this) {
            annotationLayers.remove(l);
        }
    }

    /**
     * Sets the tile cache to use
     *
     * @param cache
     */
    public void setCache(TileCache cache) {
        this.cache = cache;
    }

    /**
     * Retrieves the tile cache.
     *
     * @return
     */
    public TileCache getCache() {
        return cache;
    }

    /**
     * Retrieves the current position marker on the map.
     *
     * @return
     */
    public WAPositionMarker getPositionMarker() {
        return positionMarker;
    }

    /**
     * Adds a position marker represents the user's current location on the map.
     * If a new one is added and an existing instance is present, the previous
     * is replaced.
     *
     * @see WAPositionMarker
     * @param positionMarker
     */
    public void setPositionMarker(WAPositionMarker positionMarker) {
        synchronized (MasterMapLayer.this) {
            this.positionMarker = positionMarker;
        }
    }

    /**
     * Retrieves the current active annotation bubble on the map
     *
     * @return
     */
    public WAAnnotationBubble getAnnotationBubble() {
        return annotationBubble;
    }

    /**
     * Sets the current annotation bubble on the map, replaces the existing one
     * if it exists.
     *
     * @see WAAnnotationBubble
     * @param annotationBubble
     */
    public void setAnnotationBubble(WAAnnotationBubble annotationBubble) {
        synchronized (MasterMapLayer.this) {
            this.annotationBubble = annotationBubble;
        }
    }

    /**
     * Forces the layers to check for tile gaps on the next draw.
     *
     * @param forceUpdate
     */
    public void setForceUpdate(boolean forceUpdate) {
        synchronized (MasterMapLayer.this) {
            this.forceUpdate = forceUpdate;
        }
    }

    /**
     * Used by outside classes to suppress the MAP_BOUNDINGBOX_CHANGED event
     * while checking for a long press.
     *
     * @param isCheckingForLongpress
     */
    public void setCheckingForLongpress(boolean isCheckingForLongpress) {
        synchronized (MasterMapLayer.this) {
            this.isCheckingForLongpress = isCheckingForLongpress;
        }
    }

    /**
     * Displays the annotation bubble on the map
     *
     * @param ann the WAAnnotation thats the reason to display the bubble
     */
    public void displayBubble(WAAnnotation ann) {
        synchronized (MasterMapLayer.this) {
            // Without a bubble set, this does nothing and displayBubble stays unchanged.
            if (annotationBubble != null) {
                displayBubble = true;
                annotationBubble.setMainText(ann.getName());
                annotationBubble.setCoordinate(ann.getCoordinate());
                annotationBubble.setAnnotation(ann);
                annotationBubble.setDisplaying(true);
            }
        }
    }

    /**
     * Hides the annotation bubble if possible
     */
    public void dismissBubble() {
        synchronized (MasterMapLayer.this) {
            if (annotationBubble != null) {
                displayBubble = false;
            }
        }
    }

    /**
     * Returns if the bubble is currently being displayed.
     *
     * @return
     */
    public boolean isDisplayBubble() {
        return displayBubble;
    }

    /**
     * Sets if the bubble should be displayed or not (it can be set on)
     *
     * @param displayBubble
     */
    public void setDisplayBubble(boolean displayBubble) {
        synchronized (MasterMapLayer.this) {
            this.displayBubble = displayBubble;
            if (annotationBubble != null) {
                if (!displayBubble) {
                    annotationBubble.setDisplaying(false);
                } else {
                    annotationBubble.setDisplaying(true);
                }
            }
        }
    }

    /**
     * Turns the magnifier on or off. When turned on, the tile layers are drawn
     * into the magnifier's source bitmap, which the magnifier then shows
     * enlarged.
     *
     * @param use
     */
    public void useMagnifier(boolean use) {
        synchronized (MasterMapLayer.this) {
            usingMagnifier = use;
            if (use) {
                // The snapshot uses the current box and scale and is taken only when the magnifier
                // is switched on, so later pans are not reflected. Only tile layers are captured;
                // draw and annotation layers are not.
                Canvas zoomCanvas = new Canvas(magnificationSourceBitmap);
                for (ILayer l : layers) {
                    l.draw(zoomCanvas, globalScale, boundingBox);
                }
            }
        }
    }

    /**
     * Sets the x and y of the magnified area on the screen.
     *
     * @param x
     * @param y
     */
    public void setCurrentMagnificationPosition(float x, float y) {
        synchronized (MasterMapLayer.this) {
            magnifyX = x;
            magnifyY = y;
        }
    }
}
