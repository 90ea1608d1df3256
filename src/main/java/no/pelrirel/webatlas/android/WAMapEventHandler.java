package no.pelrirel.webatlas.android;

/**
 * Interface for handling map events.
 * 
 */
public interface WAMapEventHandler {

	/**
	 * Check getType before reading fields, since a constructor may leave some of them null.
	 */
	public void onMapEvent(WAMapEvent event);
	
}
