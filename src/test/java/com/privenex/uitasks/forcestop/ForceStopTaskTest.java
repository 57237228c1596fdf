package com.privenex.uitasks.forcestop;

import static com.privenex.hibernatos.testing.AppTestUtil.installPackage;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.stubs.settings.SettingsAppStandIn;
import com.privenex.uitasks.UiTask;
import com.privenex.uitasks.UiTaskLib;
import com.privenex.uitasks.UiTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Force-stop chains run by UiTaskManager as CloseAppsAction runs them, against the Settings stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForceStopTaskTest {
    private static final String APP = "com.example.app";
    private static final String SETTINGS = SettingsAppStandIn.PACKAGE;

    private Application mApp;
    private UiTaskManager mManager;
    private SettingsAppStandIn mSettings;
    /**
     * A CopyOnWriteArrayList, since the listener may be called on the manager's thread while the
     * test thread reads the list.
     */
    private final List<String> mReports = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        UiTaskLib.init(mApp);
        mManager = new UiTaskManager();
        mSettings = new SettingsAppStandIn(mApp, mManager::onAccessibilityEvent);
    }

    @After
    public void tearDown() {
        mManager.release();
    }

    private boolean isStopped(String pkg) throws Exception {
        return (mApp.getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    private void execute(boolean continueOnError, String... packages) {
        List<UiTask> tasks = new ArrayList<>();
        for (String pkg : packages) {
            tasks.add(new ForceStopTask(pkg));
        }
        mManager.setContinueTaskChainOnError(continueOnError);
        mManager.execute(tasks, null, new UiTaskManager.TaskListener() {
            public void onTasksCompleted(boolean allTasksSucceeded, List<UiTask> failedTasks) {
                mReports.add("done " + allTasksSucceeded + " " + failedTasks.size());
            }

            public void onTaskCompleted(String taskId, float progress, boolean success) {
                // Progress is printed with two decimals, so a chain of three reports 0.33, 0.67
                // and 1.00.
                mReports.add(String.format("%s %.2f %s", taskId, progress, success));
            }

            public void onAppLockDetected(String appLockPackage) {
                mReports.add("lock " + appLockPackage);
            }
        });
    }

    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    /** Runs the manager's thread and the Settings stand-in until neither has anything left to do. */
    private void settle() {
        // Loops again whenever pump delivered a screen, because a delivered screen can lead a task
        // to click and bring up another screen.
        do {
            idleLoopers();
        } while (mSettings.pump() > 0);
    }

    @Test
    public void stopsEachAppAndSkipsStoppedOne() throws Exception {
        installPackage(APP, null, 0);
        // Installed already stopped, so its force-stop button shows disabled, and the task is
        // still expected to report success for it.
        installPackage("com.example.stopped", null, ApplicationInfo.FLAG_STOPPED);

        execute(false, APP, "com.example.stopped", SETTINGS);
        settle();

        assertEquals(asList(APP + " 0.33 true", "com.example.stopped 0.67 true", SETTINGS + " 1.00 true", "done true 0"), mReports);
        assertTrue(isStopped(APP));
        assertTrue(isStopped(SETTINGS));
    }

    @Test
    public void screenWithoutButtonTimesOutAndChainGoesOn() throws Exception {
        installPackage(APP, null, 0);

        // "com.example.missing" is not installed, so its app-info screen has no force-stop button,
        // and nothing is reported before the timeout.
        execute(true, "com.example.missing", APP);
        settle();
        assertEquals(0, mReports.size());

        // Advancing by the full task timeout fails the first task at 0.50; with continueOnError
        // true the second still runs and stops APP, and the final report counts 1 failure.
        ShadowSystemClock.advanceBy(Duration.ofMillis(UiTask.TASK_TIMEOUT_MILLIS));
        settle();

        assertEquals(asList("com.example.missing 0.50 false", APP + " 1.00 true", "done false 1"), mReports);
        assertTrue(isStopped(APP));
    }

    @Test
    public void foreignActivityThatKeepsFailingIsReportedAsAppLock() {
        installPackage(APP, null, 0);
        // A window event from a package other than Settings, whose class is an activity registered
        // in the package manager, with an empty source node.
        ActivityInfo lock = new ActivityInfo();
        lock.packageName = "com.example.lock";
        lock.name = "com.example.lock.LockActivity";
        shadowOf(mApp.getPackageManager()).addOrUpdateActivity(lock);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(lock.packageName);
        event.setClassName(lock.name);
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain());

        execute(false, APP);
        // Sends the foreign window event 6 times with the loopers idled between; the only expected
        // report is the lock one, with no task or chain report.
        for (int i = 0; i <= 5; i++) {
            idleLoopers();
            mManager.onAccessibilityEvent(event);
        }
        idleLoopers();

        assertEquals(asList("lock com.example.lock"), mReports);
        // The app-info screen was opened once and shown again after each of the first 5 failures.
        int shown = 0;
        while (shadowOf(mApp).getNextStartedActivity() != null) shown++;
        assertEquals(6, shown);
    }

    @Test
    public void singleTaskThatTimesOutIsReportedAsFailed() {
        // Uses execute with a single task rather than a list; the listener still gets both the
        // task report and the chain report.
        mManager.execute(new ForceStopTask("com.example.missing"), null, new UiTaskManager.TaskListener() {
            public void onTasksCompleted(boolean allTasksSucceeded, List<UiTask> failedTasks) {
                mReports.add("done " + allTasksSucceeded + " " + failedTasks.size());
            }

            public void onTaskCompleted(String taskId, float progress, boolean success) {
                mReports.add(taskId + " " + success);
            }

            public void onAppLockDetected(String appLockPackage) {
            }
        });
        settle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(UiTask.TASK_TIMEOUT_MILLIS));
        settle();

        assertEquals(asList("com.example.missing false", "done false 1"), mReports);
    }

    @Test
    public void appInfoScreenThatCannotOpenFailsTheTask() {
        installPackage(APP, null, 0);
        // checkActivities(true) makes Robolectric throw when an started activity resolves to
        // nothing, so the app-info intent cannot open and the task fails at once, with no timeout.
        shadowOf(mApp).checkActivities(true);

        execute(false, APP);
        settle();

        assertEquals(asList(APP + " 1.00 false", "done false 1"), mReports);
        assertFalse(mManager.isRunning());
    }
}
