package com.privenex.stubs.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for the system Settings app (its app-info screen and force-stop confirmation) under
 * Robolectric. pump() opens the app-info screen for each ACTION_APPLICATION_DETAILS_SETTINGS
 * intent started since the last call and delivers every waiting screen to the listener as a
 * TYPE_WINDOW_STATE_CHANGED event whose source is the screen's node tree. The app-info screen
 * holds the force-stop button (disabled when the app is stopped; missing when the package is not
 * installed); a click on it brings the confirmation dialog, a click on its OK marks the package
 * stopped (ApplicationInfo.FLAG_STOPPED) unless the app was told to keep running.
 */
public class SettingsAppStandIn {
    public static final String PACKAGE = "com.android.settings";
    public static final String APP_INFO_CLASS = "com.android.settings.applications.InstalledAppDetails";
    public static final String DIALOG_CLASS = "android.app.AlertDialog";

    /** Gets the window events, as an accessibility service does. */
    public interface Listener {
        void onAccessibilityEvent(AccessibilityEvent event);
    }

    private final Application mApp;
    private final Listener mListener;
    private final Set<String> mKeepRunning = new HashSet<>();
    private final List<AccessibilityEvent> mScreens = new ArrayList<>();

    public SettingsAppStandIn(Application app, Listener listener) {
        mApp = app;
        mListener = listener;
        if (packageInfo(PACKAGE) == null) {
            PackageInfo info = new PackageInfo();
            info.packageName = PACKAGE;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = PACKAGE;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowPm().installPackage(info);
        }
    }

    /** The app comes back at once after a force stop, so it stays running. */
    public synchronized void keepRunning(String packageName) {
        mKeepRunning.add(packageName);
    }

    /** Delivers the screens now due; returns how many. */
    public int pump() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction()) && intent.getData() != null) {
                showAppInfo(intent.getData().getSchemeSpecificPart());
            }
        }
        List<AccessibilityEvent> due;
        synchronized (this) {
            due = new ArrayList<>(mScreens);
            mScreens.clear();
        }
        for (AccessibilityEvent event : due) {
            mListener.onAccessibilityEvent(event);
        }
        return due.size();
    }

    private ShadowPackageManager shadowPm() {
        return shadowOf(mApp.getPackageManager());
    }

    private PackageInfo packageInfo(String packageName) {
        try {
            mApp.getPackageManager().getPackageInfo(packageName, 0);
            return shadowPm().getInternalMutablePackageInfo(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private synchronized void showAppInfo(String packageName) {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        PackageInfo info = packageInfo(packageName);
        if (info == null) {
            add(root, node("android.widget.TextView", null, "App not found"));
        } else {
            add(root, node("android.widget.TextView", PACKAGE + ":id/app_name", packageName));
            AccessibilityNodeInfo button = node("android.widget.Button", PACKAGE + ":id/force_stop_button", "Force stop");
            button.setEnabled((info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0);
            onClick(button, () -> showConfirmation(packageName));
            add(root, button);
        }
        mScreens.add(event(APP_INFO_CLASS, root));
    }

    private synchronized void showConfirmation(String packageName) {
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null);
        add(root, node("android.widget.TextView", "android:id/alertTitle", "Force stop?"));
        add(root, node("android.widget.Button", "android:id/button2", "Cancel"));
        AccessibilityNodeInfo ok = node("android.widget.Button", "android:id/button1", "OK");
        onClick(ok, () -> stop(packageName));
        add(root, ok);
        mScreens.add(event(DIALOG_CLASS, root));
    }

    private synchronized void stop(String packageName) {
        PackageInfo info = packageInfo(packageName);
        if (info != null && !mKeepRunning.contains(packageName)) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_STOPPED;
        }
    }

    private static AccessibilityNodeInfo node(String className, String viewId, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(PACKAGE);
        node.setClassName(className);
        node.setViewIdResourceName(viewId);
        node.setText(text);
        node.setEnabled(true);
        node.setClickable(className.endsWith("Button"));
        return node;
    }

    private static void add(AccessibilityNodeInfo parent, AccessibilityNodeInfo child) {
        shadowOf(parent).addChild(child);
    }

    /** Copies of the node (as the tasks get them) share this listener. */
    private static void onClick(AccessibilityNodeInfo node, Runnable action) {
        shadowOf(node).setOnPerformActionListener((id, args) -> {
            if (id == AccessibilityNodeInfo.ACTION_CLICK && node.isEnabled()) {
                action.run();
            }
            return true;
        });
    }

    private static AccessibilityEvent event(String className, AccessibilityNodeInfo root) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(PACKAGE);
        event.setClassName(className);
        shadowOf(event).setSourceNode(root);
        return event;
    }
}
