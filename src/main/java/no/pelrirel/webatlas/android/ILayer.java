/*
 * Declares what a map layer offers: drawing at a zoom level inside a bounding box, finding tile
 * gaps, disposing tiles, and scaling, transparency and view-cache flags.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

interface ILayer {
	
	public void draw(final Canvas c, final int mapZoomLevel, final BoundingBox boundingBox);
	public void findTileGaps();
	public void setScaling(boolean canScale);
	public void disposeTiles();
	public void setTransparency(boolean isTransparent);
	public boolean getTransparency();
	public void setUseViewCache(boolean canCacheView);
	public boolean getUseViewCache();

}
