package no.pelrirel.webatlas.android;

/**
 * The view's box in world pixels at the current scale, y growing downward.
 */
class BoundingBox {

	public int left, bottom, right, top;

	public BoundingBox(int left, int bottom, int right, int top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}
}
