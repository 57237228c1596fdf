/*
 * An Android foreground service that receives command intents, queues each one onto its own
 * background HandlerThread, and dispatches it by action string to methods that activate or
 * deactivate the service, start or stop an ActionController run, and show or hide a DimmingScreen
 * overlay. When the automatic-action preference is on, a screen-state receiver drives a small
 * state machine kept in the atomic mState. Screen-off may launch HibernateAndSleepActivity while a
 * partial wake lock is held; screen-on or unlock then resumes, cancels or releases that work. Most
 * command methods synchronize on the service instance, and the wake lock has its own mutex.
 * ProcessActionTask sets mContext and mDimmingScreen before each command is handled.
 */
package com.privenex.hibernatos.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.logic.actions.CloseAppsAction;
import com.privenex.hibernatos.logic.actions.DimmingScreen;
import com.privenex.hibernatos.permission.OverlayPermission;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.ui.HibernateAndSleepActivity;
import com.privenex.hibernatos.utils.FeatureUtil;
import com.privenex.hibernatos.utils.Util;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PhoneHelper;
import com.privenex.uitasks.UiTaskOverlay;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public  class Server extends Service implements BasePrefsHelperMultiProcess.PrefsListener {

    public static String TAG = Server.class.getSimpleName();

    /**
     * KEY_RECEIVER names the ResultReceiver extra read in onStartCommand; KEY_RESULT and KEY_ERROR
     * are the bundle keys that sendResult fills.
     */
    public static String EXTRA_ARGS = "extraArgs";
    public static String KEY_RECEIVER = "dataReceiver";
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";

    /**
     * These extra names, and the action strings below, are prefixed with the package name, so they
     * are built from App.getContext() when the class is first loaded and depend on that context
     * already being available.
     */
    public static String ARG_FROM_WIDGET = (App.getContext().getPackageName() + ".arg.fromWidget");
    public static String ARG_FROM_NOTIFICATION = (App.getContext().getPackageName() + ".arg.fromNotification");
    public static String ARG_APP = (App.getContext().getPackageName() + ".arg.app");


    /**
     * Each action string is matched with equals() in processAction. ACTION_STOP_SERVER ends in
     * "unload" and ACTION_CANCEL_ACTIONS ends in "actionCancelled", so these suffixes differ from
     * the constant names.
     */
    public static String ACTION_HIBERNATE = (App.getContext().getPackageName() + ".action.hibernate");
    public static String ACTION_STOP_ACTIONS = (App.getContext().getPackageName() + ".action.stopActions");
    public static String ACTION_IS_RUNNING = (App.getContext().getPackageName() + ".action.isRunning");
    public static String ACTION_STOP_SERVER = (App.getContext().getPackageName() + ".action.unload");
    public static String ACTION_ACTIVATE = (App.getContext().getPackageName() + ".action.activate");
    public static String ACTION_DEACTIVATE = (App.getContext().getPackageName() + ".action.deactivate");
    public static String ACTION_RECOVER = (App.getContext().getPackageName() + ".action.recover");
    public static String ACTION_SEND_LOG = (App.getContext().getPackageName() + ".action.sendLog");
    public static String ACTION_HIBERNATE_THEN_SLEEP = (App.getContext().getPackageName() + ".action.hibernateThenSleep");
    public static String ACTION_STOP_THEN_SLEEP = (App.getContext().getPackageName() + ".action.stopThenSleep");
    public static String ACTION_CANCEL_ACTIONS = (App.getContext().getPackageName() + ".action.actionCancelled");
    public static String ACTION_RELOAD_DB = (App.getContext().getPackageName() + ".action.reloadDB");
    public static String ACTION_REQUEST_RELEASE = (App.getContext().getPackageName() + ".action.requestRelease");

    /**
     * Values kept in mState and read by the screen-event code. HIBERNATING marks a manual run,
     * HIBERNATING_SLEEPING a run that ends in sleep, PREPARING the wait for
     * HibernateAndSleepActivity, and STOPPING the wait for the screen-off that follows lockNow.
     */
    static int STATE_READY = 0;
    static int STATE_HIBERNATING = 1;
    static int STATE_HIBERNATING_SLEEPING = 2;
    static int STATE_STOPPING_HIBERNATION_SLEEPING = 4;
    static int STATE_PREPARING_HIBERNATING_SLEEPING = 5;
    static int STATE_DISABLED = 6;


    /**
     * Starts as the application context in onCreate and is replaced by a localized context before
     * each command and on a language change. It is used to start activities, show toasts and build
     * notifications.
     */
    Context mContext;
    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;
    /**
     * True between a successful activateAction and the next deactivateAction. Many paths call
     * unloadAction, which stops the service, when this is false.
     */
    boolean mActivated;
    MyBroadCastReceiver mScreenStateReceiver;
    OnInstallAppReceiver mOnInstallAppReceiver;
    ActionController mActionController;
    DimmingScreen mDimmingScreen;

    /**
     * Written from the handler thread by the command methods and the screen-event code, some of
     * which do not hold the service monitor, so each read and write goes through the atomic.
     */
    AtomicInteger mState = new AtomicInteger(STATE_READY);

    /**
     * Set in init and cleared in onDestroy, but read from broadcast callbacks and postTask, hence
     * volatile. Every command and screen event runs one at a time on this single thread.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;

    /**
     * A separate lock, so wake-lock calls never need the service monitor and can be made from the
     * overlay cancel listener.
     */
    Object mWakeLockMutex = new Object();

    // ***********  Setup / Init / Shutdown

    private void init(){
        // The thread is started first, so the handler exists before onStartCommand posts any work;
        // if it fails, mAsyncHandler stays null and postTask drops every command.
        startBackgroundThread();


        mActivated = false;
        mPowerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
        mOnInstallAppReceiver = new OnInstallAppReceiver();
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs the
        // "package" scheme to match them.
        IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addDataScheme("package");
        registerReceiver(mOnInstallAppReceiver, installFilter);


        // One controller per service instance, reused for every run.
        mActionController = new ActionController();
    }

    /**
     * Reads the field under the same monitor that setupScreenReceiver and releaseScreenReceiver
     * use.
     */
    private boolean isScreenReceiverSetup(){
        synchronized(this) {
            return (mScreenStateReceiver != null);
        }
    }

    private void releaseScreenReceiver(){
        synchronized(this) {
            // An unregister failure is only logged; the field is still cleared so a later setup
            // starts fresh, and the wake lock is dropped along with the receiver.
            if (mScreenStateReceiver != null) {
                try{
                    unregisterReceiver(mScreenStateReceiver);
                }catch (Exception ex) {LogHelper.logx(ex); }

                mScreenStateReceiver = null;
                releaseWakelock();
            }
        }
    }

    private void setupScreenReceiver(){
        synchronized(this) {
            // Unregistering any previous receiver first means repeated setup calls (from
            // activateAction, hibernateThenSleepAction and the automatic-action preference) never
            // leave two receivers registered.
            if (mScreenStateReceiver != null) {
                unregisterReceiver(mScreenStateReceiver);
            }
            // SCREEN_ON and SCREEN_OFF are only delivered to receivers registered at runtime,
            // which is why this is done in code.
            final IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);

            mScreenStateReceiver = new MyBroadCastReceiver();
            registerReceiver(mScreenStateReceiver, screenFilter);
        }
    }
    private void startBackgroundThread(){
        try{
            // The looper of this thread backs mAsyncHandler, so all posted commands and screen
            // events run in order, off the main thread.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }catch (Exception ex){                         LogHelper.logx(ex);
        }

    }

    private void stopBackgroundThread(){
        try{
            if(mThread != null) {
                // quitSafely, available from API 18, lets messages that are already due finish
                // first; quit, on older releases, discards pending messages.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else mThread.quit();

                mThread = null;
            }
            // With the handler cleared, postTask and the screen receiver drop any work that
            // arrives after shutdown.
            if(mAsyncHandler != null)
                mAsyncHandler = null;
        }catch (Exception ex){                         LogHelper.logx(ex);
        }

    }

    //  **************** Broadcast Receiver


    public class MyBroadCastReceiver extends BroadcastReceiver {
        /**
         * onReceive runs on the main thread. Processing is posted to the handler thread because it
         * can block, for example the 500 ms wait in hibernateThenSleepAction. If the handler is
         * null, the event is lost.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogHelper.log(TAG, "onReceive " + intent.getAction());
            if(mAsyncHandler != null)
                mAsyncHandler.post(new Runnable() {public void run() {processScreenEvent(intent);   }});
        }

        /**
         * Runs four checks in order: timeout restore on screen-on or unlock, then the screen-off
         * branch, the screen-on branch and the unlock branch. A single intent enters only one of
         * the last three.
         */
        void processScreenEvent(final Intent intent){

            LogHelper.log(TAG, "processScreenEvent start");
            LogHelper.log(TAG, "mState " + mState.get());



            if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    ||intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Screen-on or unlock puts back any screen timeout that ScreenManager changed,
                // before any other step.
                ScreenManager.i().restoreScreenTimeout();
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                if(mDimmingScreen.isShown())
                    mDimmingScreen.hide();

                // A run still active at screen-off is cancelled silently on a later handler turn.
                // The wake lock taken first keeps the CPU awake until that task runs;
                // stopHibernationAction then releases it in its finally block.
                if (mActionController.isRunning()) {
                    //** Prevent sleep

                    acquireWakeLock();

                    // process action asynchronously

                    postTask(new Runnable() {public void run() {
                        stopHibernationAction(true);
                        mState.set(STATE_READY);
                    }});
                    return;

                } else if (mState.get() == STATE_STOPPING_HIBERNATION_SLEEPING) {
                    // A screen-off while STOPPING, such as the one caused by lockNow in
                    // stopThenSleepAction, completes that sequence.
                    mState.set(STATE_READY);
                } else if (SettingsHelper.i().getAutomaticAction()
                        ) {
                    /*
                     * If automatic action is on, don't allow the phone to sleep
                     * then lock the screen
                     */
                    if (ServerManager.isAutoActionActivated()
                            && mState.get() == STATE_READY) {
                        // An automatic run starts only from READY and only when ServerManager
                        // reports auto action activated. The wake lock stays held while
                        // requestHibernationAndSleep launches its activity, and the return skips
                        // the screen-on checks.
                        acquireWakeLock();
                        requestHibernationAndSleep();
                        return;

                    } else {
                        // Any other state is forced back to READY, so a stale value cannot block
                        // the next screen-off.
                        mState.set(STATE_READY);
                    }

                }
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // PREPARING means HibernateAndSleepActivity was launched but the screen came back
                // on. Work resumes here only when the keyguard is down; otherwise the USER_PRESENT
                // branch resumes it after unlock.
                if(mState.get() == STATE_PREPARING_HIBERNATING_SLEEPING ){
                    //** User was interrupted before the screen was turned off
                    //** reinitiate the action
                    if(!Util.isScreenLocked()) {
                        hibernateThenSleepAction();
                    }
                } else if (mState.get() == STATE_HIBERNATING_SLEEPING
                        || mState.get() == STATE_STOPPING_HIBERNATION_SLEEPING
                        ) {
                    //** Sleep in progress: nothing to do here

                }else {
                    //** Screen turned on.
                    // Task can't continue. Server is released to handle other actions.
                    // If auto action is on, back here when the screen is turned off then a new task may begin
                    if(mDimmingScreen.isShown()) {
                        //** dimming screen cancel on
                        //** back from ACTION_SCREEN_ON when dimming screen is shown.
                        mDimmingScreen.hide();
                    }

                    // Resets to READY, drops the wake lock, removes the screen receiver when auto
                    // action is off, and stops the service when it is not activated.
                    requestServerRelease(true);
                }
            }

            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                // Covers the case the SCREEN_ON branch skipped because the screen was still
                // locked.
                if(mState.get() == STATE_PREPARING_HIBERNATING_SLEEPING ){
                    //** User interrupted some dimming screen in progress
                    //** reinitiate the action
                    //** Avoid taking a different action by assuming that user wants to hibernate sleep first
                    hibernateThenSleepAction();
                }
            }
        }

    }
    //************* load / unload

    public boolean unloadAction(Intent intent, ResultReceiver receiver){
        // Tears down overlay listeners, the wake lock, any running controller and both receivers,
        // then calls stopSelf; onDestroy later stops the thread. mActivated and the stored
        // preferences are left as they are; deactivateAction clears them before calling this.
        // Returns false only if a step throws.
        synchronized(this) {

            boolean result = false;
            LogHelper.log(TAG, "unloadAction");

            try{
                mDimmingScreen.removeAllListeners();
                releaseWakelock();
                if (mActionController.isRunning()) {
                    mActionController.stop();
                }

                releaseReceivers();

                stopSelf();
                result = true;
            }catch(Exception ex){
                LogHelper.logx(ex);
            }

            return result;
        }
    }

    /**
     * Does work only on the first call. If ServerManager start conditions fail, it unloads the
     * service and returns false. Otherwise it registers the screen receiver (only when auto action
     * is on), subscribes to preference changes and stores the activated flag. Returns true when
     * already activated.
     */
    public boolean activateAction(Intent intent, ResultReceiver receiver) {
        synchronized(this) {
            boolean result = true;
            LogHelper.log(TAG, "activateAction");
            try {
                if (!mActivated) {
                    if (!ServerManager.hasStartConditions()){
                        LogHelper.log(TAG, "Start conditions not satisfied");
                        unloadAction(null, null);
                        result = false;

                    } else {
                        if(SettingsHelper.i().getAutomaticAction() ) {
                            setupScreenReceiver();

                        }

                        // The listener lets onPrefChanged add or remove the screen receiver when
                        // the automatic-action setting changes while the service is active.
                        SettingsHelper.i().addPrefsListener(this);
                        SettingsHelper.i().setServerActivated(true);
                        mActivated = true;

                    }
                }
            } catch(Exception ex){
                result = false;
                LogHelper.logx(ex);
            }

            return result;
        }

    }

    /**
     * Reverses activateAction: clears the flag, wake lock, screen receiver and preference
     * listener, and stores activated and show-notification as false. It hides the overlay on the
     * UI thread, then unloads, so every deactivation stops the service.
     */
    public boolean deactivateAction(Intent intent, ResultReceiver receiver){

        synchronized(this) {

            boolean result = false;
            LogHelper.log(TAG, "deactivateAction");

            try{
                mActivated = false;
                releaseWakelock();
                releaseScreenReceiver();
                SettingsHelper.i().removePrefsListener(this);
                SettingsHelper.i().setServerActivated(false);
                SettingsHelper.i().setShowNotification(false);

                if(mDimmingScreen.isShown())
                    mDimmingScreen.hideOnUI();

                unloadAction(null, null);

                result = true;
            }catch(Exception ex){
                LogHelper.logx(ex);
            }

            return result;
        }
    }

    /**
     * Always returns true. unloadAction runs even after deactivateAction has already unloaded, and
     * the second pass finds both receivers already null.
     */
    public boolean stopServerAction(Intent intent, ResultReceiver receiver) {
        synchronized(this) {

            if (mActivated)
                deactivateAction(null, null);

            unloadAction(null, null);

            return true;
        }
    }

    /**
     * Called when start conditions fail. Below Android 10 it opens MainActivity with the
     * start-permission check action. From Android 10 on it shows a toast for each missing item:
     * overlay permission, accessibility service, or both.
     */
    public void alertStartConstraints(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent returnIntent = new Intent(mContext, MainActivity.class);
            returnIntent.setAction(MainActivity.ACTION_CHECK_START_PERMISSIONS);
            // avoid ActivityNotFoundException : Calling startActivity() from outside of an Activity
            // context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?

            final int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing MainActivity instead of
            // stacking a second copy.
            returnIntent.setFlags(flags);
            mContext.startActivity(returnIntent);
        } else {
            if (!OverlayPermission.hasOverlayPermissionGranted()) {
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableOverlayPermission);
            }
            if (!FeatureUtil.isAccessibilityServiceEnabled()) {
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableAccessibility);
            }
        }
    }
    /**
     * Same split by Android version. On Android 10 and later, only the write-system-settings
     * permission is checked.
     */
    public void alertSleepConstraints(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent returnIntent = new Intent(mContext, MainActivity.class);
            returnIntent.setAction(MainActivity.ACTION_CHECK_SLEEP_PERMISSIONS);
            // avoid ActivityNotFoundException : Calling startActivity() from outside of an Activity
            // context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?

            final int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            returnIntent.setFlags(flags);
            mContext.startActivity(returnIntent);
        } else {
            if (!PermissionManager.canWriteSystemSettings()) {
                MsgHelper.toastSlow(mContext, R.string.perm_msg_writeSettings);
            }
        }
    }

    /**
     * Reached when onStartCommand gets a null intent from a sticky restart. Restores the screen
     * timeout, then reactivates if start conditions hold and any of the three stored settings asks
     * for the service. Otherwise it deactivates, which stops the service.
     */
    public boolean recoverAction(ResultReceiver receiver){
        synchronized(this) {
            boolean result = false;
            try {

                ScreenManager.i().restoreScreenTimeout();

                if (ServerManager.hasStartConditions() && (App.settings().getServerActivated() || App.settings().getShowNotification() || SettingsHelper.i().getAutomaticAction())){
                    activateAction(null, null);
                } else {
                    deactivateAction(null, null);
                }

                result = true;
            } catch (Exception ex){                                  LogHelper.logx(ex);
            }

            return result;
        }
    }

    /**
     * silent=true calls the controller's cancel and false calls stop. The finally block releases
     * the wake lock even on failure; if the service is not activated, it also deactivates, so a
     * one-off run ends the service here. Returns false only on an exception.
     */
    public boolean stopHibernationAction(boolean silent){
        synchronized(this) {
            boolean result = false;
            LogHelper.log(TAG, "stopActionsAction");
            try {
                if(silent)
                    mActionController.cancel();
                else mActionController.stop();
                mState.set(STATE_READY);
                if(mDimmingScreen.isShown()) {
                    mDimmingScreen.hideOnUI();
                }
                result = true;
            } catch(Exception ex){                                 LogHelper.logx(ex);
            } finally{
                releaseWakelock();
                if(!mActivated)
                    deactivateAction(null, null);
            }

            return result;
        }
    }

    /**
     * The screen timeout is restored first only in the HIBERNATING_SLEEPING state; the silent stop
     * then resets the state, overlay and wake lock.
     */
    public boolean cancelAction(Intent intent, ResultReceiver receiver) {
        synchronized(this) {
            boolean result = false;
            LogHelper.log(TAG, "cancelAction");
            try {
                if(mState.get() == STATE_HIBERNATING_SLEEPING) {
                    ScreenManager.i().restoreScreenTimeout();
                }
                stopHibernationAction(true);
                result = true;
            }catch (Exception ex) { LogHelper.logx(ex);

            }
            return result;
        }
    }

    /**
     * Starts a manual run unless one is active. It expects a non-null intent, as processAction
     * passes. Returns false when start conditions fail, a call is active, the accessibility
     * service is not valid, or an exception occurs.
     */
    public boolean hibernateAction(Intent intent, ResultReceiver receiver) {

        synchronized(this) {

            boolean result = true;
            LogHelper.log(TAG, "startActionsAction");
            try {

                if (mActionController.isRunning()) {

                    LogHelper.log(TAG, "Hibernation already running ");

                } else {
                    // If the stored setting says activated but this instance is not, for example
                    // after the process restarted, activation runs first so the receivers and
                    // listener are in place.
                    if (SettingsHelper.i().getServerActivated() && !mActivated)
                        activateAction(null, null);

                    // Only the presence of these extras is checked. A run is a user action only
                    // when neither is present.
                    final boolean fromNotif = intent.hasExtra(ARG_FROM_NOTIFICATION);
                    final boolean fromWidget = intent.hasExtra(ARG_FROM_WIDGET);

                    if(fromNotif){
                        Util.closeNotificationPanel();
                    }

                    if (!ServerManager.hasStartConditions()){
                        LogHelper.log(TAG, "Start conditions not satisfied");
                        alertStartConstraints();
                        unloadAction(null, null);
                        result = false;

                    } else if (!mActionController.isRunning()) {

                        // During a phone call nothing starts. If AppAccessibilityService255
                        // reports not valid, MainActivity is opened with the accessibility-error
                        // action instead.
                        if(PhoneHelper.isCallActive(mContext)) {
                            LogHelper.log(TAG, "Call active ! ");
                            result = false;
                        } else if(!AppAccessibilityService255.isValid()){
                            Intent returnIntent = new Intent(mContext, MainActivity.class);
                            returnIntent.setAction(MainActivity.ACTION_ACCESSIBILITY_ERROR);
                            // avoid ActivityNotFoundException : Calling startActivity() from outside of an Activity
                            // context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?

                            final int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
                            returnIntent.setFlags(flags);
                            mContext.startActivity(returnIntent);
                            result = false;

                        } else {

                            // The state is set before the wake lock and the start. The lock is
                            // released later by stopHibernationAction or the catch block.
                            mState.set(STATE_HIBERNATING);


                            final boolean isUserAction = !fromWidget && !fromNotif;

                            LogHelper.log(TAG, "fromWidget " + fromWidget);

                            acquireWakeLock();

                            // appName stays null when the ARG_APP extra is absent.
                            String appName = null;
                            if (intent.hasExtra(ARG_APP)) {
                                appName = intent.getStringExtra(ARG_APP);
                            }


                            // If the controller refuses, the silent stop resets the state,
                            // releases the lock and deactivates a non-activated service.
                            if (!mActionController.start(appName, isUserAction))
                                stopHibernationAction(true);
                        }
                    }
                }
            } catch(Exception ex){                                   LogHelper.logx(ex);
                releaseWakelock();
                result = false;
            }

            return result;
        }
    }

    /**
     * Not synchronized. It runs on the handler thread, both from processAction and from screen
     * events. The state is set to HIBERNATING_SLEEPING first, so screen-on events during the run
     * fall into the nothing-to-do branch.
     */
    public void hibernateThenSleepAction(){
        LogHelper.log(TAG, "hibernateThenSleepAction");

        try {

            mState.set(STATE_HIBERNATING_SLEEPING);


            if (mActionController.isRunning()) {

                LogHelper.log(TAG, "Hibernation already running ");
                releaseWakelock();

            }  else {

                // wait for accessibility service to context switch/wakeup
                if(FeatureUtil.isAccessibilityServiceEnabled() && !AppAccessibilityService255.isValid()) {
                    LogHelper.log(TAG, "wait  for accessibility service wakeup ");
                    // Sleeps once for 500 ms on the handler thread and does not check validity
                    // again afterwards.
                    LangHelper.sleep(500);
                }

                if(PhoneHelper.isCallActive(mContext)) {
                    LogHelper.log(TAG, "Call active ! ");
                    releaseWakelock();

                } else if (!ServerManager.hasStartConditions()
                        || !ServerManager.hasSleepConditions()){
                    // Both alerts can fire. The service then deactivates or unloads, and either
                    // path stops it.
                    if (!ServerManager.hasStartConditions()) {
                        alertStartConstraints();
                    }
                    if(!ServerManager.hasSleepConditions()) {
                        alertSleepConstraints();
                    }

                    if(mActivated)
                        deactivateAction(null, null);
                    else unloadAction(null, null);

                    releaseWakelock();

                } else {

                    // The screen receiver is registered even when auto action is off, because the
                    // screen-off after lockNow must reach processScreenEvent. requestServerRelease
                    // removes it again in that case.
                    if(!isScreenReceiverSetup())
                        setupScreenReceiver();

                    acquireWakeLock();

                    // If the controller refuses to start, stopThenSleepAction switches the overlay
                    // to sleep mode and locks the screen. On success, the progress overlay is
                    // shown on the UI thread.
                    if(!mActionController.start(false, true)){
                        stopThenSleepAction(null, null);
                    } else {

                        mDimmingScreen.setMode(UiTaskOverlay.Mode.PROGRESS);
                        mDimmingScreen.showOnUI();

                    }
                }

            }
        } catch(Exception ex){                                   LogHelper.logx(ex);
            releaseWakelock();

        }
    }

    //*********** Release / Acquire

    public void releaseWakelock(){
        // The field is cleared only when the lock was held; an unheld lock object stays and is
        // replaced on the next acquire.
        LogHelper.log(TAG, "releaseWakelock");
        synchronized (mWakeLockMutex) {

            if(mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }
    /**
     * A lock that is already held is kept, so repeated calls never stack acquisitions and one
     * releaseWakelock is enough. A partial lock keeps the CPU running while the screen is off.
     */
    public void acquireWakeLock(){
        LogHelper.log(TAG, "acquireWakeLock");
        synchronized (mWakeLockMutex) {

            if(mWakeLock == null || !mWakeLock.isHeld()) {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Reloads the DbHelper singleton. If the service is not activated, it unloads afterwards, so a
     * reload also ends an inactive service.
     */
    public boolean reloadDB(ResultReceiver receiver) {

        synchronized(this) {
            boolean result = false;

            try{
                DbHelper.reloadInstance();
                if (!mActivated)
                    unloadAction(null, null);
                result = true;
            } catch(Exception ex){                         LogHelper.logx(ex);
            }

            return result;
        }

    }

    /**
     * When the direct unregister succeeds, releaseScreenReceiver then finds the field null and
     * does nothing. When it throws, the field remains, so releaseScreenReceiver tries again,
     * clears it and drops the wake lock. Errors from the install receiver are swallowed.
     */
    void releaseReceivers(){
        if(mScreenStateReceiver != null){
            try {
                unregisterReceiver(mScreenStateReceiver);
                mScreenStateReceiver = null;
            }catch(Exception ex){
                LogHelper.logx(ex);
            }
        }

        releaseScreenReceiver();
        try{
            if(mOnInstallAppReceiver != null) {
                unregisterReceiver(mOnInstallAppReceiver);

                mOnInstallAppReceiver = null;
            }
        }catch(Exception ex) {}

    }

    /**
     * Holds the service through a WeakReference, so a queued task does not keep a destroyed
     * service alive; if the service was collected, the command is dropped.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<Server> outerPtr;
        Intent intent;
        ResultReceiver receiver;
        public ProcessActionTask(Server outer, Intent intent, ResultReceiver receiver ){
            outerPtr = new WeakReference<>(outer);
            this.intent = intent;
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Before dispatch it refreshes the localized context and notification, and creates the
            // dimming screen if needed, so the command methods find mDimmingScreen set.
            Server outer = outerPtr.get();

            if(outer != null) {
                outer.mContext = App.getLocalizedContext();
                NotificationUtil.updateNotification(outer.mContext, NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification(outer.mContext));

                if(outer.mDimmingScreen == null)
                    outer.initDimmingScreen();

                outer.processAction(intent, receiver);
            }
        }

    }

    /**
     * ACTION_SEND_LOG is checked on its own before the else-if chain and matches none of the later
     * branches. Unknown actions do nothing, and the result is always true. For HIBERNATE and
     * STOP_THEN_SLEEP, a failure while the stored activated setting is false leads to
     * deactivation, which ends the service.
     */
    protected boolean processAction(Intent intent, ResultReceiver receiver){

        if(intent.getAction().equals(ACTION_SEND_LOG)) {
            sendLogAction(intent, receiver);
        }

        if(intent.getAction().equals(ACTION_HIBERNATE)){

            if(!hibernateAction(intent, receiver)){
                if(!App.settings().getServerActivated())
                    deactivateAction(null, null);
            }

        }else if(intent.getAction().equals(ACTION_STOP_ACTIONS)){
            stopHibernationAction(false);

        }else if (intent.getAction().equals(ACTION_STOP_SERVER)){
            stopServerAction(intent, receiver);

        } else if (intent.getAction().equals(ACTION_ACTIVATE)){
            activateAction(intent, receiver);

        } else if (intent.getAction().equals(ACTION_DEACTIVATE)){
            deactivateAction(intent, receiver);

        }else if (intent.getAction().equals(ACTION_RECOVER)){
            recoverAction(receiver);

        } else if (intent.getAction().equals(ACTION_HIBERNATE_THEN_SLEEP)){
            hibernateThenSleepAction();

        } else if (intent.getAction().equals(ACTION_STOP_THEN_SLEEP)){
            if(!stopThenSleepAction(intent, receiver)){
                if(!App.settings().getServerActivated())
                    deactivateAction(null, null);
            }

        } else if (intent.getAction().equals(ACTION_CANCEL_ACTIONS)){
            cancelAction(intent, receiver);

        } else if (intent.getAction().equals(ACTION_RELOAD_DB)){
            reloadDB(receiver);

        } else if (intent.getAction().equals(ACTION_REQUEST_RELEASE)){
            requestServerRelease(true);
        }

        return true;
    }


    /**
     * The service does not allow binding. Clients send intents, with an optional ResultReceiver
     * extra.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Work is silently dropped when the handler is null.
     */
    void postTask(Runnable runnable){
        if(mAsyncHandler !=  null)
            mAsyncHandler.post(runnable);
    }

    /**
     * startForeground is called with an empty notification right away, before init. mContext is
     * the application context until the first task replaces it.
     */
    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
        //** Android specific: Start foreground service to avoid unexpected kill
        startForeground(NotificationUtil.NOTIFICATION_ID,
                NotificationUtil.buildEmptyNotification(mContext));
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");

        // Only the thread is stopped here; receivers and the wake lock are released by
        // unloadAction before stopSelf.
        super.onDestroy();

        stopBackgroundThread();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ResultReceiver receiver = null;
        String action = null;

        // From Android 9 on, the service is promoted to the foreground again with the full
        // notification on every start command.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            startForeground(NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification(mContext));

        // A null intent comes from the system restarting this START_STICKY service, and it is
        // mapped to ACTION_RECOVER.
        if(intent == null){
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = ACTION_RECOVER;
            intent = new Intent(action);

        } else {
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);

        }
        // An intent without an action is ignored, and the service stays sticky.
        if(action == null) {
            return START_STICKY;
        }

        try{
            if(action != null){
                postTask(new ProcessActionTask(this, intent, receiver));

            } else throw new Exception("Action is null");
        } catch (Exception ex){                                 LogHelper.logx(ex);

        }

        return START_STICKY;
    }


    // ***************** Send / Result

    protected void sendResult(ResultReceiver receiver, int resultCode, boolean result){
        sendResult(receiver, resultCode, result, 0);
    }

    /**
     * The bundle carries the result and an error code, which defaults to 0 through the shorter
     * overload. The receiver must be non-null.
     */
    protected void sendResult(ResultReceiver receiver, int resultCode, boolean result, int errorCode){
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_RESULT, result);
        bundle.putInt(KEY_ERROR, errorCode);
        receiver.send(resultCode, bundle);
    }

    // *********  Misc Interface
    public synchronized void sendLogAction(Intent intent, ResultReceiver receiver) {
    }

    /**
     * Activates the service if needed. Returns true unless an exception is thrown, even when
     * activation itself returned false.
     */
    public boolean showNotification(Intent intent, ResultReceiver receiver){
        synchronized(this) {
            boolean result = false;

            LogHelper.log(TAG, "showNotification");
            try{
                if(!mActivated)
                    activateAction(null, null);

                result = true;
            } catch(Exception ex) {
                LogHelper.logx(ex);
            }
            return result;
        }

    }

    @Override
    public void onPrefChanged(String key) {
        LogHelper.log(TAG, "onPrefChanged " + key);
        // On a language change, mContext, the notification and the dimming screen are rebuilt. Old
        // listeners are removed first so the old overlay cannot fire its cancel logic.
        if(key.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            mContext = App.getLocalizedContext();
            NotificationUtil.updateNotification(mContext, NotificationUtil.NOTIFICATION_ID, NotificationUtil.buildNotification(mContext));

            mDimmingScreen.removeAllListeners();
            initDimmingScreen();
        }
        // Toggling automatic action adds or removes the screen receiver, releasing the wake lock
        // when it is turned off.
        if(key.equals(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION)) {

            if(SettingsHelper.i().getAutomaticAction()){
                setupScreenReceiver();

            } else {
                releaseScreenReceiver();
                releaseWakelock();
            }
        }
    }

    /**
     * Each call creates a new DimmingScreen bound to the current mContext. Its cancel listener
     * drops the wake lock and undims through the controller. In sleep mode it also releases the
     * server, which unloads it if not activated.
     */
    void initDimmingScreen(){
        mDimmingScreen = new DimmingScreen(mContext);

        mDimmingScreen.setOnCancelListener(new UiTaskOverlay.CancelListener() {
            @Override
            public void onCancelled() {

                LogHelper.log(TAG, "mDimmingScreen onCancelled");
                releaseWakelock();
                mActionController.undimScreen();

                if(mDimmingScreen.isSleepMode())
                    requestServerRelease(true);

            }
        });
    }
    /**
     * Called on controller start failure, on the 7-second watchdog and for ACTION_STOP_THEN_SLEEP.
     * It switches the overlay to sleep mode (updating it if already shown), stops the controller,
     * drops the lock, then locks the screen.
     */
    public boolean stopThenSleepAction(Intent intent, ResultReceiver receiver){
        synchronized(this) {
            boolean result = false;
            LogHelper.log(TAG, "stopThenSleepAction");
            try {

                // STOPPING is set before lockNow, so the resulting screen-off returns the state to
                // READY.
                mState.set(STATE_STOPPING_HIBERNATION_SLEEPING);

                LogHelper.log(TAG, "mDimmingScreen.isShown() " + mDimmingScreen.isShown());

                mDimmingScreen.setMode(UiTaskOverlay.Mode.SLEEP);
                if (mDimmingScreen.isShown()) {

                    mDimmingScreen.updateOverlayOnUi();
                } else {

                    mDimmingScreen.showOnUI();
                }

                mActionController.stop();
                releaseWakelock();


                ScreenManager.i().lockNow();

                result = true;
            } catch (Exception ex) {
                LogHelper.logx(ex);
                releaseWakelock();
            }
            return result;
        }
    }

    /**
     * Called on screen-off with the wake lock held. It either launches the hibernate-and-sleep
     * activity or releases the server.
     */
    void requestHibernationAndSleep(){

        ScreenManager.i().restoreScreenTimeout();

        // check throttling
        boolean mustThrottle = false;

        // Maps the throttle text to milliseconds. For example, "15min" gives 60*1000*15 = 900000
        // ms; with the last auto run 10 minutes ago, sinceLastRun is 600000 and the run is
        // throttled.
        if(!SettingsHelper.i().getAutoHibernationThrottle().equals("noDelay")) {

            long delay = 0;
            String delayText = SettingsHelper.i().getAutoHibernationThrottle();

            if (delayText.equals("1min")) {
                delay = 60 * 1000;

            } else if (delayText.equals("5min")) {
                delay = 60 * 1000 * 5;

            } else if (delayText.equals("15min")) {
                delay = 60 * 1000 * 15;

            } else if (delayText.equals("30min")) {
                delay = 60 * 1000 * 30;

            } else if (delayText.equals("1hour")) {
                delay = 60 * 1000 * 60;

            } else if (delayText.equals("3hours")) {
                delay = 60 * 1000 * 60 * 3;

            } else if (delayText.equals("6hours")) {
                delay = 60 * 1000 * 60 * 6;

            } else if (delayText.equals("12hours")) {
                delay = 60 * 1000 * 60 * 12;

            } else if (delayText.equals("1day")) {
                // Computed in int arithmetic: 60*1000*60*24 = 86400000, well within int range.
                delay = 60 * 1000 * 60 * 24;
            }

            // Any unlisted text leaves delay at 0, so this check throttles only if the stored time
            // lies in the future.
            long sinceLastRun = System.currentTimeMillis() - SettingsHelper.i().getLastAutoHibernationTime();

            if (sinceLastRun < delay) {
                LogHelper.log(TAG, "Auto hibernation Throttled");
                mustThrottle = true;
            }
        }

        // The run goes ahead only when not throttled, when CloseAppsAction lists apps to
        // hibernate, and when no call is active.
        if(!mustThrottle
                && !CloseAppsAction.getAppsToHibernate(mContext).isEmpty()
                && !PhoneHelper.isCallActive(mContext)){

            mState.set(STATE_PREPARING_HIBERNATING_SLEEPING);

            // NEW_TASK with CLEAR_TASK starts the activity in a fresh task from this non-activity
            // context, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
            Intent hibernateSleepIntent = new Intent(mContext, HibernateAndSleepActivity.class);
            hibernateSleepIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);


            mContext.startActivity(hibernateSleepIntent);

            // The timestamp is stored when the activity is launched, not when the run finishes,
            // and it drives the throttle above.
            SettingsHelper.i().setLastAutoHibernationTime(System.currentTimeMillis());

            // Watchdog on the same handler thread. If the state is still PREPARING after 7000 ms,
            // the sequence is abandoned through stopThenSleepAction, which locks the screen.
            mAsyncHandler.postDelayed(new Runnable() { public void run() {
                if(mState.get() == STATE_PREPARING_HIBERNATING_SLEEPING){
                    LogHelper.log(TAG, "canceling STATE_PREPARING_HIBERNATING_SLEEPING after timeout " );
                    stopThenSleepAction(null, null);
                }
            }}, 7000);

        } else {
            // should release wakelock, set state, release receivers
            requestServerRelease(true);
        }


    }

    /**
     * Every call site passes true. It restores the timeout, resets the state, drops the wake lock
     * and stops the service when it is not activated.
     */
    void requestServerRelease(boolean resetState){
        LogHelper.log(TAG, "requestServerRelease " );
        ScreenManager.i().restoreScreenTimeout();
        if(resetState)
            mState.set(STATE_READY);

        releaseWakelock();
        // With auto action on, the screen receiver stays so the next screen-off can start a new
        // automatic run.
        if(!SettingsHelper.i().getAutomaticAction()) {
            if (isScreenReceiverSetup())
                releaseScreenReceiver();
        }

        if(!mActivated)
            unloadAction(null, null);

    }
}
