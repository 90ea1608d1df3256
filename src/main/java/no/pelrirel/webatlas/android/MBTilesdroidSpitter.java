/*
 * Reads map tiles from an MBTiles SQLite file opened read-only. open must run before any lookup,
 * since the query methods use the handle it sets, and close releases it. Integer coordinates are
 * turned into strings and bound as parameters of a single query on the tiles table.
 */
package no.pelrirel.webatlas.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Simplest possible way to open a MBTile SQLite database.
 */
class MBTilesdroidSpitter implements ITileDBAdapter {

	private SQLiteDatabase db;
	private File dbpath;

	public MBTilesdroidSpitter(final Context ctx, final File dbpath) {
		this.dbpath = dbpath;
	}
	@Override
	public void open() {
		db = SQLiteDatabase.openDatabase(dbpath.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public void close() {
		db.close();
	}

	@Override
	public SQLiteDatabase getBDD() {
		return db;
	}

	@Override
	public Drawable getTileAsDrawable(int x, int y, int z) {
		return new BitmapDrawable(getTileAsBitmap(x,y,z));
	}
	@Override
	public Drawable getTileAsDrawable(String x, String y, String z) {
		return new BitmapDrawable(getTileAsBitmap(x,y,z));
	}
	@Override
	public Bitmap getTileAsBitmap(int x, int y, int z) {
		return getTileAsBitmap(Integer.toString(x), Integer.toString(y) ,Integer.toString(z));
	}
	@Override
	public Bitmap getTileAsBitmap(String x, String y, String z) {
		// Returns null when no row matches column x, row y and zoom z; otherwise decodes the blob
		// of the first matching row.
		final Cursor c = db.rawQuery("select tile_data from tiles where tile_column=? and tile_row=? and zoom_level=?", new String[] { x, y, z });
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}

		byte[] bb = c.getBlob(c.getColumnIndex("tile_data"));
		c.close();
		return BitmapFactory.decodeByteArray(bb, 0, bb.length);
	}
}
