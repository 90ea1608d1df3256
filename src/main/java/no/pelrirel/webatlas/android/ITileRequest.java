package no.pelrirel.webatlas.android;

/** 
 * The interface for a text-based tile identifier and tile spitter -
 * to retrieve tiles translated into that identifier.
 */
public interface ITileRequest {

	/** Returns the source type name of this data source, e.g. 'mbtiles' */
	public String getType();
	
	/** Returns the ID (index) of this TileRequest for internal lookup */
	public int getID();
	
	/** Returns this request's unique text-based tile source identifier for a map tile */
	public String getTileID(WAMapTile mtile);
	
	/** Returns the tile database adapter of this request */
	public ITileDBAdapter getSpitter();
}
