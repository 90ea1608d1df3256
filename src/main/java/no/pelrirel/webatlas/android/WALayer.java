/*
 * Manages the tiles of one base-map layer. findTileGaps creates a tile for each 256-pixel cell of
 * the master bounding box that has none yet and starts loading it. draw paints the tiles and drops
 * those that are off screen or at an unwanted zoom. mapTileIDs mirrors mapTiles by quadkey so the
 * gap search can test membership by ID, which means both lists must change together. Changing the
 * style only sets a flag; the next draw disposes every tile and refills the view.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

import java.util.ArrayList;

public class WALayer implements ILayer {

	private ArrayList<String> mapTileIDs;
	private ArrayList<WAMapTile> mapTiles;
	private WAMapStyle mapStyle;
	/**
	 * While true, draw skips all pruning and only paints, so no tile is dropped during a scaling
	 * gesture.
	 */
	private boolean isLayerScaling = false;
	private boolean dispose = false;
	private boolean useTransparency = false;
	private boolean useViewCache = true;

	public WALayer() {
		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();
		mapStyle = WAMapStyle.VECTOR;
	}

	public WALayer(WAMapStyle style) {
		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();
		mapStyle = style;
	}
	

	public void draw(Canvas canvas, int globalScale, BoundingBox boundingBox) {

		ArrayList<WAMapTile> toClean = new ArrayList<WAMapTile>();
		ArrayList<String> toCleanID = new ArrayList<String>();

		for (WAMapTile t : mapTiles) {

			if (isLayerScaling == false) {

				// check if tiles are still in visible area
				if (t.getScreenX() - 256 > MasterMapLayer.getInstance().getCanvasWidth()
						|| t.getScreenX() + t.getTileSize() < 0) {
					// A tile survives up to 256 pixels past the right or bottom edge, but is
					// dropped as soon as its right or bottom edge passes 0.
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				}

				if (t.getScreenY() - 256 > MasterMapLayer.getInstance().getCanvasHeight()
						|| t.getScreenY() + t.getTileSize() < 0) {
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				}

				// check against scale first to remove any unused zoomlevels
				if (t.getMapZoom() * 256 > globalScale) {
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				}

				// if viewcache is on only remove tiles which are more than 4
				// zoom levels off from current zoom level
				if (!WASettings.getInstance().getForceViewCacheDisabled() && useViewCache) {
					// Scales are compared as zoom times 256. With the cache on, tiles from the
					// current zoom down to four levels coarser are kept. At globalScale 3072 (zoom
					// 12), tiles of zoom 8 to 12 stay and zoom 7 goes; finer zooms were already
					// removed above.
					if ((t.getMapZoom() + 4) * 256 < globalScale) {
						t.dispose();
						toCleanID.add(t.getQk());
						toClean.add(t);
						t = null;
						continue;
					}
				} else {
					// if no viewcache then keep only tiles which are currently
					// in view
					if (t.getMapZoom() * 256 != globalScale) {
						t.dispose();
						toCleanID.add(t.getQk());
						toClean.add(t);
						t = null;
						continue;
					}

				}
			}

			t.paint(canvas, globalScale, boundingBox);
		}

		// Removal waits until after the loop because removing from mapTiles while iterating it
		// would throw ConcurrentModificationException.
		mapTileIDs.removeAll(toCleanID);
		mapTiles.removeAll(toClean);

		// A style change is applied after painting, so findTileGaps creates the new tiles and they
		// start loading for the next frame.
		if (dispose) {
			disposeTiles();
			findTileGaps();
			dispose = false;
		}
	}

	public synchronized void findTileGaps() {
		// Walks the bounding box in 256-pixel steps and goes one step past right and bottom so a
		// partly visible edge cell is covered. Pixel 700 maps to tile 2 by integer division.
		int xPointer = MasterMapLayer.getInstance().getBoundingBox().left;
		int yPointer = MasterMapLayer.getInstance().getBoundingBox().top;
		while (xPointer < MasterMapLayer.getInstance().getBoundingBox().right + 256) {

			while (yPointer < MasterMapLayer.getInstance().getBoundingBox().bottom + 256) {

				int tileX = xPointer / 256;
				int tileY = yPointer / 256;
				String tileID = TT.TileXYToQuadKey(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel());

				if (!mapTileIDs.contains(tileID)) {

					mapTileIDs.add(tileID);

					WAMapTile tmpTile = new WAMapTile(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel(), tileID,
							MasterMapLayer.getInstance().getCache(), this.getMapStyleFromWA(this.mapStyle));

					mapTiles.add(tmpTile);
					if (useTransparency) {
						tmpTile.setTransparency(true);
					}
					tmpTile.load();

				}
				yPointer += 256;
			}
			yPointer = MasterMapLayer.getInstance().getBoundingBox().top;
			xPointer += 256;
		}

	}
	
	/**
	 * Turns the style into the scheme number used by default tile requests; unknown values fall
	 * back to 0.
	 */
	private int getMapStyleFromWA(WAMapStyle style){
		switch (style) {
		case VECTOR:
			return 0;
		case AERIAL:
			return 1;
		case HYBRID:
			return 2;
		default:
			return 0;
		}
	}

	public void setScaling(boolean isScaling) {
		isLayerScaling = isScaling;
	}

	public boolean isScaling() {
		return isLayerScaling;
	}

	public void setMapStyle(WAMapStyle style) {
		mapStyle = style;
		dispose = true;
	}
	

	public WAMapStyle getMapStyle() {
		return mapStyle;
	}

	public void disposeTiles() {

		for (WAMapTile t : mapTiles) {
			t.dispose();
			t = null;
		}

		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();

	}

	public boolean getTransparency() {
		return useTransparency;
	}

	public void setTransparency(boolean transparent) {
		useTransparency = transparent;
	}

	public void setUseViewCache(boolean useViewCache) {
		this.useViewCache = useViewCache;
	}

	public boolean getUseViewCache() {
		return useViewCache;
	}

}
