/*
 * Draws a nine-patch bubble whose bottom edge sits on a geographic point and whose size fits
 * multi-line text. setMainText splits the text and flags it for measuring. draw measures the
 * lines, picks the normal or active drawable, sets its bounds from the padding and the text size,
 * and then stacks the lines inside it. setMainText must be called before draw, since draw reads
 * the line arrays it creates.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class WAAnnotationBubble {

	private WACoordinate coordinate;

	/** The icon to display in normal state. */
	private NinePatchDrawable annotationIcon;

	/** The icon to display in tapped state. */
	private NinePatchDrawable annotationIconActive;

	private NinePatchDrawable currentIcon;

	private int drawable;

	private String mainText = "Test main heading";

	private String[] lines;

	private float[] lineHeights;

	private int totalHeight = 0;

	private int lineWidth;

	private boolean textChanged = false;

	/**
	 * paint object to draw text
	 */
	private Paint textPaint;

	/**
	 * Bounds of the text.
	 */
	private Rect textBounds;

	private Rect padding;

	private int scaleFactor;

	private boolean isActive;

	private boolean isShown = false;

	private WAAnnotation annotation;

	/**
	 * 
	 * @param c
	 *            Geographic coordinate
	 * @param drawable
	 *            nine patch drawable object
	 */
	public WAAnnotationBubble(WACoordinate c, NinePatchDrawable drawable,
			NinePatchDrawable activeDrawable) {
		// Screen density is rounded to the nearest whole number, so 1.5 becomes 2 and 0.75 becomes
		// 1. The text size is 12 times that.
		scaleFactor = (int) (WAMapView.getInstance().getContext()
				.getResources().getDisplayMetrics().density + 0.5f);
		coordinate = c;

		annotationIcon = drawable;
		annotationIconActive = activeDrawable;
		currentIcon = drawable;
		
		textPaint = new Paint();
		textPaint.setTextSize(12 * scaleFactor);
		textPaint.setStrokeWidth(0);
		textPaint.setARGB(255, 255, 255, 255);
		textBounds = new Rect();
		padding = new Rect();
	}

	public void draw(Canvas c) {
		if (coordinate != null) {
			WACoordinate coord = MasterMapLayer.getInstance()
					.getLocalPixelFromGeographicCoordinate(coordinate);

			// lineWidth only grows here, starting from the 1 set by setMainText, so the bubble is
			// as wide as the widest line. Each line's height is 1.5 times its glyph bounds, so a
			// 10-pixel line takes 15.
			if (textChanged) {
				for (int i = 0; i < lines.length; i++) {
					textPaint.getTextBounds(lines[i], 0, lines[i].length(),
							textBounds);
					if (lineWidth < textBounds.width()) {
						lineWidth = textBounds.width();
					}
					lineHeights[i] = (float) (textBounds.height() * 1.5);
				}
				totalHeight = 0;
				for (int i = 0; i < lines.length; i++) {
					totalHeight += lineHeights[i];
				}
			}

			if (!isActive) {
				currentIcon = annotationIcon;
			} else {
				currentIcon = annotationIconActive;
			}

			currentIcon.getPadding(padding);
			
			// The bubble is centred horizontally, and its bottom lands back on the point. Example:
			// point (100, 200), lineWidth 60, padding 10 on every side, totalHeight 30. Then
			// coordY is 190, and the bounds are left 60, top 150, right 140, bottom 200.
			double coordY = coord.y
					- padding.bottom;
			// Set current icon bounds
			currentIcon.setBounds((int) (coord.x - (lineWidth / 2 + padding.left)),
					(int) (coordY - (padding.top + totalHeight)),
					(int) (coord.x + (lineWidth / 2 + padding.right)),
					(int) coordY
							+ padding.bottom);
			
			// Draw icon
			currentIcon.draw(c);
			
			float total = 0.0f;
			
			// Text x starts at the content edge inside the left padding. The y value is a baseline
			// that advances by each line's height; with the numbers above and heights of 15, the
			// baselines are 170 and 185.
			for (int i = 0; i < lines.length; i++) {
				
				// Draw text
				c.drawText(
						lines[i],
						currentIcon.getBounds().left + padding.left,
						(float) (coordY - totalHeight + padding.top + total),
						textPaint);
				total+=lineHeights[i];
			}
		}
	}

	public WACoordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(WACoordinate coordinate) {
		this.coordinate = coordinate;
	}

	public void setDrawable(NinePatchDrawable drawable) {
		this.annotationIcon = drawable;
	}

	public int getDrawable() {
		return drawable;
	}

	/**
	 * These are the bounds set by the last draw; before any draw they are whatever the drawable
	 * already held.
	 */
	public Rect getBounds() {
		return currentIcon.getBounds();
	}

	public String getMainText() {
		return mainText;
	}

	/**
	 * Surrounding whitespace is trimmed before the empty check, so a text of only spaces is
	 * rejected. Resetting lineWidth to 1 makes draw measure the new lines from scratch.
	 */
	public void setMainText(String mainText) {
		mainText = mainText.trim();
		if (mainText.length() == 0) {
			throw new IllegalArgumentException(
					"The text must be longer than 0.");
		}
		this.mainText = mainText.trim();
		lines = mainText.split("\n");
		lineHeights = new float[lines.length];
		lineWidth = 1;
		textChanged = true;

	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public WAAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(WAAnnotation annotation) {
		this.annotation = annotation;
	}

	public boolean isDisplaying() {
		return isShown;
	}

	public void setDisplaying(boolean isShown) {
		this.isShown = isShown;
	}

}
