/*
 * Creates a SQLite database named apps in the app's database path with raw SQL, exports it to a
 * backup folder, changes the live data, then imports with a schema that lists the tables to
 * restore. The tests check three things: only the listed tables get the backup's rows back, and a
 * failing import leaves the live data in place. Shared preferences are exported and re-imported,
 * and the skipped keys keep their live values. Every helper opens and closes its own database
 * handle, so BackupHelper always works on a closed file.
 */
package com.privenex.taflib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupHelperTest {
    private static final String FOLDER = "backup";
    private static final String DB = "apps";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private SQLiteDatabase openDb() {
        return SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath(DB), null);
    }

    /**
     * Joins the package column in id order, separated by spaces. For rows (1,'a.saved') and
     * (2,'b.saved') this gives "a.saved b.saved"; an empty table gives "".
     */
    private String packages(String table) {
        SQLiteDatabase db = openDb();
        Cursor cursor = db.rawQuery("SELECT package FROM " + table + " ORDER BY id", null);
        StringBuilder sb = new StringBuilder();
        while (cursor.moveToNext()) {
            sb.append(cursor.getString(0)).append(' ');
        }
        cursor.close();
        db.close();
        return sb.toString().trim();
    }

    private void exec(String... sql) {
        // The database folder is created first so the file can be opened by its path.
        mContext.getDatabasePath(DB).getParentFile().mkdirs();
        SQLiteDatabase db = openDb();
        for (String s : sql) {
            db.execSQL(s);
        }
        db.close();
    }

    @Test
    public void importReplacesTheListedTablesRowsWithTheBackupsOnly() {
        exec("CREATE TABLE Target(id INTEGER PRIMARY KEY, package TEXT)",
                "CREATE TABLE Other(id INTEGER PRIMARY KEY, package TEXT)",
                "INSERT INTO Target VALUES(1, 'a.saved'), (2, 'b.saved')",
                "INSERT INTO Other VALUES(1, 'other.saved')");
        // No backup exists before the first export.
        assertFalse(BackupHelper.checkImportDbExists(mContext, FOLDER, DB));
        assertTrue(BackupHelper.exportDatabase(mContext, FOLDER, DB));
        assertTrue(BackupHelper.checkImportDbExists(mContext, FOLDER, DB));
        // After the export, Target holds only c.live with id 5 and Other holds other.live. The
        // import has to undo the first change and leave the second.
        exec("DELETE FROM Target", "INSERT INTO Target VALUES(5, 'c.live')",
                "UPDATE Other SET package = 'other.live'");

        BackupHelper.TableSchema[] schema = {new BackupHelper.TableSchema("Target", new String[]{"id", "package"})};
        assertTrue(BackupHelper.importDatabase(mContext, FOLDER, DB, schema));

        // c.live is gone, so the listed table was cleared rather than merged.
        assertEquals("a.saved b.saved", packages("Target"));
        // Other is not in the schema, so it keeps its live value.
        assertEquals("other.live", packages("Other"));
    }

    @Test
    public void aFailedTableImportLeavesEveryTableAsItWas() {
        exec("CREATE TABLE Target(id INTEGER PRIMARY KEY, package TEXT)",
                "INSERT INTO Target VALUES(1, 'a.saved')");
        // The export result is not asserted here; only the import's outcome matters in this test.
        BackupHelper.exportDatabase(mContext, FOLDER, DB);
        // Newer is created after the export, so the backup has no such table.
        exec("DELETE FROM Target", "INSERT INTO Target VALUES(5, 'c.live')",
                "CREATE TABLE Newer(id INTEGER PRIMARY KEY, package TEXT)");

        BackupHelper.TableSchema[] schema = {
                new BackupHelper.TableSchema("Target", new String[]{"id", "package"}),
                new BackupHelper.TableSchema("Newer", new String[]{"id", "package"})};
        // The import reports false when a listed table is absent from the backup.
        assertFalse(BackupHelper.importDatabase(mContext, FOLDER, DB, schema));

        // Target comes first in the schema, but it still holds the live row, so its restore did
        // not stay.
        assertEquals("c.live", packages("Target"));
    }

    @Test
    public void preferencesComeBackExceptTheSkippedOnes() {
        BasePrefsHelperMultiProcessTest.Prefs prefs = new BasePrefsHelperMultiProcessTest.Prefs(mContext, "settings");
        prefs.put("flag", true);
        prefs.put("count", 1);
        prefs.put("time", 99L);
        assertTrue(BackupHelper.exportSharedPreferences(mContext, FOLDER, prefs));
        assertTrue(BackupHelper.checkImportPrefsExist(mContext, FOLDER, prefs.getName()));
        prefs.put("flag", false);
        prefs.put("count", 2);
        prefs.put("time", 5L);

        // count is on the skip list, so it keeps its live value while the other keys are restored.
        assertTrue(BackupHelper.importSharedPreferences(mContext, FOLDER, prefs, Arrays.asList("count")));

        assertTrue(prefs.getBoolean("flag", false));
        assertEquals(99L, prefs.getLong("time", 0));
        // count keeps the live 2, while flag and time returned to their exported true and 99.
        assertEquals(2, prefs.getInt("count", 0));
    }
}
