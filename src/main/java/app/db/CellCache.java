package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cells recorded while tracking and not yet uploaded, in SQLite.
 */
public class CellCache extends SQLiteOpenHelper {

    private static CellCache instance;
    private final Context context;

    private CellCache(Context context) {
        super(context, "cells.db", null, 1);
        this.context = context;
    }

    /** One cache for the application. */
    public static synchronized CellCache getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CellCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cells (id INTEGER PRIMARY KEY, mcc TEXT, mnc TEXT,"
                + " lac INTEGER, cid INTEGER, lat REAL, lng REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long getCellCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "cells");
    }

    public void addCell(String mcc, String mnc, int lac, int cid, double lat, double lng) {
        ContentValues values = new ContentValues();
        values.put("mcc", mcc);
        values.put("mnc", mnc);
        values.put("lac", lac);
        values.put("cid", cid);
        values.put("lat", lat);
        values.put("lng", lng);
        getWritableDatabase().insert("cells", null, values);
    }
}
