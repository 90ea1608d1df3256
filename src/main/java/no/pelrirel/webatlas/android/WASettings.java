/*
 * Holds library-wide options in one lazily created shared instance. These cover animations, a
 * global override that disables the view cache, follow mode, navigation, the default annotation
 * bubble, tile fade-in and the allowed zoom range. The two zoom setters keep the range within the
 * system bounds 1 to 21 and keep the minimum no greater than the maximum. They silently ignore any
 * value that would break either rule.
 */
package no.pelrirel.webatlas.android;

public final class WASettings {
	
	protected static final String LOG_TAG = "WALib";
	private boolean useAnimations = true;
	/**
	 * When true, tile layers ignore their own view-cache flag and discard every tile whose zoom
	 * does not match the current scale exactly.
	 */
	private boolean forceViewCacheDisabled = false;
	private static WASettings instance;
	private int minZoomLevel = 4;
	private int maxZoomLevel = 19;
	private static final int MINSYSTEMZOOM = 1;
	private static final int MAXSYSTEMZOOM = 21;
	private boolean followMode = false;
	private boolean enableNavigation = true;
	private boolean usingDefaultAnnotationBubble = false;
	private boolean tilesFadeIn = false;
	
	private WASettings() {
		
	}
	
	/**
	 * The first call creates the instance; every later call returns that same object, so settings
	 * persist for the life of the process.
	 */
	public static WASettings getInstance() {
		if(instance == null) {
			instance = new WASettings();
		} 
		
		return instance;
	}

	public boolean getAnimations() {
		return useAnimations;
	}

	public void setAnimations(boolean useAnimations) {
		this.useAnimations = useAnimations;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(int minZoomLevel) {
		// With the default maximum 19, setMinZoomLevel(20) is ignored; to move both up, first call
		// setMaxZoomLevel(21), then setMinZoomLevel(20).
		if(minZoomLevel <= MAXSYSTEMZOOM && minZoomLevel >= MINSYSTEMZOOM && minZoomLevel <= this.maxZoomLevel) {
			this.minZoomLevel = minZoomLevel;
		}
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		// With the default minimum 4, setMaxZoomLevel(3) is ignored, as is any value outside 1 to
		// 21.
		if(maxZoomLevel <= MAXSYSTEMZOOM && maxZoomLevel >= MINSYSTEMZOOM && maxZoomLevel >= this.minZoomLevel) {
			this.maxZoomLevel = maxZoomLevel;
		}
	}

	public boolean getForceViewCacheDisabled() {
		return forceViewCacheDisabled;
	}

	public void setForceViewCacheDisabled(boolean disableViewCache) {
		this.forceViewCacheDisabled = disableViewCache;
	}

	public boolean isFollowMode() {
		return followMode;
	}

	public void setFollowMode(boolean followMode) {
		this.followMode = followMode;
	}

	public boolean isEnableNavigation() {
		return enableNavigation;
	}

	public void setEnableNavigation(boolean enableNavigation) {
		this.enableNavigation = enableNavigation;
	}

	public boolean isUsingDefaultAnnotationBubble() {
		return usingDefaultAnnotationBubble;
	}

	public void setUsingDefaultAnnotationBubble(boolean usingDefaultAnnotationBubble) {
		this.usingDefaultAnnotationBubble = usingDefaultAnnotationBubble;
	}

	public boolean isTilesFadeIn() {
		return tilesFadeIn;
	}

	public void setTilesFadeIn(boolean tilesFadeIn) {
		this.tilesFadeIn = tilesFadeIn;
	}

}
