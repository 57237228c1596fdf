/*
 * Keeps a list of package names in the SQLite table "ExceptionApp", with an id that SQLite
 * assigns. The work is done by static synchronized helpers that use the shared database from
 * DbHelper. Because every helper locks the class, adds, deletes and reads from different threads
 * run one at a time. Rows are turned into AppEntity objects by readCursor and written from them by
 * getContentValues. add checks exists first, so a package is stored at most once through it.
 * Errors are logged and dropped, and the caller gets null, an empty list, 0 or false instead.
 */
package com.privenex.hibernatos.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.logic.SystemUtil;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ExceptionAppDB {
    public static final String TABLE_NAME = "ExceptionApp";
    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";
    public static String TAG = ExceptionAppDB.class.getSimpleName();

    private Context mContext;
    private SQLiteDatabase mDB;

    /**
     * Returns the one shared instance, which is built the first time Loader is touched because the
     * JVM initializes that class once. Each call replaces the stored context with the one passed
     * in, and none of the static data methods read that context.
     */
    public static ExceptionAppDB i(Context context) {
        Loader.INSTANCE.setContext(context);
        return Loader.INSTANCE;
    }

    private static class Loader {
        private static final ExceptionAppDB INSTANCE = new ExceptionAppDB();
    }

    /**
     * Since id is INTEGER PRIMARY KEY, SQLite uses it as the rowid, so an insert that leaves id
     * out gets the next number, for example 1 in an empty table.
     */
    public static String getCreateQuery() {
        String result = "CREATE TABLE " + TABLE_NAME + "(" +
                COL_ID + " INTEGER PRIMARY KEY," +
                COL_PACKAGE + " TEXT" + ")";
        return result;

    }

    /**
     * Does nothing for any pair of versions, so an upgrade leaves this table as it is.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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
     * Columns are found by name, so the column order of the query does not matter; a column
     * missing from the cursor gives index -1 and the read fails.
     */
    private static void readCursor(Cursor cursor, AppEntity app) {
        app.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        app.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
    }

    /**
     * Only the package is put in, so insert lets SQLite choose the id and update never changes it.
     */
    private static ContentValues getContentValues(AppEntity app) {
        ContentValues values = new ContentValues();
        values.put(COL_PACKAGE, app.getPackage());
        return values;
    }


    public synchronized static void add(AppEntity app) {
        try {
            // Packages already stored are skipped, which keeps one row per package for rows added
            // here.
            if (!exists(app.getPackage())) {
                SQLiteDatabase db = DbHelper.i().getWritableDatabase();
                ContentValues values = getContentValues(app);

                // insert returns the new row id, or -1 when it fails, and either value is narrowed
                // from long to int and stored on the entity.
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
            // Rewrites the package of the row with the entity's id; if no row has that id, nothing
            // changes.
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
     * Removes the row whose id equals the entity's id.
     */
    public synchronized static void delete(AppEntity app, boolean forced) {
        try {
            SQLiteDatabase db = DbHelper.i().getWritableDatabase();
            db.delete(TABLE_NAME, COL_ID + " = ?",
                    new String[]{String.valueOf(app.getId())});
        } catch (Exception e) {
            LogHelper.logx(e);
        }

    }

    public synchronized static void delete(AppEntity app) {
        delete(app, true);
    }

    /**
     * Finds the package first and then deletes by that row's id, so a null or unknown package
     * deletes nothing; if several rows share the package, only the first one found is removed.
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
     * The column name is pasted into the selection while value is bound as the ? argument, so
     * column must be a real column name. Only the first matching row is read, and null is returned
     * when none match.
     */
    public synchronized static AppEntity getOne(String column, String value) {
        AppEntity app = null;
        // The database is opened before the try, so a failure to open it reaches the caller
        // instead of being logged.
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();

        try {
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
        SQLiteDatabase db = DbHelper.i().getReadableDatabase();

        try {
            // The id is bound as text; the column's integer affinity turns "5" into 5, so it
            // matches the row with id 5.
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

        // A null name returns null without running a query.
        if (packageName != null) {
            result = getOne(COL_PACKAGE, packageName);
        }

        return result;
    }

    /**
     * On first use, seeds the table with every user app whose package starts with "com.privenex.".
     * The flag is set only after seeding finishes, so an exception before that point means seeding
     * is retried on the next call, and exists() prevents duplicates. Once the flag is set, deleted
     * entries are not seeded again.
     */
    public synchronized static List<AppEntity> getAll() {
        List<AppEntity> result = new ArrayList<AppEntity>();

        try {
            if(!SettingsHelper.i().getDbInitialized()) {
                List<String> apps = SystemUtil.getUserApps(App.getContext(), true);

                for (String app : apps) {
                    if (app.startsWith("com.privenex.")) {
                        add(new AppEntity(app));
                    }
                }
                SettingsHelper.i().setDbInitialized(true);
            }



            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            String selectQuery = "SELECT  * FROM " + TABLE_NAME;
            // There is no ORDER BY, so rows come back in the order SQLite returns them.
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

            // Counts by opening a cursor over every row.
            result = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            LogHelper.logx(e);
        }

        return result;
    }


    public synchronized static boolean colExists(String column, String value) {
        boolean result = false;

        try {
            SQLiteDatabase db = DbHelper.i().getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, null, column + "=?", new String[]{value}, null, null, null);

            // true when one or more rows match; an error also gives false.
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
