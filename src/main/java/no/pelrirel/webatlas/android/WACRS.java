package no.pelrirel.webatlas.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Coordinate reference systems supported by WebAtlas.
 */
public enum WACRS implements Parcelable {
	/**
	 * UTM Zone 33N
	 */
	EPSG32633,
	/**
	 * WGS84 in decimal degrees
	 */
	EPSG4326,
	/**
	 * World Mercator
	 */
	EPSG54004,
	/**
	 * Local pixels
	 */
	PIXEL;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, so reordering or inserting constants changes how already
		// parcelled values are read back.
		dest.writeInt(ordinal());
	}

	public static final Creator<WACRS> CREATOR = new Creator<WACRS>() {

		@Override
		public WACRS createFromParcel(Parcel source) {
			return values()[source.readInt()];
		}

		@Override
		public WACRS[] newArray(int size) {
			return new WACRS[size];
		}
	};
}
