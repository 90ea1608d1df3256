package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Fetches tiles locally, from MBTiles or from the tile cache directory */
class ImageLocalFetchTask implements Runnable {
	private WAMapTile tile;
	private String mURL;
	private String quadKey;
	private int mapScheme;
	private AsyncImageLoader.AsyncImageCallback mCallback;
	private BitmapFactory.Options opts;
	
	ImageLocalFetchTask(final WAMapTile mtile, final String url, final AsyncImageLoader.AsyncImageCallback cb) {
		opts = new BitmapFactory.Options();
		if (mtile.getTransparency())
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		else
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 1;
		tile = mtile;
		mURL = url;
		mCallback = cb;
		mapScheme = mtile.getMapScheme();
		quadKey = mtile.getQk();
	}

	private Bitmap getBitmapFromSD() {
		return BitmapFactory.decodeFile(
				WAMapView.getInstance().getContext().getCacheDir() + File.separator + 
						"tilecache/" + tile.getTileSourceID() + File.separator + mapScheme + File.separator + quadKey, 
						opts);
	}

	@Override
	public void run() {
		// MBTiles sources never fall back to the directory cache; a missing row gives a null
		// bitmap.
		Bitmap bMap = null;
		/* First try to fetch from MBTiles, which is local */
		if (tile.getTileRequest() != null && tile.getTileRequest().getType() != null &&
				tile.getTileRequest().getType().equals("mbtiles"))
		{
			/** MBTiles rows count from the bottom (TMS), so the y coordinate is flipped */
			// Example: zoom 3 has 8 rows, so grid row 2 becomes TMS row 8 - 2 - 1 = 5.
			int yMax = 1<<tile.getMapZoom();
			int y = yMax - tile.getTileGridY() - 1;
			bMap = tile.getTileRequest().getSpitter().getTileAsBitmap(tile.getTileGridX(), y, tile.getMapZoom());
		}
		else {
			/* Try the regular dir cache structure */
			bMap = getBitmapFromSD();
		}

		/** Return what we got */
		if (bMap != null)
		{
			// Both branches report the image, possibly null, before signalling that the local task
			// finished.
			mCallback.onImageReceived(tile, mURL, bMap, true);
			mCallback.onFinishedTask(true);
		}
		else {
			mCallback.onImageReceived(tile, mURL, null, true);
			mCallback.onFinishedTask(true);
		}
	}

}
