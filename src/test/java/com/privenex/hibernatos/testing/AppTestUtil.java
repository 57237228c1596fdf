package com.privenex.hibernatos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.logic.AppAccessibilityService255;
import com.privenex.hibernatos.logic.ScreenManager;
import com.privenex.hibernatos.main.MainFragment;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.pro.Upgrader;
import com.privenex.taflib.managers.OrientationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.Collections;

import de.greenrobot.event.EventBus;

/**
 * Shared by the app's tests: fresh singletons per test, the start conditions, apps installed
 * through the package manager, waiting for the main screen's background reads, reflection.
 */
public class AppTestUtil {

    /**
     * The app's singletons outlive a test in Robolectric's sandbox: drop them and start the app
     * again, as a fresh process would.
     */
    public static void freshApp() {
        resetStatics();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** The app's process-wide singletons, as a new process starts them. */
    public static void resetStatics() {
        DbHelper db = (DbHelper) field(DbHelper.class, null, "sInstance");
        if (db != null) {
            db.close();
        }
        setField(DbHelper.class, null, "sInstance", null);
        setField(SettingsHelper.class, null, "sInstance", null);
        setField(ScreenManager.class, null, "sInstance", null);
        setField(App.class, null, "sLocalizedContext", null);
        setField(AppAccessibilityService255.class, null, "sInstance", null);
        setField(OrientationManager.class, null, "sInstance", null);
        setField(Upgrader.class, null, "sPaid", false);
        setField(EventBus.class, null, "defaultInstance", null);
    }

    public static void setPaid(boolean paid) {
        setField(Upgrader.class, null, "sPaid", paid);
    }

    /** The accessibility service enabled and the overlay permission granted; gives the service's info. */
    public static AccessibilityServiceInfo grantStart() {
        Context app = App.getContext();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        resolve.serviceInfo.name = AppAccessibilityService255.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolve);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        ShadowSettings.setCanDrawOverlays(true);
        return info;
    }

    /** Installs an enabled package with the label (may be null) and ApplicationInfo flags. */
    public static void installPackage(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Installs an enabled app with a launcher activity and an icon of its own (system apps whose
     * icon is the default one count as core processes).
     */
    public static void install(String pkg, String label, int flags) {
        installPackage(pkg, label, flags);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.rgb(label.length() * 20, 90, 160)));
    }

    /** Total 4000 MB, 1000 MB free. */
    public static void setMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4000L * 1024 * 1024;
        mi.availMem = 1000L * 1024 * 1024;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(mi);
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (and the main screen's background thread) until the shared action
     * spinner (the system apps screen: its list spinner) is hidden, i.e. every list has been read.
     */
    public static void settle(FragmentActivity activity) {
        MainFragment frag = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.TAG);
        View progress = activity.findViewById(R.id.action_progress);
        if (progress == null) {
            progress = activity.findViewById(R.id.running_list_progress);
        }
        View selection = activity.findViewById(R.id.selection_list_progress);
        for (int i = 0; i < 500; i++) {
            // twice: what the main looper runs (a dialog's click) may hand work to the thread,
            // whose results come back to the main looper
            for (int pass = 0; pass < 2; pass++) {
                HandlerThread thread = frag == null ? null : (HandlerThread) field(MainFragment.class, frag, "mThread");
                if (thread != null) {
                    shadowOf(thread.getLooper()).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the target list's loader runs apart from the other reads, which share the progress
            if ((progress == null || progress.getVisibility() == View.GONE)
                    && (selection == null || selection.getVisibility() == View.GONE)) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("the lists were not read in time");
    }

    /** The row's context menu, as a long press builds it. */
    public static ContextMenu contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /** A declared field of cls (target null: a static one). */
    public static Object field(Class<?> cls, Object target, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Class<?> cls, Object target, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
