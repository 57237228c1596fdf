package com.privenex.uitasks;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one UiTask or a chain of them, one at a time, on its own handler thread. Tasks report back
 * through onTaskCompleted.
 */
public class UiTaskManager implements UiTask.Listener {
    public static String TAG = UiTaskManager.class.getSimpleName();

    private boolean mContinueTaskChainOnError;
    /**
     * Field initializers run before the constructor body, so mContext is already set when the
     * launcher list is read below.
     */
    Context mContext = UiTaskLib.getContext();

    UiTask mActiveTask;
    boolean mRunning;

    private List<UiTask> mTasks;
    private List<UiTask> mFailedTasks;
    private TaskListener mTaskListener;
    private int mTaskPointer;
    private List<String> mLaunchers;

    private boolean mInitialized;

    private Handler mAsyncHandler;
    private HandlerThread mThread;
    private AccessibilityService mAccessibilityService;
    private List<String> mIgnoredApps;

    public UiTaskManager() {
        mRunning = false;
        mTasks = new ArrayList();
        mFailedTasks = new ArrayList();
        mLaunchers = PackageHelper.getLauncherApps(mContext);
        mContinueTaskChainOnError = false;
        mIgnoredApps = new ArrayList();
        // This must run before any execute() call, because both execute overloads post to
        // mAsyncHandler.
        startBackgroundThread();
        mInitialized = true;
    }

    private void onError() {
        onTaskCompleted(mActiveTask, false);
    }

    private void onTasksCompleted() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onTasksCompleted " );

        // This must notify before stop(), which clears mTaskListener and releases the tasks.
        notifyTasksCompleted();
        stop();
    }

    /**
     * Runs on the background thread. mRunning is checked again here because stop() may have run
     * between posting and running.
     */
    private void processEventTask(String packageName, String windowClass, AccessibilityNodeInfo root) {
        try {
            if (Gtaf.isDebug())
                LogHelper.log(TAG, "processEventTask  ");

            if (mRunning) {
                mActiveTask.onWindowEvent(packageName, windowClass, root);
            } else {
                if (Gtaf.isDebug())
                    LogHelper.log(TAG, "Event is ignored " );


                if (Gtaf.isDebug())
                    LogHelper.log(TAG, "mRunning  " + mRunning);
            }

        } catch (Exception ex) {
            LogHelper.logx(ex);
        } finally {
            // Once the event is posted, this method owns the root node. It is recycled exactly
            // once, whether the task used it or threw.
            if(root != null) {
                root.recycle();
            }
        }
    }

    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // quitSafely lets messages that are already due still run, while quit drops
                    // every pending one. Either way mAsyncHandler is cleared, so the manager
                    // cannot execute again after release().
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }
                mThread = null;
            }
            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    public void addIgnoredApp(String packageName) {
        mIgnoredApps.add(packageName);
    }

    public void execute(final UiTask task, final AccessibilityService accessibilityService, final TaskListener listener) {

        mAsyncHandler.post(new Runnable() {
            public void run() {
                if (mRunning) {
                    if (Gtaf.isDebug())
                        LogHelper.log(TAG, "Already running!");
                } else {

                    // The running check and these assignments happen on the handler thread, so two
                    // execute calls cannot both start a chain.
                    mRunning = true;
                    mTaskListener = listener;
                    mTaskPointer = 0;
                    mAccessibilityService = accessibilityService;

                    // mTasks stays empty for a single task. onTaskCompleted then takes its
                    // empty-list branch, and progress is reported as 1. As in a chain, the task
                    // counts as failed until it succeeds.
                    mTasks.clear();
                    mFailedTasks.clear();
                    mFailedTasks.add(task);
                    mActiveTask = task;
                    mActiveTask.start(UiTaskManager.this);

                }

            }
        });
    }

    public void execute(final List<UiTask> tasks, final AccessibilityService accessibilityService, final TaskListener listener) {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRunning) {
                    if (Gtaf.isDebug())
                        LogHelper.log(TAG, "Already running!");
                } else {
                    // An empty list is dropped. mRunning stays false and the listener is never
                    // called.
                    if (tasks.size() == 0) {
                        if (Gtaf.isDebug())
                            LogHelper.log(TAG, "Empty tasks list");
                    } else {

                        mRunning = true;
                        mTaskListener = listener;
                        mTaskPointer = 0;
                        mAccessibilityService = accessibilityService;
                        mTasks.clear();
                        mTasks.addAll(tasks);
                        // Every task starts out counted as failed and is removed only on success.
                        // Tasks never reached because the chain stopped early are therefore
                        // reported as failed too.
                        mFailedTasks.clear();
                        mFailedTasks.addAll(tasks);
                        mActiveTask = mTasks.get(0);
                        mActiveTask.start(UiTaskManager.this);

                    }
                }
            }
        });
    }

    public AccessibilityService getAccessibilityService() {
        return mAccessibilityService;
    }

    public Context getContext() {
        return mContext;
    }

    public List<String> getLaunchers() {
        return mLaunchers;
    }

    protected boolean hasNextTask() {
        // True while a later task exists. With 3 tasks, pointers 0 and 1 give true and pointer 2
        // gives false.
        return mTaskPointer < mTasks.size() - 1;
    }

    public boolean isRunning() {
        synchronized (this) {
            return mRunning;
        }
    }

    protected void notifyAppLockDetected(String appLockPackage) {
        if (mTaskListener != null)
            mTaskListener.onAppLockDetected(appLockPackage);
    }

    protected void notifyTaskCompleted(UiTask task, boolean success) {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "notifyTaskCompleted " );

        float progress = 1;
        if (!mTasks.isEmpty())
            progress = (float) (mTasks.indexOf(task) + 1) / mTasks.size();

        if (mTaskListener != null && task != null)
            mTaskListener.onTaskCompleted(task.getId(), progress, success);
    }

    protected void notifyTasksCompleted() {
        boolean allTasksSucceeded = mFailedTasks.isEmpty();

        if (mTaskListener != null) {
            // The listener gets a copy, so later changes to mFailedTasks do not reach it.
            mTaskListener.onTasksCompleted(allTasksSucceeded, new ArrayList(mFailedTasks));
        }
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onAccessibilityEvent " + isRunning());

        // Called on the service's thread. Only the event's data is read here, and the work is
        // posted to the background thread.
        if (mRunning && event != null) {
            final AccessibilityNodeInfo root = event.getSource();
            final String window = (event.getClassName() != null) ? event.getClassName().toString() : "";

            final String activePackage;
            String active = "";
            if (event.getPackageName() != null)
                active = event.getPackageName().toString();
            activePackage = active;

            if (Gtaf.isDebug()) {
                LogHelper.log(TAG, "getPackageName " + activePackage);
                LogHelper.log(TAG, "windowClass " + window);
            }

            if (mIgnoredApps.contains(event.getPackageName())) {
                if (Gtaf.isDebug())
                    LogHelper.log(TAG, "Ignored app " + activePackage);

                // Ignored events never reach processEventTask, so their root must be recycled
                // here.
                if (root != null) {
                    root.recycle();
                }
                return;
            }

            mAsyncHandler.post(new Runnable() {
                public void run() {
                    processEventTask(activePackage, window, root);

                }
            });

        }
    }

    @Override
    public void onTaskCompleted(UiTask task, boolean success) {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onTaskCompleted");

        if (success) {
            mFailedTasks.remove(task);
        }

        // Listeners are notified before the chain advances or stops, while mTaskListener is still
        // set.
        notifyTaskCompleted(mActiveTask, success);
        if (mTasks.size() > 0) {
            // A failed task ends the chain unless continue-on-error is set. The last task always
            // ends it.
            if (hasNextTask() && (success || (!success && mContinueTaskChainOnError))) {
                startNextTask();
            } else {
                onTasksCompleted();
            }
        } else {
            notifyTasksCompleted();
            stop();
        }
    }

    protected void performBackAction() {
        mAccessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
    }

    protected void performHomeAction() {
        mAccessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
    }


    /**
     * Runnables posted while no chain is running are dropped.
     */
    protected void post(Runnable r) {
        if (mRunning){
            mAsyncHandler.post(r);
        }
    }

    public void release() {
        if (isRunning())
            stop();

        mInitialized = false;
        stopBackgroundThread();
    }

    public void removeIgnoredApp(String packageName) {
        mIgnoredApps.remove(packageName);
    }

    public void setContinueTaskChainOnError(boolean continueOnError) {
        mContinueTaskChainOnError = continueOnError;
    }

    protected void startNextTask() {
        if (mTaskPointer < mTasks.size() - 1) {
            mTaskPointer++;
            mActiveTask = mTasks.get(mTaskPointer);
            mActiveTask.start(this);
        } else {
            onTasksCompleted();
        }
    }

    public void stop() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "stop" );

        if (mRunning) {
            mRunning = false;


            mActiveTask = null;

            // Releases every task in the chain, including ones that never started.
            for (UiTask task : mTasks) {
                task.release();
            }
            mTasks.clear();

            mAccessibilityService = null;
            mTaskListener = null;
        }
    }


    public interface TaskListener {

        void onTasksCompleted(boolean allTasksSucceeded, List<UiTask> failedTasks);

        void onTaskCompleted(String taskId, float progress, boolean success);

        void onAppLockDetected(String appLockPackage);
    }
}
