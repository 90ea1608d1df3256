/*
 * Keeps the tiles of one tile source and decides on each frame which to paint and which to drop.
 * findTileGaps walks the MasterMapLayer bounding box in 256-pixel steps and creates and loads a
 * tile for each quadkey not already held. draw then disposes tiles that lie off the canvas or
 * belong to an unsuitable zoom and paints the rest. Two parallel lists, quadkeys and tile objects,
 * are kept with the same entries, and the string list serves as the membership check. While
 * scaling is set, draw paints every held tile and removes none.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

import java.util.ArrayList;

public class WATileLayer implements ILayer {
	private ITileRequest tileRequest;
	/**
	 * Holds the quadkeys of the tiles in mapTiles, added and removed together with them.
	 */
	private ArrayList<String> mapTileIDs;
	private ArrayList<WAMapTile> mapTiles;
	private boolean isScaling = false;
	private boolean useTransparency = false;
	private boolean useViewCache = true;
	
	public WATileLayer(ITileRequest request) {
		mapTileIDs = new ArrayList<String>();
		mapTiles = new ArrayList<WAMapTile>();
		this.tileRequest = request;
	}

	@Override
	public void draw(Canvas c, int globalScale, BoundingBox b) {
		// Removals are collected and applied after the loop, because removing from mapTiles during
		// the for-each would throw ConcurrentModificationException.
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
		// Scanning to right + 256 and bottom + 256 includes the partly visible edge tiles: with
		// left 300 and right 900, x steps 300, 556, 812, 1068 give tile columns 1 to 4.
		int xPointer = MasterMapLayer.getInstance().getBoundingBox().left;
		int yPointer = MasterMapLayer.getInstance().getBoundingBox().top;
		
		while(xPointer < MasterMapLayer.getInstance().getBoundingBox().right + 256) {
			while (yPointer < MasterMapLayer.getInstance().getBoundingBox().bottom + 256) {
				int tileX = xPointer / 256;
				int tileY = yPointer / 256;
				
				String tileID = TT.TileXYToQuadKey(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel());
				// The quadkey list keeps a tile from being created twice across repeated calls.
				if(!mapTileIDs.contains(tileID)) {
					mapTileIDs.add(tileID);
					WAMapTile tmpTile = new WAMapTile(tileX, tileY, MasterMapLayer.getInstance().getApproximateZoomLevel(), tileID, MasterMapLayer.getInstance().getCache(), tileRequest);
					mapTiles.add(tmpTile);
					// Transparency is set before load so the tile has it when loading starts.
					if(useTransparency) {
						tmpTile.setTransparency(true);
					}
					tmpTile.load();
				}
				yPointer+=256;
			}
			// Each column restarts from the top of the box, so every column covers the full
			// height.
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
		// Fresh empty lists mean the next findTileGaps recreates and reloads every visible tile.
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
