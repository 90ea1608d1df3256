package no.pelrirel.webatlas.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A circle whose radius is given in meters and converted to pixels at the current zoom. The
 * default paint is an opaque white fill.
 */
public class WACircle {

	private WACoordinate coordinate;
	private double radius;

	private Paint p;

	public WACircle(WACoordinate coordinate, double radius) {
		this.coordinate = coordinate;
		this.radius = radius;

		p = new Paint();
		p.setARGB(255, 255, 255, 255);
		p.setStrokeWidth(6);

		p.setStyle(Paint.Style.FILL);
	}

	public void draw(Canvas c) {
		// The tile size passed is 256 plus the global scale modulo 256, which is 256 to 511 for a
		// non-negative scale.
		double res = TT.GroundResolution(coordinate.y, MasterMapLayer
				.getInstance().getApproximateZoomLevel(), TT.tileSize
				+ MasterMapLayer.getInstance().getGlobalScale() % TT.tileSize);

		// Example: a 100-meter radius at 2 meters per pixel is drawn 50 pixels wide from the
		// center.
		float rad = (float) (radius / res);

		WACoordinate coord = MasterMapLayer.getInstance()
				.getLocalPixelFromGeographicCoordinate(coordinate);

		c.drawCircle((float) coord.x, (float) coord.y, rad, p);

	}

	/**
	 * 
	 * @param a
	 *            set alpha value
	 * @param r
	 *            set red value
	 * @param g
	 *            set green value
	 * @param b
	 *            set blue value
	 */
	public void setARGB(int a, int r, int g, int b) {
		int color = Color.argb(a, r, g, b);
		p.setColor(color);
	}

	/**
	 * 
	 * @param width
	 *            set circle stroke width
	 */
	public void setStrokeWidth(float width) {
		p.setStrokeWidth(width);
	}

	/**
	 * 
	 * @param style
	 *            STROKE, FILL or FILL_AND_STROKE
	 */
	public void setDrawStyle(Paint.Style style) {
		p.setStyle(style);
	}

}
