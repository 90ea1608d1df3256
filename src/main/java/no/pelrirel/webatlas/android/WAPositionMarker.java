/*
 * Draws a position on the map as an icon centred on the projected pixel of a geographic
 * coordinate. It can also draw a faint circle beneath the icon whose radius reflects the position
 * accuracy. The coordinate is set either directly or from an Android Location, which also supplies
 * the accuracy in metres and a timestamp. Icons are decoded from a resource id through the context
 * of the WAMapView singleton, so that view must exist before construction or setDrawable. Nothing
 * is drawn while the coordinate is null.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;

public class WAPositionMarker {

	private WACoordinate coordinate;
	private Bitmap annotationIcon;
	private int drawable;
	private double accuracy = 0;
	private Paint accuracyPaint;
	private Paint accuracyBorderPaint;
	private boolean drawPositionAccuracy = true;
	private long time = 0;
	
	public WAPositionMarker(WACoordinate c, int drawable) {
		this.coordinate = c;
		this.drawable = drawable;
		annotationIcon = BitmapFactory.decodeResource(WAMapView.getInstance().getContext().getResources(), drawable);
		accuracyPaint = new Paint();
		accuracyBorderPaint = new Paint();
		// Both paints use alpha 20 of 255, so the fill and the border come out nearly transparent.
		accuracyPaint.setARGB(20, 0, 0, 250);
		accuracyBorderPaint.setARGB(20, 0 ,0, 100);
		accuracyBorderPaint.setStyle(Paint.Style.STROKE);
		accuracyBorderPaint.setStrokeWidth(3);
	}

	public WAPositionMarker(int drawable) {
		// The marker stays invisible until setCoordinate is called.
		this(null, drawable);
	}
	
	public void draw(Canvas c) {
		if(coordinate != null) {
			
			WACoordinate coord = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(coordinate);

			if(drawPositionAccuracy) {
				// accuracy circle radius in pixels: accuracy in meters divided by meters per pixel
				double res = TT.GroundResolution(coordinate.y, MasterMapLayer.getInstance().getApproximateZoomLevel(), TT.tileSize+MasterMapLayer.getInstance().getGlobalScale()%TT.tileSize);
				float rad = (float)(accuracy / res);
				c.drawCircle((float)coord.x, (float)coord.y, rad, accuracyPaint);
				// The border is drawn one pixel outside the filled radius so it rings the fill
				// instead of covering its edge.
				c.drawCircle((float)coord.x, (float)coord.y, rad+1, accuracyBorderPaint);
			}
			// Subtracting half the icon size centres it: a 32×32 icon at pixel (100, 200) is drawn
			// from (84, 184).
			c.drawBitmap(annotationIcon, (float)coord.x - (float)annotationIcon.getWidth()/2, (float)coord.y - (float)annotationIcon.getHeight()/2, null);
		}
	}

	public WACoordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(WACoordinate coordinate) {
		this.coordinate = coordinate;
	}
	
	public void setCoordinate(Location loc) {
		// Longitude is passed as x and latitude as y, tagged as EPSG:4326; accuracy and time are
		// copied so the accuracy circle matches this fix.
		this.coordinate = new WACoordinate(loc.getLongitude(), loc.getLatitude(), WACRS.EPSG4326);
		this.accuracy = loc.getAccuracy();
		this.time = loc.getTime();
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
		this.annotationIcon = BitmapFactory.decodeResource(WAMapView.getInstance().getContext().getResources(), drawable);
	}

	public int getDrawable() {
		return drawable;
	}
	
	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean getDrawPositionAccuracy() {
		return drawPositionAccuracy;		
	}

	public void setDrawPositionAccuracy(boolean drawPositionAccuracy) {
		this.drawPositionAccuracy = drawPositionAccuracy;
	}	
	
}
