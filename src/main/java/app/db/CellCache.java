/*
 * Keeps recorded cells in a single-table SQLite database until they are uploaded. addCell appends
 * rows, and SQLite gives each one an id. A reader takes all rows in id order with getCells, which
 * returns the highest id it read, and later passes that id to deleteCells so only those rows are
 * removed. getInstance hands out one helper per application context, so the tracking and upload
 * code share the same database.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cells recorded while tracking and not yet uploaded, in SQLite.
 */
public class CellCache extends SQLiteOpenHelper {

    /**
     * Shared helper, rebuilt only when a caller brings a different application context.
     */
    private static CellCache instance;
    private final Context context;

    private CellCache(Context context) {
        super(context, "cells.db", null, 1);
        this.context = context;
    }

    /** One cache for the application. */
    public static synchronized CellCache getInstance(Context context) {
        // Comparing against the application context, not the argument, maps every activity or
        // service context to the same helper. synchronized keeps two first callers from creating
        // two helpers.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CellCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it from the rowid and it grows with each
        // insert. getCells and deleteCells rely on this order.
        db.execSQL("CREATE TABLE cells (id INTEGER PRIMARY KEY, mcc TEXT, mnc TEXT,"
                + " lac INTEGER, cid INTEGER, lat REAL, lng REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long getCellCount() {
        // Counts rows with a COUNT query, without loading them.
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

    /**
     * Adds the cached cells to the array and returns the last one's id, 0 when there is none.
     */
    public long getCells(JSONArray cells) throws JSONException {
        long lastId = 0;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, mcc, mnc, lac, cid, lat, lng FROM cells ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // Rows arrive in ascending id, so after the loop lastId holds the highest id read.
                // For example, rows 3, 4 and 7 give 7; with no rows it stays 0.
                lastId = cursor.getLong(0);
                cells.put(new JSONObject().put("mcc", cursor.getString(1))
                        .put("mnc", cursor.getString(2)).put("lac", cursor.getInt(3))
                        .put("cid", cursor.getInt(4)).put("lat", cursor.getDouble(5))
                        .put("lng", cursor.getDouble(6)));
            }
        }
        return lastId;
    }

    /**
     * Deletes the cells up to the given id: the ones read with it, as later cells get higher ids.
     */
    public void deleteCells(long lastId) {
        // SQLite's generated ids are positive, so lastId 0 deletes nothing.
        getWritableDatabase().delete("cells", "id <= ?", new String[]{String.valueOf(lastId)});
    }
}
