/*
 * Tests the multi-process preferences helper through a subclass that names its store and types
 * three keys: sub-keys are kept apart from their key and from each other, listeners hear puts only
 * while registered, and exported values import into another store with their types.
 */
package com.privenex.taflib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasePrefsHelperMultiProcessTest {

    static class Prefs extends BasePrefsHelperMultiProcess {
        final String mName;

        Prefs(Context context, String name) {
            super(context);
            mName = name;
            // "time" is typed TYPE_STRING, yet the export test puts a long in it and expects
            // getLong on the copy to return the same 1234567890123.
            setPrefType("flag", TYPE_BOOLEAN);
            setPrefType("count", TYPE_INT);
            setPrefType("time", TYPE_STRING);
        }

        @Override
        protected String getSharedPreferencesName() {
            return mName;
        }
    }

    private Context mContext;
    private Prefs mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = new Prefs(mContext, "prefs");
    }

    @Test
    public void subKeysAreStoredApartFromTheKeyAndEachOther() {
        mPrefs.put("essential", "proc:a", true);

        assertTrue(mPrefs.getBoolean("essential", "proc:a", false));
        // Only sub-key "proc:a" was written, so another sub-key or no sub-key must give the
        // default false, and contains must say no for "proc:b".
        assertFalse(mPrefs.getBoolean("essential", "proc:b", false));
        assertFalse(mPrefs.getBoolean("essential", false));
        assertTrue(mPrefs.contains("essential", "proc:a"));
        assertFalse(mPrefs.contains("essential", "proc:b"));
    }

    @Test
    public void listenersAreToldOfEachPutUntilRemoved() {
        final List<String> keys = new ArrayList<>();
        BasePrefsHelperMultiProcess.PrefsListener listener = new BasePrefsHelperMultiProcess.PrefsListener() {
            @Override
            public void onPrefChanged(String key) {
                keys.add(key);
            }
        };
        mPrefs.addPrefsListener(listener);
        mPrefs.put("flag", true);
        mPrefs.put("count", 3);
        // Removing the listener before the third put is why only two keys, in put order, are
        // expected.
        mPrefs.removePrefsListener(listener);
        mPrefs.put("flag", false);

        assertEquals(2, keys.size());
        assertEquals("flag", keys.get(0));
        assertEquals("count", keys.get(1));
    }

    @Test
    public void exportedValuesImportIntoAnotherStoreWithTheirTypes() {
        mPrefs.put("flag", true);
        mPrefs.put("count", 7);
        mPrefs.put("time", 1234567890123L);
        mPrefs.put("essential", "proc", true);
        SharedPreferences other = mContext.getSharedPreferences("other", Context.MODE_PRIVATE);
        mPrefs.exportPrefs(other);

        Prefs copy = new Prefs(mContext, "copy");
        // Imports under the names the export wrote, so the sub-keyed "essential" entry must come
        // back under its key and sub-key for the last assertion to pass.
        for (String key : other.getAll().keySet()) {
            copy.importPref(key, other);
        }

        assertTrue(copy.getBoolean("flag", false));
        assertEquals(7, copy.getInt("count", 0));
        assertEquals(1234567890123L, copy.getLong("time", 0));
        assertTrue(copy.getBoolean("essential", "proc", false));
    }

    @Test
    public void importingAKeyTheSourceLacksKeepsTheCurrentValue() {
        mPrefs.put("count", 5);
        // The "empty" store has no "count", so importing from it must keep the 5 put before rather
        // than reset it.
        mPrefs.importPref("count", mContext.getSharedPreferences("empty", Context.MODE_PRIVATE));

        assertEquals(5, mPrefs.getInt("count", 0));
    }
}
