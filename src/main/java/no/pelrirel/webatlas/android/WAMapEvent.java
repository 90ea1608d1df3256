/*
 * Carries one map event to a WAMapEventHandler: its type, the pixel and map coordinate where it
 * happened, the zoom, and any annotations involved. Each constructor fills only the fields it
 * takes, so the rest stay null or zero. A handler must therefore check which fields are present
 * for the event type it receives.
 */
package no.pelrirel.webatlas.android;

import java.util.ArrayList;

public class WAMapEvent {
	
	private WAMapEventType type;
	private WACoordinate coordinate;
	private WACoordinate pixel;
	/**
	 * No constructor sets zoom; it stays 0 until setZoom is called.
	 */
	private int zoom;
	private ArrayList<WAAnnotation> annotations;

	public WAMapEvent() {
	}
	
	public WAMapEvent(WAMapEventType type) {
		super();
		this.type = type;
	}

	public WAMapEvent(WAMapEventType type, WACoordinate pixel) {
		super();
		this.type = type;
		this.pixel = pixel;
	}

	public WAMapEvent(WAMapEventType type, WACoordinate pixel, WACoordinate coordiante) {
		super();
		this.type = type;
		this.pixel = pixel;
		this.coordinate = coordiante;
	}
	
	public WAMapEvent(WAMapEventType type, WACoordinate pixel, WACoordinate coordiante, ArrayList<WAAnnotation> annotations) {
		super();
		this.type = type;
		this.pixel = pixel;
		this.coordinate = coordiante;
		this.annotations = annotations;
	}
	
	public void setType(WAMapEventType type) {
		this.type = type;
	}
	public WAMapEventType getType() {
		return type;
	}
	public void setCoordinate(WACoordinate coordiante) {
		this.coordinate = coordiante;
	}
	public WACoordinate getCoordinate() {
		return coordinate;
	}

	public void setPixel(WACoordinate pixel) {
		this.pixel = pixel;
	}

	public WACoordinate getPixel() {
		return pixel;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getZoom() {
		return zoom;
	}

	public void setAnnotations(ArrayList<WAAnnotation> annotations) {
		this.annotations = annotations;
	}

	public ArrayList<WAAnnotation> getAnnotations() {
		return annotations;
	}

}
