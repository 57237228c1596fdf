/*
 * Stores app package names in the TargetApp table, one row per package, through static methods
 * that each fetch the shared database from DbHelper.i(). Every public method that touches the
 * table locks CustomAppDB.class, through a synchronized block or static synchronized. Nested calls
 * such as add calling exists therefore re-enter the same monitor. Errors are logged and swallowed,
 * leaving false, 0, null or an empty list. readCursor and getContentValues map between rows and
 * AppEntity objects, and getCreateQuery and getColumns define the table for DbHelper and for
 * restore.
 */
package com.privenex.hibernatos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomAppDB {
    public static String TAG = CustomAppDB.class.getSimpleName();
    public static final String TABLE_NAME = "TargetApp";

    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";

    private Context mContext;
    private SQLiteDatabase mDB;


    /**
     * Returns the single instance held by Loader and overwrites its context on every call; the
     * static methods below do not use that instance.
     */
    public static CustomAppDB i(Context ctx) {
        Loader.INSTANCE.setContext(ctx);
        return Loader.INSTANCE;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    public static String[] getColumns() {
        return new String[]{COL_ID, COL_PACKAGE};
    }

    public static void onUpgrade(SQLiteDatabase db, int oldV, int newV) {

    }

    /**
     * id is INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert omits it, as
     * getContentValues does.
     */
    public static String getCreateQuery() {
        return "CREATE TABLE "
                + TABLE_NAME
                + "(" +
                COL_ID + " INTEGER PRIMARY KEY," +
                COL_PACKAGE + " TEXT" +
                ")";
    }


    public static void add(AppEntity appEntity) {
        synchronized (CustomAppDB.class) {
            add(appEntity, true);
        }
    }


    /**
     * Inserts only when no row has the same package, so a duplicate add changes nothing and leaves
     * the entity's id as it was. Otherwise the new row id from insert, which is -1 on failure, is
     * written back into the entity.
     */
    public static void add(AppEntity appEntity, boolean notify) {
        synchronized (CustomAppDB.class) {
            try {
                if (!exists(appEntity.getPackage())) {
                    SQLiteDatabase db = DbHelper.i().getWritableDatabase();

                    long id = db.insert(TABLE_NAME, null, getContentValues(appEntity));
                    appEntity.setId((int)id);

                }
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }
    }

    /**
     * Holds the same class monitor as the per-item add, so the whole list goes in without other
     * callers interleaving.
     */
    public static synchronized void add(List<AppEntity> apps) {

        for(AppEntity app:apps){
            add(app, false);
        }
    }

    /**
     * The column name goes into the SQL text while the value is bound as a selection argument; the
     * result is true when at least one row matches.
     */
    public static boolean colExists(String col, String query) {
        synchronized (CustomAppDB.class) {
            boolean ret = false;
            try {
                SQLiteDatabase db = DbHelper.i().getReadableDatabase();
                Cursor cursor = db.query(TABLE_NAME,
                        null, // columns to return
                        col + "=?", // query
                        new String[]{query}, // selection args
                        null, // groupby clause
                        null, // having clause
                        null // order by clause
                );

                ret = cursor.getCount() > 0;
                cursor.close();
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
            return ret;
        }
    }

    public static void delete(int id) {
        synchronized (CustomAppDB.class) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(TABLE_NAME, //table name
                        COL_ID + " = ?",  // selections
                        new String[]{String.valueOf(id)});   //where args
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }
    }

    public static void delete(AppEntity appEntity) {
        synchronized (CustomAppDB.class) {
            delete(appEntity, true);
        }
    }

    /**
     * Deletes by the entity's id only; its package field is not used.
     */
    public static void delete(AppEntity appEntity, boolean notify) {
        synchronized (CustomAppDB.class) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.delete(TABLE_NAME, //table name
                        COL_ID + " = ?",  // selections
                        new String[]{String.valueOf(appEntity.getId())});   //where args
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }
    }

    public static void delete(String packageName) {
        synchronized (CustomAppDB.class) {
            delete(packageName, true);
        }
    }

    /**
     * Looks the package up first and deletes by that row's id; a null or unknown package deletes
     * nothing.
     */
    public static void delete(String packageName, boolean notify) {
        synchronized (CustomAppDB.class) {
            AppEntity e = getOneByPackage(packageName);
            if (e != null) {
                try {
                    SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                    db.delete(TABLE_NAME, //table name
                            COL_ID + " = ?",  // selections
                            new String[]{String.valueOf(e.getId())});   //where args
                } catch (Exception ex) {
                    LogHelper.logx(ex);
                }

            }
        }
    }

    public static void deleteAll() {
        synchronized (CustomAppDB.class) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                // A null where clause deletes every row of the table.
                db.delete(TABLE_NAME, null, null);    //where args

            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }
    }

    public static boolean exists(String packageName) {
        synchronized (CustomAppDB.class) {
            return colExists(COL_PACKAGE, packageName);
        }
    }

    /**
     * Rows come in whatever order SQLite yields, since no ORDER BY is given; an empty table or an
     * error gives an empty list.
     */
    public static List<AppEntity> getAll() {
        synchronized (CustomAppDB.class) {
            List<AppEntity> list = new ArrayList<>();
            try {
                SQLiteDatabase db = DbHelper.i().getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
                if (cursor.moveToFirst()) {
                    do {
                        AppEntity app = new AppEntity();
                        readCursor(cursor, app);

                        list.add(app);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
            return list;
        }
    }

    /**
     * Leaves the id out, so inserts get a generated key and updates never change it.
     */
    private static ContentValues getContentValues(AppEntity app) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, app.getPackage());
        return values;
    }

    /**
     * Counts rows by running the full select and reading the cursor's row count.
     */
    public static int getCount() {
        synchronized (CustomAppDB.class) {
            int ret = 0;
            try {
                SQLiteDatabase db = DbHelper.i().getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
                ret = cursor.getCount();
                cursor.close();
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
            return ret;
        }
    }


    /**
     * key + "" turns the int into the string bind argument, e.g. 5 becomes "5"; returns null when
     * no row matches.
     */
    public static synchronized AppEntity getOne(int key) {
        AppEntity app = null;
        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    null, // columns to return
                    COL_ID + "=?", // query
                    new String[]{key + ""}, // selection args
                    null, // groupby clause
                    null, // having clause
                    null, // order by clause
                    null
            );

            if (cursor.moveToFirst()) {
                app = new AppEntity();
                readCursor(cursor, app);
            } else {
                app = null;
            }
            cursor.close();
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return app;
    }

    /**
     * When several rows share the value, only the first one the cursor yields is returned.
     */
    public static synchronized AppEntity getOne(String col, String value) {
        AppEntity app = null;
        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    null, // columns to return
                    col + "=?", // query
                    new String[]{value}, // selection args
                    null, // groupby clause
                    null, // having clause
                    null, // order by clause
                    null
            );

            if (cursor.moveToFirst()) {
                app = new AppEntity();
                readCursor(cursor, app);
            } else {
                app = null;
            }
            cursor.close();

        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
        return app;
    }

    public static AppEntity getOneByPackage(String packageName) {
        synchronized (CustomAppDB.class) {
            AppEntity ret = null;

            // A null package is not queried and gives null directly.
            if (packageName != null) {
                ret = getOne(COL_PACKAGE, packageName);
            }

            return ret;
        }
    }

    /**
     * Relies on the cursor holding both the id and package columns, which the SELECT * and
     * null-projection queries here provide.
     */
    private static void readCursor(Cursor cursor, AppEntity app) {
        app.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        app.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
    }

    /**
     * Rewrites the package of the row whose id matches the entity; with no match, nothing changes.
     */
    public static void update(AppEntity app) {
        synchronized (CustomAppDB.class) {
            try {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                db.update(TABLE_NAME,
                        getContentValues(app),
                        COL_ID + " = ?",
                        new String[]{String.valueOf(app.getId())});
            } catch (Exception ex) {
                LogHelper.logx(ex);
            }
        }
    }

    /**
     * Holder class: the JVM creates INSTANCE when Loader is first used, on the first i call, and
     * class initialisation makes that happen once.
     */
    private static class Loader {
        private static final CustomAppDB INSTANCE = new CustomAppDB();
    }
}
