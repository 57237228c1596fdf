package com.privenex.hibernatos.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.pro.Upgrader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Shared by the app's tests: fresh singletons per test, apps installed through the package
 * manager, and waiting for the main screen's background reads.
 */
public class AppTestUtil {

    /**
     * The app's singletons outlive a test in Robolectric's sandbox: drop them and start the app
     * again, as a fresh process would.
     */
    public static void freshApp() {
        try {
            Field db = DbHelper.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            if (db.get(null) != null) {
                ((DbHelper) db.get(null)).close();
            }
            db.set(null, null);
            setStatic(SettingsHelper.class, "sInstance", null);
            setStatic(App.class, "sLocalizedContext", null);
            setStatic(Upgrader.class, "sPaid", false);
            setStatic(EventBus.class, "defaultInstance", null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    public static void setPaid(boolean paid) {
        try {
            setStatic(Upgrader.class, "sPaid", paid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Installs an enabled app with a launcher activity and an icon of its own (system apps whose
     * icon is the default one count as core processes).
     */
    public static void install(String pkg, String label, int flags) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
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
        for (int i = 0; i < 500; i++) {
            if (frag != null && frag.mThread != null) {
                shadowOf(frag.mThread.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (progress == null || progress.getVisibility() == View.GONE) {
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
}
