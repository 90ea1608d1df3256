/*
 * Fills the area enclosed by a list of geographic coordinates on a canvas, with an opaque white
 * fill by default. On each draw the reused Path is reset and rebuilt, and every point is projected
 * to screen pixels through the shared MasterMapLayer, so moving or zooming the map is reflected
 * without any extra calls.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.LinkedList;

public class WAPolygon {

	private LinkedList<WACoordinate> coordinates;
	private Paint p;
	private Path path;
	
	public WAPolygon() {
		this.coordinates = new LinkedList<WACoordinate>();
		this.p = new Paint();
		this.p.setARGB(255, 255, 255, 255);
		this.p.setStrokeWidth(6);
		this.p.setStyle(Paint.Style.FILL);
		this.path = new Path();
	}
	
	/**
	 * The given list is stored by reference, not copied, and a null list makes draw throw.
	 */
	public WAPolygon(LinkedList<WACoordinate> c) {
		this.setCoordinates(c);
		this.p = new Paint();
		this.p.setARGB(255, 255, 255, 255);
		this.p.setStrokeWidth(6);
		this.p.setStyle(Paint.Style.FILL);
		this.path = new Path();
	}
	
	public void setARGB(int a, int r, int g, int b) {
		int color = Color.argb(a, r, g, b);
		this.p.setColor(color);
	}
	
	public void setStrokeWidth(float width) {
		this.p.setStrokeWidth(width);
	}
	
	public void addCoordinate(WACoordinate c) {
		this.coordinates.add(c);
	}
	
	public void setCoordinates(LinkedList<WACoordinate> coordinates) {
		this.coordinates = coordinates;
	}

	public LinkedList<WACoordinate> getCoordinates() {
		return coordinates;
	}
	
	public void draw(Canvas c) {
		this.path.reset();
		// An empty list leaves the path empty, so nothing is filled.
		if(coordinates.size() > 0) {
			WACoordinate p = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(coordinates.getFirst());
			this.path.moveTo((float)p.x, (float)p.y);
		}
			
		// The path is not explicitly closed; with a fill style the canvas fills the contour as if
		// its last point joined the first.
		for (WACoordinate point : coordinates) {
			WACoordinate p = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(point);
			this.path.lineTo((float)p.x, (float)p.y);
		}

		c.drawPath(this.path, this.p);
	}

	
}
