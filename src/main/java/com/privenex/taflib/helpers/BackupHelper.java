package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Backs up a database file and a preferences store into a folder of the app's storage directory
 * (StorageHelper) and imports them back. A database import copies the rows of the given tables
 * into the app's current database, so its own schema and version stay.
 */
public class BackupHelper {
    /** A table and the columns that an import copies. */
    public static class TableSchema {
        public String mTable;
        public String[] mColumns;

        public TableSchema(String table, String[] columns) {
            mTable = table;
            mColumns = columns;
        }
    }

    private static File getBackupDir(Context ctx, String folder) {
        return new File(StorageHelper.getStorageDir(AppHelper.getAppName(ctx)), folder);
    }

    private static File getPrefsFile(Context ctx, String name) {
        return new File(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
    }

    /** The store the preferences pass through on their way to and from the backup file. */
    private static String getTempPrefsName(BasePrefsHelperMultiProcess prefs) {
        return prefs.getName() + "_backup";
    }

    private static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean exportDatabase(Context ctx, String folder, String dbName) {
        try {
            File dir = getBackupDir(ctx, folder);
            dir.mkdirs();
            copyFile(ctx.getDatabasePath(dbName), new File(dir, dbName));
            return true;
        } catch (Exception ex) {
            LogHelper.logx(ex);
            return false;
        }
    }

    public static boolean exportSharedPreferences(Context ctx, String folder, BasePrefsHelperMultiProcess prefs) {
        try {
            String tempName = getTempPrefsName(prefs);
            SharedPreferences temp = ctx.getSharedPreferences(tempName, Context.MODE_MULTI_PROCESS);
            temp.edit().clear().commit();
            prefs.exportPrefs(temp);

            File dir = getBackupDir(ctx, folder);
            dir.mkdirs();
            copyFile(getPrefsFile(ctx, tempName), new File(dir, prefs.getName() + ".xml"));
            return true;
        } catch (Exception ex) {
            LogHelper.logx(ex);
            return false;
        }
    }

    public static boolean checkImportDbExists(Context ctx, String folder, String dbName) {
        return new File(getBackupDir(ctx, folder), dbName).exists();
    }

    public static boolean checkImportPrefsExist(Context ctx, String folder, String prefsName) {
        return new File(getBackupDir(ctx, folder), prefsName + ".xml").exists();
    }

    /**
     * Replaces the rows of each listed table of the app's database by those of the backup, column
     * by listed column, all in one transaction.
     */
    public static boolean importDatabase(Context ctx, String folder, String dbName, TableSchema[] schema) {
        File backup = new File(getBackupDir(ctx, folder), dbName);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("ATTACH DATABASE ? AS backup", new Object[]{backup.getPath()});
            db.beginTransaction();
            try {
                for (TableSchema table : schema) {
                    String columns = TextUtils.join(",", table.mColumns);
                    db.delete(table.mTable, null, null);
                    db.execSQL("INSERT INTO main." + table.mTable + " (" + columns + ") SELECT "
                            + columns + " FROM backup." + table.mTable);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.execSQL("DETACH DATABASE backup");
            }
            return true;
        } catch (Exception ex) {
            LogHelper.logx(ex);
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /** Imports each backed-up preference into the store, except the keys of skipList. */
    public static boolean importSharedPreferences(Context ctx, String folder, BasePrefsHelperMultiProcess prefs, List<String> skipList) {
        try {
            String tempName = getTempPrefsName(prefs);
            File tempFile = getPrefsFile(ctx, tempName);
            tempFile.getParentFile().mkdirs();
            copyFile(new File(getBackupDir(ctx, folder), prefs.getName() + ".xml"), tempFile);

            // MODE_MULTI_PROCESS reloads the store when its file changed underneath.
            SharedPreferences temp = ctx.getSharedPreferences(tempName, Context.MODE_MULTI_PROCESS);
            for (String key : temp.getAll().keySet()) {
                if (!skipList.contains(key)) {
                    prefs.importPref(key, temp);
                }
            }
            return true;
        } catch (Exception ex) {
            LogHelper.logx(ex);
            return false;
        }
    }
}
