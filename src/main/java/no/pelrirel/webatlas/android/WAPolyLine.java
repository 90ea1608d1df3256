/*
 * Strokes a connected line through a list of geographic coordinates on a canvas. Each draw
 * projects every point to screen pixels through the shared MasterMapLayer and rebuilds one reused
 * Path. When a path effect is set, draw applies it as given. If animation is also on, draw instead
 * applies a fixed 30-on/10-off dash whose phase grows by one each call, so repeated redraws make
 * the dashes appear to move.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import java.util.LinkedList;

public class WAPolyLine {

	private LinkedList<WACoordinate> coordinates;
	private Paint p;
	private Path path;
	
	private float phase = 0;
	private PathEffect pathEffect;
	private boolean animatePath = false;
	
	public WAPolyLine() {
		this.coordinates = new LinkedList<WACoordinate>();
		this.p = new Paint();
		this.p.setARGB(255, 255, 255, 255);
		this.p.setStrokeWidth(6);
		this.p.setStyle(Paint.Style.STROKE);
		this.path = new Path();
	}
	
	/**
	 * The list is kept by reference, so later changes the caller makes to it show up on the next
	 * draw; a null list makes draw throw.
	 */
	public WAPolyLine(LinkedList<WACoordinate> c) {
		this.setCoordinates(c);
		this.p = new Paint();
		this.p.setARGB(255, 255, 255, 255);
		this.p.setStrokeWidth(6);
		this.p.setStyle(Paint.Style.STROKE);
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
		// Animation only takes effect when some pathEffect has been set, and while animating that
		// effect itself is not applied.
		if(pathEffect != null) {
			if(animatePath) {
				this.phase++;
				this.p.setPathEffect(new DashPathEffect(new float[]{30,10}, this.phase));
			} else {
				this.p.setPathEffect(this.pathEffect);
			}
		}
		
		// The first point gets a moveTo and then a lineTo to itself in the loop below, so an empty
		// list draws nothing and a single point draws a zero-length segment.
		if(coordinates.size() > 0) {
			WACoordinate p = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(coordinates.getFirst());
			this.path.moveTo((float)p.x, (float)p.y);
		}
			
		for (WACoordinate point : coordinates) {
			WACoordinate p = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(point);
			this.path.lineTo((float)p.x, (float)p.y);
		}

		c.drawPath(this.path, this.p);
	}

	/**
	 * Holds whatever the last draw built; the next draw resets and overwrites it.
	 */
	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public Paint getPaint() {
		return p;
	}

	public void setPaint(Paint p) {
		this.p = p;
	}

	public PathEffect getPathEffect() {
		return pathEffect;
	}

	public void setPathEffect(PathEffect pathEffect) {
		this.pathEffect = pathEffect;
	}

	public boolean isAnimatePath() {
		return animatePath;
	}

	public void setAnimatePath(boolean animatePath) {
		this.animatePath = animatePath;
	}

	
}
