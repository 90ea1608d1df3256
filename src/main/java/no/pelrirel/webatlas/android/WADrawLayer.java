/*
 * Keeps the polylines, circles and polygons drawn over the map and paints them in that order, so
 * polygons land on top of circles and lines. Adding, removing, clearing and drawing all lock on
 * the layer instance, so a shape is not added while the lists are being iterated. The getters hand
 * out the live lists without that lock.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

import java.util.LinkedList;

public class WADrawLayer {
	
	LinkedList<WAPolyLine> polylines = new LinkedList<WAPolyLine>();
	LinkedList<WACircle> circles = new LinkedList<WACircle>();
	LinkedList<WAPolygon> polygons = new LinkedList<WAPolygon>();
		
	public LinkedList<WAPolyLine> getPolyLines(){
		return polylines;
	}
	
	public LinkedList<WACircle> getCircles(){
		return circles;
	}
	
	public LinkedList<WAPolygon> getPolygons(){
		return polygons;
	}
	
	/**
	 * Replaces the lists instead of emptying them, so lists obtained earlier from the getters keep
	 * their old contents.
	 */
	public void clear(){
		synchronized (this) {
			polylines = new LinkedList<WAPolyLine>();
			circles = new LinkedList<WACircle>();
			polygons = new LinkedList<WAPolygon>();
		}
	}
	
	public void addPolygon(WAPolygon polygon){
		synchronized (this) {
			polygons.add(polygon);
		}
	}
	
	public void removePolygon(WAPolygon polygon){
		synchronized (this) {
			polygons.remove(polygon);
		}
	}
	
	public void addCircle(WACircle circle){
		synchronized (this) {
			circles.add(circle);
		}
	}
	
	public void removeCircle(WACircle circle){
		synchronized (this) {
			circles.remove(circle);
		}
	}
	
	public void addPolyLine(WAPolyLine line){
		synchronized (this) {
			polylines.add(line);
		}
	}
	
	public void removePolyLine(WAPolyLine line){
		synchronized (this) {
			polylines.remove(line);
		}
	}
	
	public void draw(Canvas canvas){
		synchronized (this) {
			for(WAPolyLine line : polylines){
				line.draw(canvas);
			}
			
			for(WACircle circle : circles){
				circle.draw(canvas);
			}
			
			for(WAPolygon polygon : polygons){
				polygon.draw(canvas);
			}
		}
	}

}
