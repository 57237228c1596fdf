package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.privenex.taflib.types.WeakArrayList;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed preferences store that every process of the app can read: the file is opened with
 * MODE_MULTI_PROCESS on each access (so changes made by another process are reloaded) and written
 * with commit(). Longs are kept as strings. Listeners are told on each put.
 */
public abstract class BasePrefsHelperMultiProcess {
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_STRING = 2;

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected Context mContext;
    private Map<String, Integer> mPrefTypes = new HashMap<>();
    private WeakArrayList<PrefsListener> mListeners = new WeakArrayList<>();

    public BasePrefsHelperMultiProcess(Context context) {
        mContext = context;
    }

    protected abstract String getSharedPreferencesName();

    public String getName() {
        return getSharedPreferencesName();
    }

    /**
     * The helper's own store, kept apart from the plain preferences file of the same name: a
     * settings screen binds its widgets to that file and copies changes from it with importPref.
     */
    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(getSharedPreferencesName() + "_mp", Context.MODE_MULTI_PROCESS);
    }

    /** The type decides how importPref reads the key from another store. */
    public void setPrefType(String key, int type) {
        mPrefTypes.put(key, type);
    }

    private static String subKey(String key, String subKey) {
        return key + "_" + subKey;
    }

    public void addPrefsListener(PrefsListener listener) {
        mListeners.addUnique(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(String key) {
        for (PrefsListener listener : mListeners) {
            listener.onPrefChanged(key);
        }
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public boolean getBoolean(String key, String subKey, boolean def) {
        return getBoolean(subKey(key, subKey), def);
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public long getLong(String key, long def) {
        String value = prefs().getString(key, null);
        return value == null ? def : Long.parseLong(value);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public boolean contains(String key, String subKey) {
        return prefs().contains(subKey(key, subKey));
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
        notifyListeners(key);
    }

    public void put(String key, String subKey, boolean value) {
        put(subKey(key, subKey), value);
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
        notifyListeners(key);
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
        notifyListeners(key);
    }

    /** Copies every stored value into the given store. */
    public void exportPrefs(SharedPreferences dest) {
        SharedPreferences.Editor editor = dest.edit();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        editor.commit();
    }

    /**
     * Stores the key's value from the given store, read as its registered type (a key without one
     * keeps the type it has there). Does nothing when the store lacks the key.
     */
    public void importPref(String key, SharedPreferences src) {
        if (!src.contains(key)) {
            return;
        }
        Integer type = mPrefTypes.get(key);
        Object value = src.getAll().get(key);
        if (type != null && type == TYPE_BOOLEAN || type == null && value instanceof Boolean) {
            put(key, src.getBoolean(key, false));
        } else if (type != null && type == TYPE_INT || type == null && value instanceof Integer) {
            put(key, src.getInt(key, 0));
        } else if (type != null && type == TYPE_STRING || type == null && value instanceof String) {
            put(key, src.getString(key, null));
        }
    }

    /** Shows the stored value as summary: a list preference shows the entry of that value. */
    public void updatePreferenceSummary(Context context, Preference pref, String key) {
        String value = getString(key, null);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            int index = listPref.findIndexOfValue(value);
            pref.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
        } else {
            pref.setSummary(value);
        }
    }
}
