/*
 * Downloads one map tile over HTTP on a worker thread, stores it in the app cache directory, then
 * decodes it again from that file and hands the result to the callback. getBitmapFromSD and
 * writeBitmapToSD share the path cacheDir/tilecache/tileSourceID/mapScheme/quadKey, so a written
 * tile can be read back by the same key. Every run ends with onFinishedTask(false), whatever the
 * outcome.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

/** Our worker for fetching tiles from the cache and the net in a new thread */
class ImageFetchTask implements Runnable {
	private WAMapTile tile;
	private String mURL;
	private String quadKey;
	private int mapScheme;
	private AsyncImageLoader.AsyncImageCallback mCallback;
	private BitmapFactory.Options opts;
	
	/**
	 * Opaque tiles decode as RGB_565 at two bytes per pixel; transparent tiles need ARGB_8888 to
	 * keep their alpha channel. A sample size of 1 keeps full resolution.
	 */
	ImageFetchTask(final WAMapTile mtile, final String url, final AsyncImageLoader.AsyncImageCallback cb) {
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
	
	/**
	 * Returns true once the compressed bytes are in the cache file and false after any
	 * IOException; name and mapScheme become the last two path parts.
	 */
	private boolean writeBitmapToSD(final Bitmap bm, final String name, final int mapScheme){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!tile.getTransparency())
	        bm.compress(Bitmap.CompressFormat.JPEG, 		/* Also use JPG to be smaller except with alpha */
				50, bytes);
        else
        	bm.compress(Bitmap.CompressFormat.PNG, 
        				// Kvalitetsuttryck om PNG påverkar inget...
        		100, bytes);       
        
        File dir =new File(WAMapView.getInstance().getContext().getCacheDir() + File.separator + 
				"tilecache" + File.separator + tile.getTileSourceID() + File.separator + mapScheme);
        File f = new File(WAMapView.getInstance().getContext().getCacheDir() + File.separator + 
        				"tilecache" + File.separator + tile.getTileSourceID() + File.separator + mapScheme + File.separator + name);
        try {
        	// have the object build the directory structure, if needed
        	boolean success = dir.mkdirs() || dir.isDirectory();
        	if (!success)
        		throw new IOException("Creating the directory failed.");
        	// call create file instead of FileOutputStream
        	success = f.createNewFile() || f.exists();
        	if (!success)
        		throw new IOException("Creating the file failed.");
        	
            FileOutputStream fo = new FileOutputStream(f);
            try {
	            fo.write(bytes.toByteArray());
            }
            catch (IOException e) {
            	throw e;
            }
            finally { 
            	// The stream closes even if the write throws, and the exception then reaches the
            	// outer catch, which returns false.
            	fo.close(); 
            }
            
            return true;
        } catch (IOException e) {
            Log.e("WALib", "Error when writing tile image contents to file");
            e.printStackTrace();
            return false;
        }
	}
	
	@Override
	public void run() {
		try {
			Bitmap bMap = null;
	        URL aURL = new URL(mURL);
            HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            Bitmap b = BitmapFactory.decodeStream(conn.getInputStream());
            
            if (b != null) {
    			// After a successful write the downloaded bitmap is recycled, because the callback
    			// gets a fresh decode of the cached file instead.
    			boolean wrote = writeBitmapToSD(b, quadKey, mapScheme);
    			if (wrote) {
					b.recycle();
    			}
            }
			
    		/* Make sure the bitmap is object-decoded 
    		 * by a newly instantiated BitmapFactory##decodeFile */
			bMap = getBitmapFromSD();
			// If the file cannot be decoded, the callback falls back to the downloaded bitmap, or
			// null when nothing was downloaded.
			if (bMap != null)
			{
				mCallback.onImageReceived(tile, mURL, bMap, false);
			}
			else {
				// A bitmap recycled after its cache write is not passed on
				mCallback.onImageReceived(tile, mURL, b != null && b.isRecycled() ? null : b, false);
			}

            conn.getInputStream().close();
            conn.disconnect();
		
		} catch (SocketException e) {
			// A socket error reports a null bitmap for this tile; any other IOException, including
			// a malformed URL, sends no image callback.
			Log.d("WALib", "Exception in ImageFetchTask: " + e.getMessage());
			mCallback.onImageReceived(tile, mURL, null, false);
		} catch (IOException e) {}
		finally {
			mCallback.onFinishedTask(false);
		}
	}
}
