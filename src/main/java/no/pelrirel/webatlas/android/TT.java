package no.pelrirel.webatlas.android;

/**
 * Contains convenience methods for transformation of coordinates and tiles.
 */
class TT {

	/**
	 * Sphere radius in meters; also used by ytolatitudeatzoom and xtolongitudeatzoom to turn
	 * meters into radians.
	 */
	static final double earthRadius = 6378137;

	/**
	 * At plus or minus 85.05112878 degrees the spherical Mercator y reaches the map edge, so the
	 * projected world is square.
	 */
	final static double minLatitude = -85.05112878;
	final static double maxLatitude = 85.05112878;
	final static double minLongitude = -180;
	final static double maxLongitude = 180;

	/**
	 * Default tile edge in pixels; WACircle adds its scale remainder to this value.
	 */
	static final int tileSize = 256;

	
	/**
	* Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
	* into pixel XY coordinates at a specified level of detail.
	* 
	* @param c
	* @param levelOfDetail
	* @param tileSize
	* @return
	*/
	public static WACoordinate latLonToPixelXY(WACoordinate c, int levelOfDetail, int tileSize){
		// Input convention: y holds latitude and x holds longitude, in degrees.
		double latitude = c.y;
		double longitude = c.x;
		latitude = clip(latitude, minLatitude, maxLatitude);
		longitude = clip(longitude, minLongitude, maxLongitude);
		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// y runs from 0 at the north edge to 1 at the south edge; latitude 0 gives 0.5. Clipping
		// keeps sinLatitude below 1, where the log would diverge.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		double mapSize = mapSize(levelOfDetail,tileSize);
		// Adding 0.5 before the int cast rounds to the nearest pixel. The clip keeps longitude 180
		// on the map: at level 1 with 256 tiles, 512.5 becomes 511.
		double pixelX = (int) clip(x * mapSize + 0.5, 0, mapSize - 1);
		double pixelY = (int) clip(y * mapSize + 0.5, 0, mapSize - 1);
		return new WACoordinate(pixelX, pixelY,WACRS.PIXEL);
	}
	
	/**
	* Clips a number to the specified minimum and maximum values.
	* 
	* @param n The number to clip.
	* @param minValue Minimum allowable value.
	* @param maxValue Maximum allowable value.
	* @return The clipped value.
	*/
	public static double clip(double n,double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/**
	* Determines the map width and height (in pixels) at a specified level
	* of detail.
	* 
	* @param levelOfDetail
	* @param tileSize
	* @return
	*/
	public static double mapSize(int levelOfDetail, int tileSize) {
		// Example: 256 << 3 = 2048 pixels. With tile size 256, levels above 22 overflow int, and
		// Java uses only the low five bits of the shift count.
		return tileSize << levelOfDetail;
	}

	/**
	* Determines the ground resolution (in meters per pixel) at a specified
	* latitude and level of detail.
	* 
	* @param latitude - Latitude (in degrees) at which to measure the ground resolution.
	* @param levelOfDetail
	* @param tileSize
	* @return - The ground resolution, in meters per pixel.
	*/
	public static double GroundResolution(double latitude, int levelOfDetail, int tileSize) {
		latitude = clip(latitude, minLatitude, maxLatitude);
		// Example: at the equator, level 0, tile 256, this is 2*PI*6378137/256, about 156543
		// meters per pixel.
		return (Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * earthRadius)
				/ mapSize(levelOfDetail, tileSize);
	}

	/**
	*  Determines the map scale at a specified latitude, level of detail,
	*  and screen resolution.
	*  
	* @param latitude
	* @param levelOfDetail
	* @param screenDpi
	* @return
	*/
	public static double MapScale(double latitude, int levelOfDetail, double screenDpi, int tileSize) {
		// 0.0254 meters per inch turns meters per pixel at the given dpi into the scale
		// denominator. Example: 156543 m/px at 96 dpi gives about 1:591,660,000.
		return (GroundResolution(latitude, levelOfDetail,tileSize) * screenDpi) / 0.0254;
	}

	/**
	* Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
	* into pixel XY coordinates at a specified level of detail.
	* 
	* @param latitude
	* @param longitude
	* @param levelOfDetail
	* @param tileSize
	* @return WACoordinate containing the pixel coordinates
	*/
	public static WACoordinate LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, int tileSize) {
		latitude = clip(latitude, minLatitude, maxLatitude);
		longitude = clip(longitude, minLongitude, maxLongitude);

		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		double mapSize = mapSize(levelOfDetail, tileSize);
		double pixelX = (int) clip(x * mapSize + 0.5, 0, mapSize - 1);
		double pixelY = (int) clip(y * mapSize + 0.5, 0, mapSize - 1);
		return new WACoordinate(pixelX, pixelY , WACRS.PIXEL);

	}

	/**
	* Converts a pixel from pixel XY coordinates to tile XY coordinates.
	* 
	* @param pixelX
	* @param pixelY
	* @param tileSize
	* @return WACoordinate specifying the tile coordinates
	*/
	public static WACoordinate PixelXYToTileXY(int pixelX, int pixelY, int tileSize) {
		// Integer division truncates toward zero, which equals floor only for non-negative pixels.
		// Example: pixel 600 with size 256 is tile 2.
		int tileX = pixelX / tileSize;
		int tileY = pixelY / tileSize;

		return new WACoordinate(tileX, tileY, WACRS.PIXEL);
	}
	
	/**
	 * As PixelXYToTileXY, but also calculates pixel position of pixelX/pixelY on the resulting tile,
	 * and sets them to the 'x' and 'y' values of the resulting WACoordinate.
	 * 
	 * @param pixelX
	 * @param pixelY
	 * @param tileSize
	 * @return
	 */
	public static WACoordinate PixelXYToTileXYOffset(int pixelX, int pixelY, int tileSize) {
		int tileX = pixelX / tileSize;
		int tileY = pixelY / tileSize;
		
		// The returned coordinate holds the pixel offset inside the tile, not the tile index.
		// Example: pixel 600 gives 600 - 512 = 88.
		double tilePX = tileX * tileSize;
		double tilePY = tileY * tileSize;
		
		double remX = pixelX - tilePX;
		double remY = pixelY - tilePY;
		
		return new WACoordinate(remX, remY, WACRS.PIXEL);
	}

	/**
	* Converts tile XY coordinates into a QuadKey at a specified level of detail.
	* 
	* @param tileX
	* @param tileY
	* @param levelOfDetail
	* @return QuadKey coordinates
	*/
	public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		StringBuilder quadKey = new StringBuilder(24);
		// One digit per level, most significant bit first; the digit is the x bit plus twice the y
		// bit, so 0 to 3. Example: tile (3,5) at level 3 gives "213". A level of 0 or below gives
		// an empty string.
		for (int i = levelOfDetail; i > 0; i--)
		{
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0)
			{
				digit++;
			}
			if ((tileY & mask) != 0)
			{
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
	
	public static WACoordinate pixelToLatLon(WACoordinate c, int zoom, int tileSize) {
		// The result puts longitude in x and latitude in y, matching latLonToPixelXY's input.
		double latitude = ytolatitudeatzoom(c.y, zoom, tileSize);
		double longitude = xtolongitudeatzoom(c.x, zoom, tileSize);

		return new WACoordinate(longitude, latitude, WACRS.EPSG4326);
	}

	public static double ytolatitudeatzoom(double y, int zoom, int tileSize) {
		double earthCircum = 40075016.68557849;
		double earthHalfCirc = earthCircum / 2;
		// Meters per pixel at this zoom. The int product overflows above zoom 22 when the tile
		// size is 256.
		double arc = earthCircum / ((1 << zoom) * tileSize);
		double metersy = earthHalfCirc - y * arc;
		// This is the inverse spherical Mercator: asin((a-1)/(a+1)) equals asin(tanh(m/R)). Pixel
		// 0 is the north edge; the map middle gives meters 0, so a is 1 and the latitude is 0.
		double a = Math.exp((metersy * 2.0) / earthRadius);
		return radtodeg(Math.asin((a - 1.0) / (a + 1.0)));
	}

	public static double xtolongitudeatzoom(double x, int zoom, int tileSize) {
		double earthCircum = 40075016.68557849;
		double earthHalfCirc = earthCircum / 2;
		double arc = earthCircum / ((1 << zoom) * tileSize);
		// Pixel 0 maps to -180 degrees and the full map width maps to +180.
		double metersx = x * arc - earthHalfCirc;
		return radtodeg(metersx / earthRadius);
	}

	public static double radtodeg(double d) {
		return d / Math.PI * 180.0;
	}

	/**
	 * Converts WACoordinate to WACoordinate in WACRS.EPSG54004.
	 * @param loc
	 * @return
	 */
	public static WACoordinate toMercator(WACoordinate loc) {

		double x, y, l;
		// WGS-84 semi-major axis and first eccentricity. Unlike the spherical formulas above, this
		// uses the ellipsoid.
		double sma = 6378137.0;
		double ecc = 0.08181919131087181;

		x = loc.x * sma * Math.PI / 180.0;

		// Latitude is clamped to plus or minus 89.5 because tan((y + PI/2) / 2) diverges at the
		// poles.
		y = loc.y > 89.5 ? 89.5 : loc.y < -89.5 ? -89.5 : loc.y;

		y *= Math.PI / 180.0;
		l = ecc * Math.sin(y);
		y = sma * Math.log(Math.tan((y + Math.PI / 2.0) / 2.0)
				* Math.pow((1.0 - l) / (1.0 + l), ecc / 2.0));

		return new WACoordinate(x, y, WACRS.EPSG54004);
	}
}
