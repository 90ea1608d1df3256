/*
 * Holds a point as x and y in a given reference system and lets Android pass it between components
 * through a Parcel. writeToParcel and readFromParcel use the same field order (x, y, then crs), so
 * any new field must go at the same position in both.
 */
package no.pelrirel.webatlas.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class WACoordinate implements Parcelable{
	
	public double x;
	public double y;
	public WACRS crs;	
	
	public WACoordinate() {
	}
	
	public WACoordinate(double x, double y,WACRS crs ) {
		this.x = x;
		this.y = y;
		this.crs = crs;
	}
	
	public String toString(){
		// Geographic points print with five decimals, latitude (y) first: x=10.5, y=59.9 gives
		// "59.90000 N 10.50000 E". Any other system prints raw x and y.
		if(crs == WACRS.EPSG4326){
			DecimalFormat df = new DecimalFormat("0.00000");
			return df.format(y) + " N " + df.format(x) + " E";
		}else
			return "X: " + x + " Y: " + y;
	}
	
	public WACoordinate(Parcel in) {
		readFromParcel(in);
	}
	
	
	public WACoordinate  transformToUTM33(){
		
		return CoordinateConverter.LatLonToUTM(this, 33);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<WACoordinate> CREATOR = new Parcelable.Creator<WACoordinate>() {
		public WACoordinate createFromParcel(Parcel p) {
			return new WACoordinate(p);
		}

		public WACoordinate[] newArray(int size) {
			return new WACoordinate[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(x);
		dest.writeDouble(y);
		dest.writeParcelable(crs, 0);
	}
	
	private void readFromParcel(Parcel in)
	{
		this.x = in.readDouble();
		this.y = in.readDouble();
		this.crs = in.readParcelable(WACRS.class.getClassLoader());
	}

}
