/*
 * Covers the three app tables (custom, exception and persistent) through their static helpers on a
 * Robolectric SQLite database, with every test starting from AppTestUtil.freshApp(). The tests fix
 * these rules: a package is stored once, a row can be deleted by its loaded entity or by package
 * name, the exception list is seeded when certain apps are installed, and opening a version-1
 * database file adds the persistent table without losing existing rows.
 */
package com.privenex.hibernatos.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.hibernatos.testing.AppTestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDBTest {

    @Before
    public void setUp() {
        AppTestUtil.freshApp();
    }

    @Test
    public void customListKeepsEachPackageOnceAndDeletesTheLoadedRow() {
        // The same package is added alone and then again inside a list of two, and the count is 2,
        // so the duplicate is skipped while the new package in the batch is still stored.
        CustomAppDB.add(new AppEntity("com.example.a"));
        CustomAppDB.add(Arrays.asList(new AppEntity("com.example.a"), new AppEntity("com.example.b")));
        assertEquals(2, CustomAppDB.getCount());

        // getAll() is expected to list "a" before "b", so index 1 deletes "b" through its loaded
        // entity; deleting a package that was never stored must change nothing.
        CustomAppDB.delete(CustomAppDB.getAll().get(1));
        CustomAppDB.delete("com.example.unknown");
        assertTrue(CustomAppDB.exists("com.example.a"));
        assertFalse(CustomAppDB.exists("com.example.b"));
        assertEquals(1, CustomAppDB.getCount());
    }

    @Test
    public void exceptionsAreSeededWithTheMakersAppsOnlyOnce() {
        // Of the two installed packages, only the first ends up in the exception list, and it is
        // there exactly once.
        AppTestUtil.install("com.privenex.other", "Other", 0);
        AppTestUtil.install("com.example.notes", "Notes", 0);
        assertEquals(1, ExceptionAppDB.getAll().size());
        assertTrue(ExceptionAppDB.exists("com.privenex.other"));

        // Deleting by package name empties the seeded list, so seeded rows can be removed like
        // user-added ones.
        ExceptionAppDB.delete("com.privenex.other");
        assertEquals(0, ExceptionAppDB.getAll().size());
    }

    @Test
    public void upgradeFromVersionOneAddsThePersistentTableAndKeepsTheLists() {
        // A version-1 file is written by hand with only the custom and exception tables and one
        // custom row, placed where DbHelper looks for its database.
        Context context = RuntimeEnvironment.getApplication();
        File path = context.getDatabasePath(DbHelper.DATABASE_NAME);
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL(CustomAppDB.getCreateQuery());
        old.execSQL(ExceptionAppDB.getCreateQuery());
        ContentValues values = new ContentValues();
        values.put("package", "com.example.a");
        old.insert(CustomAppDB.TABLE_NAME, null, values);
        old.setVersion(1);
        old.close();

        // This first helper call opens the old file through DbHelper, so the upgrade has to create
        // the persistent table before the insert, and the custom row written by hand must still be
        // there.
        PersistentAppDB.add(new AppEntity("com.example.b"));
        assertTrue(PersistentAppDB.exists("com.example.b"));
        assertTrue(CustomAppDB.exists("com.example.a"));
        PersistentAppDB.deleteAll();
        assertEquals(0, PersistentAppDB.getCount());
    }
}
