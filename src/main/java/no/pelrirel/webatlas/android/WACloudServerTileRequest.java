package no.pelrirel.webatlas.android;

public class WACloudServerTileRequest implements ITileRequest{

	private String ID;
	
	private String serverURL;

	private String layerString;
	
	private String type;
	
	/**
	 * Image request from cloud server.
	 * 
	 * @param id
	 * @param serverURL url of the cloud server providing the image
	 * @param layerString webatlas layer string (comma separated values of layers)
	 * 
	 */
	public WACloudServerTileRequest(String id, String serverURL, String layerString) {
		this.ID = id;
		this.serverURL = serverURL;
		this.layerString = layerString;
		type = "webatlasproxy";
	}
	
	@Override
	public int getID() {
		// Distinct ID strings can share a hash code and so be reported as the same ID.
		return ID.hashCode();
	}

	@Override
	public String getTileID(WAMapTile tile) {
		// ".png" becomes part of the quadkey value, e.g. server?quadkey=120.png&layers=a,b. The
		// layer string is appended without encoding.
		String id = serverURL;
		id += "?quadkey=" + tile.getQk();
		id += ".png";
		id += "&layers=" + this.layerString;

		return id;
	}

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getLayerString() {
		return layerString;
	}

	public void setLayerString(String layerString) {
		this.layerString = layerString;
	}

	@Override
	public String getType() {
		// This is always "webatlasproxy", so TileCache never skips the web fetch for this request
		// type.
		return this.type;
	}
	
	@Override
	public MBTilesdroidSpitter getSpitter() {
		return null;
	}
	
	
}
