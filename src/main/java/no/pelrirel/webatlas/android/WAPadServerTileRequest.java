/*
 * Builds the address for each tile by joining a fixed server URL with the tile's quadkey and the
 * style, layer and tile-source strings as query parameters. The resulting string serves as the
 * tile identifier returned by getTileID. The numeric ID is the hash of the ID string, and
 * getSpitter returns null.
 */
package no.pelrirel.webatlas.android;

public class WAPadServerTileRequest implements ITileRequest {

	private String ID;
	private String type;
	
	private String serverURL;
	private String style;
	private String wmsIDAndLayers;
	private String tileSource;

	public WAPadServerTileRequest(String ID, String serverURL, String style, String wmsIDAndLayers, String tileSource) {
		this.ID = ID;
		this.serverURL = serverURL;
		this.style = style;
		this.wmsIDAndLayers = wmsIDAndLayers;
		this.tileSource = tileSource;
		this.type = "padserver";
	}
	
	@Override
	public String getTileID(WAMapTile tile) {
		// With server URL S and quadkey 120 this gives
		// S?quadkey=120.png&style=…&wmsidsandlayers=…&tilesource=…, so ".png" ends up inside the
		// quadkey value rather than at the end of the path.
		String tileID = serverURL;
		tileID = tileID + "?quadkey=" + tile.getQk();
		tileID = tileID + ".png";
		tileID = tileID + "&style=" + style;
		tileID = tileID + "&wmsidsandlayers=" + wmsIDAndLayers;
		tileID = tileID + "&tilesource=" + tileSource;
		
		return tileID;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getStyle() {
		return style;
	}

	public void setWmsIDAndLayers(String wmsIDAndLayers) {
		this.wmsIDAndLayers = wmsIDAndLayers;
	}

	public String getWmsIDAndLayers() {
		return wmsIDAndLayers;
	}
	
	public void setTileSource(String tileSource) {
		this.tileSource = tileSource;
	}

	public String getTileSource() {
		return tileSource;
	}
	
	@Override
	public int getID() {
		// Requests built with equal ID strings get the same number, and a null ID makes this throw
		// NullPointerException.
		return ID.hashCode();
	}

	@Override
	public MBTilesdroidSpitter getSpitter() {
		return null;
	}

	@Override
	public String getType() {
		return type;
	}
}
