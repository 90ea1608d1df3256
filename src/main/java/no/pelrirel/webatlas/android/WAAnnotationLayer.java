/*
 * Keeps the map's annotations in a list guarded by the layer's own monitor. draw iterates under
 * the same lock, so adds and removes from other threads cannot change the list mid-draw.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.LinkedList;

public class WAAnnotationLayer{

	private LinkedList<WAAnnotation> annotations;
	
	public WAAnnotationLayer(){
		annotations = new LinkedList<WAAnnotation>();
	}

	public void addAnnotation(WAAnnotation a){
		synchronized (this) {
			annotations.add(a);
		}
	}
	
	public void removeAnnotation(WAAnnotation a){
		synchronized (this) {
			annotations.remove(a);
		}
	}
	
	/**
	 * Assigns a fresh list instead of clearing, so a list earlier passed to setAnnotations or
	 * returned by getAnnotations keeps its contents.
	 */
	public void clearAnnotations(){
		synchronized (this) {
			annotations = new LinkedList<WAAnnotation>();
		}
		
	}
	
	/**
	 * This works in two passes: it collects the matches first and removes them afterwards.
	 * Removing while iterating the LinkedList would throw ConcurrentModificationException. Type
	 * matching ignores case.
	 */
	public void removeAnnotationsByType(String type){
		synchronized (this) {
			ArrayList<WAAnnotation> tmpAnnotations = new ArrayList<WAAnnotation>();
			for(WAAnnotation a : this.annotations){
				if(a.getType().equalsIgnoreCase(type)){
					tmpAnnotations.add(a);
				}
			}
			for(WAAnnotation a : tmpAnnotations){
				if(a.getType().equalsIgnoreCase(type)){
					this.annotations.remove(a);
				}
			}
			
		}
	}
	
	public void draw(Canvas c){
		synchronized (this) {
			for(WAAnnotation a : annotations){
				a.draw(c);
			}
		}
	}
	
	public void setAnnotations(LinkedList<WAAnnotation> annotations){
		synchronized (this) {
			this.annotations = annotations;
		}
	}
	
	/**
	 * Returns the layer's own list object, so edits made through it show up in the layer.
	 */
	public LinkedList<WAAnnotation> getAnnotations(){
		synchronized (this) {
			return this.annotations;
		}
	}
	
}
