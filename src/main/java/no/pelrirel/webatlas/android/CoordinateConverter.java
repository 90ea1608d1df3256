package no.pelrirel.webatlas.android;

/**
 * Converts WGS84 coordinates to UTM, transverse Mercator on the WGS84 ellipsoid.
 */
class CoordinateConverter {

	static final double a = 6378137.0;
	static final double f = 1 / 298.257223563;
	static final double k0 = 0.9996;

	/**
	 * Converts a coordinate in degrees (x longitude, y latitude) to UTM in the given zone of the
	 * northern hemisphere: x easting and y northing in meters.
	 * 
	 * @param c
	 * @param zone
	 * @return WACoordinate in WACRS.EPSG32633
	 */
	public static WACoordinate LatLonToUTM(WACoordinate c, int zone) {
		double e2 = f * (2 - f);
		double e4 = e2 * e2;
		double e6 = e4 * e2;
		double ep2 = e2 / (1 - e2);

		double lat = Math.toRadians(c.y);
		double lon0 = Math.toRadians(zone * 6 - 183);
		double sin = Math.sin(lat);
		double cos = Math.cos(lat);

		double N = a / Math.sqrt(1 - e2 * sin * sin);
		double T = Math.tan(lat) * Math.tan(lat);
		double C = ep2 * cos * cos;
		double A = (Math.toRadians(c.x) - lon0) * cos;
		// Meridian arc length from the equator to the latitude
		double M = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
				- (35 * e6 / 3072) * Math.sin(6 * lat));

		double easting = k0 * N * (A + (1 - T + C) * Math.pow(A, 3) / 6
				+ (5 - 18 * T + T * T + 72 * C - 58 * ep2) * Math.pow(A, 5) / 120) + 500000;
		double northing = k0 * (M + N * Math.tan(lat) * (A * A / 2
				+ (5 - T + 9 * C + 4 * C * C) * Math.pow(A, 4) / 24
				+ (61 - 58 * T + T * T + 600 * C - 330 * ep2) * Math.pow(A, 6) / 720));

		return new WACoordinate(easting, northing, WACRS.EPSG32633);
	}
}
