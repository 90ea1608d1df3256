package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;

class AsyncImageLoader extends Thread {
	
	/** Send notifications of received tiles to subscribers */
	public interface AsyncImageCallback {
		/**
		 * The bitmap may be null when no tile was obtained; isLocal tells which kind of task sent
		 * it.
		 */
		public void onImageReceived(final WAMapTile mtile, final String mURL, final Bitmap mBitmap, final Boolean isLocal);
		
		/** Called when a thread finished, with a boolean whether it was triggered by a local source */
		public void onFinishedTask(final boolean isLocal);
	}
}
