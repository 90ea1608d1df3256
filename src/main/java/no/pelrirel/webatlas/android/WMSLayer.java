/*
 * Manages the tiles of one WMS source, creating tiles for uncovered parts of the view and pruning
 * those no longer useful. findTileGaps steps through the MasterMapLayer bounding box 256 pixels at
 * a time, turns each step into a tile quadkey at the current zoom, and creates and loads a tile
 * for each quadkey not yet held. draw disposes tiles outside the canvas or at a zoom that does not
 * fit the current scale, then paints the others. A list of quadkeys mirrors the list of tiles so
 * presence can be checked by key. Setting scaling stops all pruning until it is cleared.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

import java.util.ArrayList;

public class WMSLayer implements ILayer {
	private WMSRequest wmsRequest;
	/**
	 * Mirrors mapTiles by quadkey; entries are added and removed in pairs.
	 */
	private ArrayList<String> mapTileIDs;
	private ArrayList<WAMapTile> mapTiles;
	private boolean isScaling = false;
	private boolean useTransparency = false;
	private boolean useViewCache = true;
	
	public WMSLayer(WMSRequest request) {
		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();
		this.wmsRequest = request;
	}

	@Override
	public void draw(Canvas c, int globalScale, BoundingBox b) {
		// Tiles to drop are gathered here and removed after the loop, because changing mapTiles
		// inside the for-each would throw ConcurrentModificationException.
		ArrayList<WAMapTile> toClean = new ArrayList<WAMapTile>();
		ArrayList<String> toCleanID = new ArrayList<String>();	
		
		for(WAMapTile t:mapTiles) {
			
			if(!isScaling) {
				//Remove out of view tiles
				if(t.getScreenX() - 256 > MasterMapLayer.getInstance().getCanvasWidth() || t.getScreenX() + t.getTileSize() < 0) {
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				} else if(t.getScreenY() - 256 > MasterMapLayer.getInstance().getCanvasHeight()|| t.getScreenY() + t.getTileSize() < 0) {
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				} else if(t.getMapZoom() * 256 > globalScale)   {  //remove tiles from zoom levels above the current scale
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				} else if(!WASettings.getInstance().getForceViewCacheDisabled() && this.useViewCache) {
					if((t.getMapZoom() + 4) * 256 < globalScale) { //If map-zoom + 4 is still less then global-scale, dispose tile
						t.dispose();
						toCleanID.add(t.getQk());
						toClean.add(t);
						t = null;
						continue;
					}
				} else if(t.getMapZoom() * 256 != globalScale) {
					t.dispose();
					toCleanID.add(t.getQk());
					toClean.add(t);
					t = null;
					continue;
				}
			}

			//paint tile
			t.paint(c, globalScale, b);
		}
		
		mapTileIDs.removeAll(toCleanID);
		mapTiles.removeAll(toClean);
	}
	
	@Override
	public void findTileGaps() {
		// Running to right + 256 and bottom + 256 takes in edge tiles only partly in view: top 100
		// and bottom 600 give y steps 100, 356, 612, i.e. rows 0 to 2.
		int xPointer = MasterMapLayer.getInstance().getBoundingBox().left;
		int yPointer = MasterMapLayer.getInstance().getBoundingBox().top;
		
		while(xPointer < MasterMapLayer.getInstance().getBoundingBox().right + 256) {
			while (yPointer < MasterMapLayer.getInstance().getBoundingBox().bottom + 256) {
				int tileX = xPointer / 256;
				int tileY = yPointer / 256;
				
				String tileID = TT.TileXYToQuadKey(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel());
				// Quadkeys already held are skipped, so repeated calls only fill gaps.
				if(!mapTileIDs.contains(tileID)) {
					mapTileIDs.add(tileID);
					WAMapTile tmpTile = new WAMapTile(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel(), tileID, MasterMapLayer.getInstance().getCache(), wmsRequest);
					mapTiles.add(tmpTile);
					// Transparency is applied before load so the tile carries it from the start.
					if(useTransparency) {
						tmpTile.setTransparency(true);
					}
					tmpTile.load();
				}
				yPointer+=256;
			}
			// Resetting to the top lets each column span the full box height.
			yPointer = MasterMapLayer.getInstance().getBoundingBox().top;
			xPointer+=256;
		}
	}

	@Override
	public void setScaling(boolean isScaling) {
		this.isScaling = isScaling;
	}

	public boolean isScaling() {
		return isScaling;
	}

	@Override
	public void disposeTiles() {
		for(WAMapTile t:mapTiles) {
			t.dispose();
			t = null;
		}
		// With the lists emptied, the next findTileGaps rebuilds and reloads every visible tile.
		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();
	}

	@Override
	public boolean getTransparency() {
		return useTransparency;
	}

	@Override
	public void setTransparency(boolean transparent) {
		this.useTransparency = transparent;
	}

	@Override
	public void setUseViewCache(boolean useViewCache) {
		this.useViewCache = useViewCache;
	}

	@Override
	public boolean getUseViewCache() {
		return useViewCache;
	}
}
