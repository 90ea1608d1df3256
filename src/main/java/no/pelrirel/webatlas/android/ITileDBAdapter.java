/*
 * Declares access to a tile database: opening and closing it, exposing its SQLite handle, and
 * fetching one tile by x, y and zoom, given as ints or strings, as a Drawable or Bitmap.
 */
package no.pelrirel.webatlas.android;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ITileDBAdapter {
	
    public void open() ;
    public void close();
    public SQLiteDatabase getBDD();
    
    /* x and y TMS ! */
    public Drawable getTileAsDrawable(int x, int y, int z);
    public Drawable getTileAsDrawable(String x, String y, String z);
    public Bitmap getTileAsBitmap(int x, int y, int z);
    public Bitmap getTileAsBitmap(String x, String y, String z);

}
