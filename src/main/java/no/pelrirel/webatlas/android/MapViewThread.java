package no.pelrirel.webatlas.android;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/** A thread managing the MapView independently of any user interaction. */
class MapViewThread extends Thread 
{ 
	/**
	 * Both flags are set from other threads, so they are volatile for the draw loop to see them.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Starts paused, so nothing is drawn until setPaused(false) is called.
	 */
	private volatile boolean isPaused = true; 
	private SurfaceHolder surfaceHolder;

	/** Constructor for the MapViewThread */
	public MapViewThread(SurfaceHolder holder) 
	{ 
		surfaceHolder = holder; 
	} 

	/** Sets whether the thread is running or not */
	public void setRunning(boolean runMode) {
		// Locking on the holder makes a run-flag change wait for any frame being drawn.
		synchronized (surfaceHolder) {
			isRunning = runMode;
		}
	}  
   
	/** Used to pause the Thread */
	public void setPaused(boolean pause) {
		isPaused = pause;
	}	

	@Override
	public void run() { 
		/** It shall run exactly as long as isRunning true */
		while (isRunning) { 
			if (!isPaused) {
			/** Don't want the surface to change while updating it */
			  synchronized (surfaceHolder) { 
			    Canvas c = null; 
			      try { 
			    	/** Request exclusive access to the surface's canvas */
			        c = surfaceHolder.lockCanvas(null); 
			        /** Draw to the canvas (also the surface) */
			        doDraw(c); 
			      } finally { 
			            /** Release the canvas. This may blit for 
			             * a while depending on the Canvas 
			             * implementation, and unlock the surface. */
			    	  try {
			    		  // Sleeps 3 ms while still holding the holder lock, before posting the
			    		  // frame.
			    		  sleep(3);
			    		  // lockCanvas returns null when the surface is not ready; then nothing is
			    		  // posted.
			    		  if (c != null) { 
			    			  surfaceHolder.unlockCanvasAndPost(c);
			    		}
			    	} catch (Exception e) {/*Thread already interrupted - no problem*/}
			    }  /** End finally */   
			  }  /** End synchronized */ 
			} /** End if (!isPaused) */
		}  /** End while */ 
	} /** End run() */  
    
	/** [Delegated to MasterMapLayer] Draw all maplayers, i.e. tiles.
	 */
    private void doDraw(Canvas canvas) { 
    	MasterMapLayer.getInstance().draw(canvas);
    }
	
} /* end class MapViewThread */
