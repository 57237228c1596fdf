/*
 * Gives typed access to the app's settings, kept in one shared-preferences file through a base
 * class that handles access from several processes. The constructor registers a value type for
 * each key with setPrefType, and callers use the single instance returned by i(). Each getter
 * passes a fallback that is returned when the key has no value. loadDefaultPrefs writes a starting
 * value for most settings and marks first-run setup as done. A few methods pass an extra string, a
 * process name or an action number, so that several booleans can be kept under one key constant.
 */
package com.privenex.hibernatos.prefs;

import android.content.Context;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LocaleHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.Arrays;
import java.util.List;

public class SettingsHelper  extends BasePrefsHelperMultiProcess  {

    /**
     * Created on the first call to i() and reused after that.
     */
    private static SettingsHelper sInstance = null;
    public static String TAG = SettingsHelper.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "prefs";

    // Stored in int type
    public static String KEY_PREF_FIRST_TIME = "prefFirstTime";
    public static String KEY_PREF_APP_UPGRADED = "prefAppUpgraded";
    public static String KEY_PREF_UI_FIRST_TIME = "prefUiFirstTime";
    public static String KEY_PREF_VERSION_CODE = "prefVersionCode";
    /**
     * Used together with an action number, so each action keeps its own consumed flag.
     */
    public static String KEY_PREF_ACTION_CONSUMED = "prefActionConsumed";

    public static String KEY_PREF_FIRST_TIME_START_SERVER = "prefFirstTimeStartServer";
    public static String KEY_PREF_CLOSE_SYSTEM_APPS = "prefCloseSystemApps";
    public static String KEY_PREF_CLOSE_USER_APPS = "prefCloseUserApps";
    public static String KEY_PREF_ACTIVATE_SERVER = "prefActivateServer";
    public static String KEY_PREF_CLOSE_ALL = "prefCloseAll";
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_DB_INITIALIZED = "prefDbInitialized";
    public static String KEY_PREF_SHOW_NOTIFICATION = "prefShowNotification";
    public static String KEY_PREF_AUTOMATIC_ACTION = "prefAutomaticAction";
    public static String KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST = "preAddNewAppsToCustomList";
    public static String KEY_PREF_SLEEP_SHORTCUT_ACQUIRED_ADMIN_PERM = "prefSleepShortcutAcquiredAdminPerm";
    public static String KEY_PREF_SAVED_SCREEN_TIMEOUT = "prefSavedScreenTimeout";
    public static String KEY_PREF_SUGGESTED_ALTERNATIVE_SCREEN_OFF_MODE = "prefSuggestedAlternativeScreenOffMode";
    public static String KEY_PREF_LOCK_SETTINGS_REQUESTED = "prefLockSettingsRequested";
    public static String KEY_PREF_AUTO_HIBERNATION_THROTTLE = "prefAutoHibernationThrottle";
    public static String KEY_PREF_LAST_AUTO_HIBERNATION_TIME = "prefLastAutoHibernationTime";
    public static String KEY_PREF_EXPAND_SELECTION_LIST = "prefExpandSelectionList";
    public static String KEY_PREF_EXPAND_LAUNCHED_LIST = "prefExpandLaunchedList";
    public static String KEY_PREF_EXPAND_HIBERNATED_LIST = "prefExpandHibernatedList";
    public static String KEY_PREF_EXPAND_PERSISTENT_LIST = "prefExpandPersistentList";

    public static String KEY_PREF_RESTORE = "prefRestore";
    public static String KEY_PREF_BACKUP = "prefBackup";

    /**
     * Combined with a process name, so each process gets its own essential flag.
     */
    public static String KEY_PREF_IS_ESSENTIAL_PROCESS = "prefIsEssentialProcess";

    public static String KEY_PREF_SERVER_RUNNING = "prefServerRunning";

    /**
     * The first-run flag is stored as an int, and only this exact value means setup has run. Any
     * other stored value means first run, and so does a missing key, which reads as 0.
     */
    int NOT_FIRST_TIME_SIGNATURE = 777;

    /**
     * Each setPrefType call pairs a key with the value type the base class uses for it when
     * several processes share the preferences. The keys used only with an extra string, and the
     * restore and backup keys, are not registered here.
     */
    public SettingsHelper(Context context) {
        super(context);
        // register prefs types to manage multi-process mode
        setPrefType(KEY_PREF_FIRST_TIME, TYPE_INT);
        setPrefType(KEY_PREF_APP_UPGRADED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_UI_FIRST_TIME, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_VERSION_CODE, TYPE_INT);
        setPrefType(KEY_PREF_ACTION_CONSUMED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_LANGUAGE, TYPE_STRING);
        setPrefType(KEY_PREF_THEME, TYPE_STRING);
        setPrefType(KEY_PREF_FIRST_TIME_START_SERVER, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_CLOSE_SYSTEM_APPS, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_CLOSE_USER_APPS, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_ACTIVATE_SERVER,TYPE_BOOLEAN );
        setPrefType(KEY_PREF_SERVER_RUNNING,TYPE_BOOLEAN );
        setPrefType(KEY_PREF_CLOSE_ALL, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_DB_INITIALIZED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SHOW_NOTIFICATION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_AUTOMATIC_ACTION, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SLEEP_SHORTCUT_ACQUIRED_ADMIN_PERM, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_SAVED_SCREEN_TIMEOUT, TYPE_INT);
        setPrefType(KEY_PREF_SUGGESTED_ALTERNATIVE_SCREEN_OFF_MODE, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_LOCK_SETTINGS_REQUESTED, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_AUTO_HIBERNATION_THROTTLE, TYPE_STRING);
        setPrefType(KEY_PREF_LAST_AUTO_HIBERNATION_TIME, TYPE_STRING);
        setPrefType(KEY_PREF_EXPAND_SELECTION_LIST, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_EXPAND_LAUNCHED_LIST, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_EXPAND_HIBERNATED_LIST, TYPE_BOOLEAN);
        setPrefType(KEY_PREF_EXPAND_PERSISTENT_LIST, TYPE_BOOLEAN);
    }



    /**
     * The lock on the class lets only one thread create the instance when several make the first
     * call at the same time. The instance is built from the application context from App, not from
     * the caller's context.
     */
    public static SettingsHelper i() {
        synchronized (SettingsHelper.class) {
            if (sInstance == null) {
                sInstance = new SettingsHelper(App.getContext());
            }
            return sInstance;
        }
    }

    /**
     * Returns false for a process that has never been recorded.
     */
    public  boolean isEssentialProcess(String processName) {
        return getBoolean(KEY_PREF_IS_ESSENTIAL_PROCESS, processName, false);
    }

    public  void setEssentialProcess(String processName, boolean essential) {
        put(KEY_PREF_IS_ESSENTIAL_PROCESS, processName, essential);
    }

    /**
     * Returns true when any entry exists for the process, whether it is true or false. This tells
     * "recorded as not essential" apart from "never recorded", which isEssentialProcess cannot do.
     */
    public boolean findProcess(String processName) {
        return contains(KEY_PREF_IS_ESSENTIAL_PROCESS, processName);
    }

    /**
     * The action number becomes its decimal string, so 3 becomes "3", and it is passed as the
     * first argument, ahead of the key constant.
     */
    public  boolean getActionConsumed(int action) {
        return getBoolean(action + "", KEY_PREF_ACTION_CONSUMED, false);
    }

    public void setActionConsumed(int action, boolean consumed) {
        put(action + "", KEY_PREF_ACTION_CONSUMED, consumed);
    }

    public boolean getCloseSystemApps() {
        return getBoolean(KEY_PREF_CLOSE_SYSTEM_APPS, false);
    }

    public  boolean getCloseUserApps() {
        // Closing user apps is on unless it has been set, while closing system apps is off.
        return getBoolean(KEY_PREF_CLOSE_USER_APPS, true);
    }

    public  String getTheme() {
        return getString(KEY_PREF_THEME, ThemeValues.LIGHT_1);
    }

    public  void setTheme(String themeKey) {
        put(KEY_PREF_THEME, themeKey);
    }

    /**
     * -1 means no screen timeout has been saved, and loadDefaultPrefs writes -1 as well.
     */
    public  int getSavedScreenTimeout() {
        return getInt(KEY_PREF_SAVED_SCREEN_TIMEOUT, -1);
    }

    public  void setSavedScreenTimeout(int timeout){
        put(KEY_PREF_SAVED_SCREEN_TIMEOUT, timeout);
    }

    public  void setSuggestedAlternativeScreenOffMode(boolean set){
        put(KEY_PREF_SUGGESTED_ALTERNATIVE_SCREEN_OFF_MODE, set);
    }

    public  void setCloseUserApps(boolean bool) {
        put(KEY_PREF_CLOSE_USER_APPS, bool);
    }

    public  void setCloseSystemApps(boolean bool) {
        put(KEY_PREF_CLOSE_SYSTEM_APPS, bool);
    }

    public  boolean getCloseAll() {
        return getBoolean(KEY_PREF_CLOSE_ALL, true);
    }

    public  void setCloseAll(boolean bool) {
        put(KEY_PREF_CLOSE_ALL, bool);
    }

    public  void setDbInitialized(boolean bool) {
        put(KEY_PREF_DB_INITIALIZED, bool);
    }

    public  boolean getDbInitialized() {
        return getBoolean(KEY_PREF_DB_INITIALIZED, false);
    }

    public boolean getAutomaticAction() {
        return getBoolean(KEY_PREF_AUTOMATIC_ACTION, false);
    }

    public void setAutomaticAction(boolean bool) {
        put(KEY_PREF_AUTOMATIC_ACTION, bool);
    }

    public boolean getAddNewAppsToCustomList() {
        return getBoolean(KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST, false);
    }

    public void setAddNewAppsToCustomList(boolean bool) {
        put(KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST, bool);
    }

    public void setShowNotification(boolean bool) {
        put(KEY_PREF_SHOW_NOTIFICATION, bool);
    }

    public boolean getShowNotification() {
        return getBoolean(KEY_PREF_SHOW_NOTIFICATION, true);
    }


    public  void setVersionCode(int versionCode) {
        put(KEY_PREF_VERSION_CODE, versionCode);
    }

    public  int getVersionCode() {
        // 0 means no version code has been stored yet.
        return getInt(KEY_PREF_VERSION_CODE, 0);
    }

    public  void setLanguage(String language) {
        put(KEY_PREF_LANGUAGE, language);
    }

    public  String getLanguage(){
        // Falls back to the device locale's language as it is, even when the app does not list it,
        // unlike getDefaultLanguage.
        return getString(KEY_PREF_LANGUAGE, LocaleHelper.getLanguage());
    }


    public boolean getIsAppUpgraded() {
        return getBoolean(KEY_PREF_APP_UPGRADED, false);
    }

    public void setIsAppUpgraded(boolean bool){
        put(KEY_PREF_APP_UPGRADED, bool);
    }


    /**
     * Example: a device locale of "fr" is returned only if "fr" appears in the prefLanguageValues
     * resource array. Otherwise the result is "en".
     */
    public String getDefaultLanguage(){
        // if there is a language supported then return it else return English
        String defLocal = LocaleHelper.getLanguage();
        List<String> supprotedLangs = Arrays.asList(mContext.getResources().getStringArray(R.array.prefLanguageValues));

        defLocal = supprotedLangs.contains(defLocal) ? defLocal: "en";
        return defLocal;
    }

    /**
     * Overwrites the settings listed below with their starting values, and it also resets the
     * database-initialized flag to false. After it runs, getExpandPersistentList returns false
     * even though that getter's own fallback is true.
     */
    public  void loadDefaultPrefs() {
        LogHelper.log(TAG, "loadDefaultPrefs");

        DisplayHelper.getScreenSize(mContext);

        // Writes NOT_FIRST_TIME_SIGNATURE, so getFirstTime returns false from now on.
        setFirstTime(false);
        // Records the version code of the installed app, as reported by AppHelper.
        setVersionCode( AppHelper.getVersionCode(mContext));
        setLanguage(getDefaultLanguage());
        setTheme(ThemeValues.LIGHT_1);
        setServerActivated(false);
        setCloseUserApps(true);
        setCloseSystemApps(false);
        setCloseAll(true);
        setDbInitialized(false);
        setShowNotification(true);
        setAutomaticAction(false);
        setAddNewAppsToCustomList(false);
        setServerRunning(false);
        setSavedScreenTimeout(-1);
        setSuggestedAlternativeScreenOffMode(false);
        setLockSettingsRequested(false);
        setAutoHibernationThrottle("noDelay");
        // 0 means no automatic hibernation has been recorded yet, the same value the getter falls
        // back to.
        setLastAutoHibernationTime(0);
        setExpandHibernatedList(true);
        setExpandRunningList(true);
        setExpandPersistentList(false);
        setExpandSelectionList(true);
    }

    public boolean getFirstTime() {
        // Example: with no stored value the getter reads 0, and 0 != 777 gives true. After
        // setFirstTime(false) it reads 777 and gives false.
        return getInt(KEY_PREF_FIRST_TIME, 0) !=  NOT_FIRST_TIME_SIGNATURE;
    }

    public  void setFirstTime(boolean isFirst) {
        // Passing true writes 0, which getFirstTime reads the same way as a missing key.
        put(KEY_PREF_FIRST_TIME, isFirst ? 0 : NOT_FIRST_TIME_SIGNATURE);
    }

    public boolean getUiFirstTime(){
        // Tracked apart from getFirstTime, and loadDefaultPrefs does not reset it.
        return getBoolean(KEY_PREF_UI_FIRST_TIME, true);
    }

    public void setUiFirstTime(boolean firstTime){
        put(KEY_PREF_UI_FIRST_TIME, firstTime);
    }

    public  boolean getFirstTimeStart() {
        // we'll considered it like true if there is no value set
        return getBoolean(KEY_PREF_FIRST_TIME_START_SERVER, true);
    }

    public  void setFirstTimeStart(boolean firstTime){
        put(KEY_PREF_FIRST_TIME_START_SERVER, firstTime);
    }

    public  boolean getServerActivated() {
        return getBoolean(KEY_PREF_ACTIVATE_SERVER, false);
    }

    public  void setServerActivated(boolean bool){
        put(KEY_PREF_ACTIVATE_SERVER, bool);
    }

    public boolean getLockSettingsRequested(){
        return getBoolean(KEY_PREF_LOCK_SETTINGS_REQUESTED, false);
    }

    public void setLockSettingsRequested(boolean bool){
        put(KEY_PREF_LOCK_SETTINGS_REQUESTED, bool);
    }

    public  void setServerRunning(boolean bool) {
        put(KEY_PREF_SERVER_RUNNING, bool);
    }

    public  boolean getServerRunning() {
        return getBoolean(KEY_PREF_SERVER_RUNNING, false);
    }

    public String getAutoHibernationThrottle(){
       // The fallback "noDelay" is the same string that loadDefaultPrefs writes.
       return getString(KEY_PREF_AUTO_HIBERNATION_THROTTLE, "noDelay");
    }

    public void setAutoHibernationThrottle(String throttle){
        put(KEY_PREF_AUTO_HIBERNATION_THROTTLE, throttle);
    }

    public long getLastAutoHibernationTime(){
       // Read as a long, and 0 means no automatic hibernation time has been stored.
       return getLong(KEY_PREF_LAST_AUTO_HIBERNATION_TIME, 0L);
    }

    public void setLastAutoHibernationTime(long value){
        put(KEY_PREF_LAST_AUTO_HIBERNATION_TIME, value);
    }

    public boolean getExpandSelectionList(){
        return getBoolean(KEY_PREF_EXPAND_SELECTION_LIST, true);
    }

    public void setExpandSelectionList(boolean value){
        put(KEY_PREF_EXPAND_SELECTION_LIST, value);
    }

    public boolean getExpandRunningList(){
        // Reads the launched-list key, so "running" here and "launched" in the key name refer to
        // the same setting.
        return getBoolean(KEY_PREF_EXPAND_LAUNCHED_LIST, true);
    }

    public void setExpandRunningList(boolean value){
        put(KEY_PREF_EXPAND_LAUNCHED_LIST, value);
    }

    public boolean getExpandHibernatedList(){
        return getBoolean(KEY_PREF_EXPAND_HIBERNATED_LIST, true);
    }

    public void setExpandHibernatedList(boolean value){
        put(KEY_PREF_EXPAND_HIBERNATED_LIST, value);
    }

    public boolean getExpandPersistentList(){
        return getBoolean(KEY_PREF_EXPAND_PERSISTENT_LIST, true);
    }

    public void setExpandPersistentList(boolean value){
        put(KEY_PREF_EXPAND_PERSISTENT_LIST, value);
    }


    /**
     * The base class calls this to get the file name, so every key in this class is stored in the
     * "prefs" file.
     */
    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }
}
