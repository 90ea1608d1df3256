/*
 * A map marker made of a geographic coordinate, a name, a type tag and a drawable resource id.
 * draw turns the coordinate into local pixels through MasterMapLayer, centres the icon there and
 * keeps that screen position for getBounds. Parcelling stores only the name, both coordinates and
 * the resource id. After unparcelling, the type is "" and the bitmap is decoded again on the next
 * draw.
 */
package no.pelrirel.webatlas.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class WAAnnotation implements Parcelable{

	private String name;
	private String type = "";
	private WACoordinate coordinate;
	private WACoordinate screenCoordinate;
	private Bitmap annotationIcon;
	private int drawable;
	
	
	public WAAnnotation(String name, WACoordinate c, int drawable) {
		setName(name);
		setCoordinate(c);
		// Placeholder screen position that is used until the first draw computes the real one.
		screenCoordinate = new WACoordinate(10,10,WACRS.PIXEL);
		this.drawable = drawable;
	}
	
	public WAAnnotation(Parcel in){
        readFromParcel(in);
    }
	
	public int describeContents() {
        return 0;
    }
	
	public static final Parcelable.Creator<WAAnnotation> CREATOR = new Parcelable.Creator<WAAnnotation>() {
        public WAAnnotation createFromParcel(Parcel in) {
            return new WAAnnotation(in);
        }
        
        public WAAnnotation[] newArray(int size) {
            return new WAAnnotation[size];
        }
    };

	/**
	 * The write order must match readFromParcel exactly, since Parcel reads fields back
	 * positionally.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeParcelable(coordinate, 0);
		dest.writeParcelable(screenCoordinate, 0);
		dest.writeInt(drawable);
	}
	
	private void readFromParcel(Parcel in){
		name = in.readString();
		coordinate = in.readParcelable(WACoordinate.class.getClassLoader());
		screenCoordinate = in.readParcelable(WACoordinate.class.getClassLoader());
		drawable = in.readInt();
	}

	public void setCoordinate(WACoordinate coordinate) {
		this.coordinate = coordinate;
	}

	public WACoordinate getCoordinate() {
		return coordinate;
	}

	public WACoordinate getScreenCoordinate() {
		return screenCoordinate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public void draw(Canvas c) {
		// The bitmap is decoded lazily on first draw. This also covers instances rebuilt from a
		// Parcel, where no bitmap is carried over.
		if (annotationIcon == null) {
			this.annotationIcon = BitmapFactory
				.decodeResource(WAMapView.getInstance().getContext().getResources(), drawable);
		}
		
		// The icon is offset by half its size, so its centre sits on the point. For example, a
		// 32×32 icon at (100, 50) is drawn from (84, 34).
		screenCoordinate = MasterMapLayer.getInstance().getLocalPixelFromGeographicCoordinate(coordinate);
		c.drawBitmap(annotationIcon, (float) screenCoordinate.x - (annotationIcon.getWidth() / 2.0f), 
					(float) screenCoordinate.y - (annotationIcon.getHeight() / 2.0f), null);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * Uses the icon and the screen position from the last draw. The icon must already be loaded by
	 * draw or setDrawable, and the hit box is the icon's size centred on that point.
	 */
	public Rect getBounds() {
		int paddingX = annotationIcon.getWidth() / 2;
		int paddingY = annotationIcon.getHeight() / 2;

		return new Rect((int) screenCoordinate.x - paddingX,
				(int) screenCoordinate.y - paddingY,
				(int) screenCoordinate.x + paddingX, (int) screenCoordinate.y
						+ paddingY);
	}

	/**
	 * Unlike the constructor, this decodes the new bitmap at once, replacing any cached one.
	 */
	public void setDrawable(int drawable) {
		this.drawable = drawable;
		annotationIcon = BitmapFactory
			.decodeResource(WAMapView.getInstance().getContext().getResources(), drawable);
	}

	public int getDrawable() {
		return drawable;
	}
}
