/*
 * Represents one 256-pixel map tile: its grid cell and zoom, the ID used to fetch its image
 * through a TileCache, and its screen rectangle. The constructor chosen fixes the source: a WMS
 * request, an ITileRequest, or the default tile server keyed by quadkey and scheme. Each paint
 * recomputes position and size from the global scale and bounding box, then either requests the
 * image or draws it, optionally fading it in.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class WAMapTile {

	public WAMapTile(int x, int y, int zoom, String qk, TileCache cache, int mapscheme) {
		this.mapScheme = mapscheme;
		mapX = x;
		mapY = y;
		tileGridX = x;
		tileGridY = y;
		this.zoom = zoom;
		this.qk = qk;
		this.cache = cache;
		this.tileSize = TILE_SIZE;
		drawingRect = new Rect(mapX, mapY, screenX + tileSize, screenY + tileSize);
		// With no request set, generateTileID builds the default form from qk and mapScheme.
		tileID = generateTileID();
		
		if(WASettings.getInstance().isTilesFadeIn())
			fadePaint = new Paint();
		
	}

	public WAMapTile(int x, int y, int zoom, String qk, TileCache cache, WMSRequest request) {
		mapX = x;
		mapY = y;
		tileGridX = x;
		tileGridY = y;
		this.zoom = zoom;
		this.qk = qk;
		this.cache = cache;
		this.tileSize = TILE_SIZE;
		drawingRect = new Rect(mapX, mapY, screenX + tileSize, screenY + tileSize);

		this.wmsRequest = request;
		tileID = generateTileID();
		
		if(WASettings.getInstance().isTilesFadeIn())
			fadePaint = new Paint();
	}

	public WAMapTile(int x, int y, int zoom, String qk, TileCache cache, ITileRequest tileRequest) {
		mapX = x;
		mapY = y;
		tileGridX = x;
		tileGridY = y;
		this.zoom = zoom;
		this.qk = qk;
		this.cache = cache;
		this.tileSize = TILE_SIZE;
		drawingRect = new Rect(mapX, mapY, screenX + tileSize, screenY + tileSize);
		this.tileRequest = tileRequest;

		tileID = generateTileID();
		
		if(WASettings.getInstance().isTilesFadeIn())
			fadePaint = new Paint();

	}

	/**
	 * Fixed priority: WMS first, then a tile request, then the default server. The WMS form asks
	 * for a 256x256 transparent image covering getMercatorBox.
	 */
	private String generateTileID() {
		String result = "";
		if (this.wmsRequest != null) {
			result += this.wmsRequest.getServicePath();
			result += "?REQUEST=GetMap";
			result += "&SERVICE=WMS";
			result += "&VERSION=" + this.wmsRequest.getVersion();
			result += "&LAYERS=" + this.wmsRequest.getLayers();
			result += "&SRS=" + this.wmsRequest.getSRS();
			result += "&BBOX=" + getMercatorBox();
			result += "&WIDTH=256&HEIGHT=256";
			result += "&FORMAT=" + this.wmsRequest.getFormat();
			result += "&TRANSPARENT=TRUE";

			return result;

		} else if (this.tileRequest != null) {
			result = this.tileRequest.getTileID(this);
			return result;
		} else {
			return "http://tilecache.example/tiles/" + this.qk + ".png?s=" + this.mapScheme + "&l=android";
		}
	}

	public boolean getTransparency() {
		return useTransparency;
	}

	public void setTransparency(boolean transparent) {
		useTransparency = transparent;
	}

	private String getMercatorBox() {
		// Pixel corners are the grid index times 256: tile (3, 5) spans x 768 to 1024 and y 1280
		// to 1536. Bottom-left takes the larger pixel y.
		WACoordinate bottomLeft = TT.pixelToLatLon(new WACoordinate(tileGridX * TILE_SIZE, tileGridY * TILE_SIZE + TILE_SIZE, WACRS.PIXEL),
				MasterMapLayer.getInstance().getApproximateZoomLevel(), TILE_SIZE);
		WACoordinate upperRight = TT.pixelToLatLon(new WACoordinate(tileGridX * TILE_SIZE + TILE_SIZE, tileGridY * TILE_SIZE, WACRS.PIXEL),
				MasterMapLayer.getInstance().getApproximateZoomLevel(),TILE_SIZE);

		WACoordinate bottomLeftMercator = TT.toMercator(bottomLeft);
		WACoordinate upperRightMercator = TT.toMercator(upperRight);

		String ret = "";

		ret += bottomLeftMercator.x + "," + bottomLeftMercator.y + ",";
		ret += upperRightMercator.x + "," + upperRightMercator.y;

		return ret;
	}

	public void setCoordinates(int x, int y, int z) {
		mapX = x;
		mapY = y;
		zoom = z;
	}

	public int getMapX() {
		return mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public int getX() {
		return screenX;
	}

	public int getY() {
		return screenY;
	}

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Only right and bottom change, so the tile resizes from its top-left corner; setPosition must
	 * run first for the rectangle to match.
	 */
	public void setTileSize(int size) {
		this.tileSize = size;
		drawingRect.right = screenX + tileSize;
		drawingRect.bottom = screenY + tileSize;

	}

	public void setPosition(int x, int y) {
		this.screenX = x;
		this.screenY = y;
		drawingRect.left = x;
		drawingRect.top = y;
	}

	public void move(int x, int y) {
		this.screenX += x;
		this.screenY += y;
		drawingRect.left += x;
		drawingRect.top += y;
		drawingRect.right += x;
		drawingRect.bottom += y;
	}

	private void updatePositionAndSize(int globalScale, BoundingBox box) {
		int tileNativeX = this.getTileGridX() * TILE_SIZE;
		int tileNativeY = this.getTileGridY() * TILE_SIZE;
		int tileScale = this.getMapZoom() * 256;

		// The zoom gap is (tileScale - globalScale) / 256, and the tile scales by 2 to the
		// negative gap. A zoom 10 tile (2560) at globalScale 2816 has gap -1 and divisor 0.5, so
		// grid pixel 512 becomes 1024 minus box.left and the size becomes 512.
		double diffScale = (tileScale - globalScale) / 256.0;

		double divisor = Math.pow(2.0, diffScale);
		int tileNewX = (int) ((tileNativeX) / divisor - box.left);
		int tileNewY = (int) ((tileNativeY) / divisor - box.top);
		this.setPosition(tileNewX, tileNewY);

		int tileSize = TILE_SIZE;

		// Rounded up: a gap of 0.5 gives 256 / 1.414 = 181.02, stored as 182.
		if (diffScale != 0.0)
			tileSize = (int) Math.ceil(Math.abs(WAMapTile.TILE_SIZE / Math.pow(2.0, diffScale)));
		this.setTileSize(tileSize);
	}

	public void paint(Canvas canvas, int globalScale, BoundingBox box) {

		this.updatePositionAndSize(globalScale, box);

		// With no image, painting requests one instead of drawing, so the tile appears on a later
		// paint once setImage has supplied a bitmap.
		if (this.tileImage == null) {
			load();
		} else {
			// A recycled bitmap is skipped, since Android fails when drawing one.
			synchronized (tileImage) {
				if (!tileImage.isRecycled()) {

					if(WASettings.getInstance().isTilesFadeIn() && alpha  != 256){
						// Alpha steps through 64, 128, 192 and 256, so fade-in takes four paints:
						// three with reduced alpha, then an opaque draw. After that, alpha stays
						// 256 and the plain branch is used.
						alpha += 64;
						
						if(alpha != 256)
							fadePaint.setAlpha(alpha);
						
						if(alpha != 256)
							canvas.drawBitmap(tileImage, null, drawingRect, fadePaint);
						else
							canvas.drawBitmap(tileImage, null, drawingRect, null);
					}else
						canvas.drawBitmap(tileImage, null, drawingRect, null);
				}
			}
		}

	}

	private WMSRequest wmsRequest;
	private ITileRequest tileRequest;
	private TileCache cache;
	private int tileGridY;
	private int tileGridX;
	private int screenX = 0;
	private int screenY = 0;
	private int mapX = 0;
	private int mapY = 0;
	private int zoom = 0;
	private int tileSize = WAMapTile.TILE_SIZE;
	private Bitmap tileImage = null;
	private int mapScheme = 1;
	private String tileID;
	private String qk = "120003300230303";
	private boolean removeCanditate = false;
	private Rect drawingRect;
	private boolean useTransparency = false;
	private static final int TILE_SIZE = 256;
	private Paint fadePaint;
	private int alpha = 0;
	

	public int getMapZoom() {
		return zoom;
	}

	
	public int getTileGridY() {
		return tileGridY;
	}

	public void setTileGridY(int tileGridY) {
		this.tileGridY = tileGridY;
	}

	public int getTileGridX() {
		return tileGridX;
	}

	public void setTileGridX(int tileGridX) {
		this.tileGridX = tileGridX;
	}

	public int getScreenX() {
		return screenX;
	}

	public void setScreenX(int screenX) {
		this.screenX = screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public void setScreenY(int screenY) {
		this.screenY = screenY;
	}

	public String getQk() {
		return qk;
	}

	public void setQk(String qk) {
		this.qk = qk;
	}

	public int getMapScheme() {
		return mapScheme;
	}



	public void setTileID(String tileID) {
		this.tileID = tileID;
	}

	public String getTileID() {
		return this.tileID;
	}

	public synchronized void setImage(Bitmap bm) {
		tileImage = bm;
	}

	public int getTileSourceID() {
		if (wmsRequest != null)
			return wmsRequest.getID();
		else if (tileRequest != null)
			return tileRequest.getID();
		
		return 0;
	}

	public ITileRequest getTileRequest() {
		return tileRequest;
	}

	public void load() {
		removeCanditate = false;
		// Drops any queued fetch for this tile before asking the cache again. The old image is
		// released without being recycled.
		cache.removeFromQueue(this);
		if (tileImage != null)
			tileImage = null;

		tileID = getTileID();
		cache.fetchTileImage(this);

	}

	public void stopLoad() {
		cache.removeFromQueue(this);
	}

	/**
	 * Cancels any queued fetch and recycles the bitmap; only a tile that held an image is marked
	 * as a removal candidate.
	 */
	public void dispose() {
		stopLoad();

		if (tileImage != null) {
			tileImage.recycle();
			tileImage = null;
			removeCanditate = true;
		}
	}

	public void setRemoveCanditate(boolean removeCanditate) {
		this.removeCanditate = removeCanditate;
	}

	public boolean isRemoveCanditate() {
		return removeCanditate;
	}

}
