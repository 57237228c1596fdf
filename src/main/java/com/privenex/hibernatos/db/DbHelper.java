/*
 * Gives access to the app's SQLite database through one lazily created SQLiteOpenHelper. The
 * helper creates the three app tables when the database is first made and hands version upgrades
 * to each table class. reloadInstance lets callers drop and rebuild the helper, e.g. after the
 * database file has been replaced.
 */
package com.privenex.hibernatos.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.hibernatos.App;

public class DbHelper extends SQLiteOpenHelper {
    private static DbHelper sInstance;
    private Context mContext;

    public static String TAG = DbHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "hibernator";
    public static final int DATABASE_VERSION = 2;

    private DbHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = ctx;
    }

    /**
     * Creates the helper from App.getContext() on first call; constructing it does not open the
     * database, which happens on the first getReadableDatabase or getWritableDatabase.
     */
    public static DbHelper i(){
        synchronized (DbHelper.class){
            if(sInstance == null) {
                sInstance = new DbHelper(App.getContext());
            }

            return sInstance;
        }
    }

    /**
     * Does nothing when no helper exists yet; otherwise closes it and builds a new one, so the
     * next access reopens the file.
     */
    public static void reloadInstance(){
        synchronized (DbHelper.class) {
            if(sInstance != null){
                sInstance.release();
                sInstance=null;
                System.gc();

                i();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CustomAppDB.getCreateQuery());
        sqLiteDatabase.execSQL(ExceptionAppDB.getCreateQuery());
        sqLiteDatabase.execSQL(PersistentAppDB.getCreateQuery());
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The table upgrade hooks run only when the version grows, e.g. from 1 to 2.
        if(newVersion > oldVersion) {
            CustomAppDB.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
            ExceptionAppDB.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
            PersistentAppDB.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    public void release() {
        synchronized (this){
            close();
        }
    }

}
