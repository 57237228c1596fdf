/*
 * Keeps a list of package names in the SQLite table "PersistantApp", using the same layout and
 * static synchronized access pattern as the exception table. All reads and writes go through
 * DbHelper's shared database, and rows become AppEntity objects through readCursor. Unlike the
 * exception table, getAll only reads and never seeds rows, so the table holds only what callers
 * add. onUpgrade creates the table for databases older than version 2. Errors are logged and the
 * methods return null, an empty list, 0 or false.
 */
package com.privenex.hibernatos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class PersistentAppDB {
    public static final String TABLE_NAME = "PersistantApp";
    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";
    public static String TAG = PersistentAppDB.class.getSimpleName();

    private Context mContext;
    private SQLiteDatabase mDB;

    /**
     * Lazily created singleton; each call overwrites the stored context, which the static methods
     * never use.
     */
    public static PersistentAppDB i(Context context) {
        Loader.INSTANCE.setContext(context);
        return Loader.INSTANCE;
    }

    private static class Loader {
        private static final PersistentAppDB INSTANCE = new PersistentAppDB();
    }

    /**
     * An insert without id gets the next rowid, because id is INTEGER PRIMARY KEY.
     */
    public static String getCreateQuery() {
        String result = "CREATE TABLE " + TABLE_NAME + "(" +
                COL_ID + " INTEGER PRIMARY KEY," +
                COL_PACKAGE + " TEXT" + ")";
        return result;

    }

    /**
     * Runs the CREATE only when oldVersion is below 2. For example, 1→3 creates the table, while
     * 2→3 leaves the existing table alone, where a second CREATE would fail.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table does not exist before version 2
        if (oldVersion < 2) {
            db.execSQL(PersistentAppDB.getCreateQuery());
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    public static String[] getColumns() {
        String[] columns = {
                COL_ID,
                COL_PACKAGE,
        };
        return columns;
    }

    /**
     * Reads by column name, so SELECT * works whatever the column order.
     */
    private static void readCursor(Cursor cursor, AppEntity app) {
        app.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        app.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
    }

    /**
     * The id is left out, so inserts get a rowid from SQLite and updates keep the existing id.
     */
    private static ContentValues getContentValues(AppEntity app) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, app.getPackage());
        return values;
    }


    public synchronized static void add(AppEntity app) {
        try {
            // Checks for the package first, so adding it twice stores one row.
            if (!exists(app.getPackage())) {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                ContentValues values = getContentValues(app);

                // Stores the returned rowid on the entity; a failed insert stores -1.
                app.setId((int) db.insert(TABLE_NAME, null, values));
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized static void update(AppEntity app) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();

            ContentValues values = getContentValues(app);
            // Only the package column changes, for the row whose id equals the entity's id.
            db.update(TABLE_NAME, values, COL_ID + " = ?",
                    new String[]{String.valueOf(app.getId())});
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized static void deleteAll() {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized static void delete(int id) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, COL_ID + " = ?",
                    new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Deletes by id, so an entity that was never added (id not in the table) removes nothing.
     */
    public synchronized static void delete(AppEntity app) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, COL_ID + " = ?",
                    new String[]{String.valueOf(app.getId())});
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * A lookup by package gives the id to delete; a null or unknown package leaves the table
     * unchanged.
     */
    public synchronized static void delete(String appPackage) {
        AppEntity app = getOneByPackage(appPackage);
        if (app != null) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(TABLE_NAME, COL_ID + " = ?",
                        new String[]{String.valueOf(app.getId())});
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    /**
     * The value is bound as an argument, but column is inserted into the SQL text; the first
     * matching row wins.
     */
    public synchronized static AppEntity getOne(String column, String value) {
        AppEntity app = null;

        try {
            // Opening the database inside the try means a failure here is logged and null is
            // returned.
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, null, column + "=?", new String[]{value}, null, null, null, null);

            if (cursor.moveToFirst()) {
                app = new AppEntity();
                readCursor(cursor, app);
            }
            cursor.close();

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return app;
    }

    public synchronized static AppEntity getOne(int id) {
        AppEntity app = null;

        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, null, COL_ID + "=?", new String[]{id + ""}, null, null, null, null);

            if (cursor.moveToFirst()) {
                app = new AppEntity();

                readCursor(cursor, app);
            }
            cursor.close();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return app;
    }

    public synchronized static AppEntity getOneByPackage(String packageName) {
        AppEntity result = null;

        // Skips the query for a null name and returns null.
        if (packageName != null) {
            result = getOne(COL_PACKAGE, packageName);
        }

        return result;
    }

    /**
     * Returns every row as a new AppEntity, or an empty list when the table is empty or the read
     * fails.
     */
    public synchronized static List<AppEntity> getAll() {
        List<AppEntity> result = new ArrayList<AppEntity>();

        try {


            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            String selectQuery = "SELECT  * FROM " + TABLE_NAME;
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    AppEntity app = new AppEntity();
                    readCursor(cursor, app);
                    result.add(app);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return result;
    }

    public synchronized static int getCount() {
        int result = 0;
        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            String selectQuery = "SELECT  * FROM " + TABLE_NAME;
            Cursor cursor = db.rawQuery(selectQuery, null);

            // The count comes from a cursor over every row.
            result = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }


    /**
     * Returns true when one or more rows have the value in the given column, and false when none
     * do or an error occurs.
     */
    public synchronized static boolean colExists(String column, String value) {
        boolean result = false;

        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, null, column + "=?", new String[]{value}, null, null, null);

            result = cursor.getCount() > 0;

            cursor.close();

        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }

    public synchronized static boolean exists(String packageName) {
        return colExists(COL_PACKAGE, packageName);
    }

}
