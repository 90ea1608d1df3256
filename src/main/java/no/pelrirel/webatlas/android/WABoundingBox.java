package no.pelrirel.webatlas.android;

/**
 * Convenience class to hold all 4 compass directions.
 */
public class WABoundingBox {
	
	/**
	 * No ordering between the edges is enforced; the units are whatever the caller uses.
	 */
	public double left, right, top, bottom;

}
