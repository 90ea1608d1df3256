/*
 * Describes tiles read from a local MBTiles database file, named by the given ID string.
 * openDBConnection creates the adapter, so it must run before getSpitter or closeDBConnection is
 * used.
 */
package no.pelrirel.webatlas.android;

import java.io.File;

public class WAMBTilesrequest implements ITileRequest {

	private String ID;
	private String DBName;
	private String type = "mbtiles";
	private ITileDBAdapter spitter;
	private File db;

	public WAMBTilesrequest(String ID, File db) {
		this.ID = ID;
		this.db = db;
	}

	public void openDBConnection() {
		this.spitter = new MBTilesdroidSpitter(WAMapView.getInstance()
				.getContext(), db);
		this.spitter.open();
	}

	public void closeDBConnection() {
		this.spitter.close();
	}

	@Override
	public int getID() {
		return this.ID.hashCode();
	}

	@Override
	public String getTileID(WAMapTile tile) {
		String requestUrl = "";

		requestUrl += ID;
		requestUrl += "?quadkey=" + tile.getQk();
		requestUrl += ".mbtiles";

		return requestUrl;
	}

	public String getDBName() {
		return DBName;
	}

	public void setDBName(String dBName) {
		DBName = dBName;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public ITileDBAdapter getSpitter() {
		return spitter;
	}

}
