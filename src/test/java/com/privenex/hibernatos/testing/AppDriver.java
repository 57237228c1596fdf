package com.privenex.hibernatos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.accessibility.AccessibilityInteractionClient;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.AppAccessibilityService255;
import com.privenex.hibernatos.logic.Server;
import com.privenex.stubs.settings.SettingsAppStandIn;
import com.privenex.taflib.Gtaf;
import com.privenex.uitasks.UiTaskManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for a run under Robolectric: hands the service intents the app starts
 * to a Server, binds AppAccessibilityService255 (enabled in the accessibility manager, with a
 * connection that keeps its service info), grants the overlay permission, and lets the Settings
 * stand-in answer the app-info screens the tasks open. It also notes what the overlay shows.
 */
public class AppDriver {
    public final App app;
    public SettingsAppStandIn settingsApp;
    public AppAccessibilityService255 a11y;
    public ServiceController<Server> server;
    public ActivityController<MainActivity> main;
    /** Names and progress texts the overlay showed, each once, in order. */
    public final List<String> overlayNames = new ArrayList<>();
    public final List<String> overlayProgress = new ArrayList<>();
    /** False: the Settings app does not come up (a run then waits on its first screen). */
    public boolean settingsAnswers = true;
    private int mStartId;

    public AppDriver() {
        if (System.getenv("DRIVER_LOG") != null) {
            // DRIVER_LOG=1 mvn ...: the app's debug log to stdout
            Gtaf.forceDebug(true);
            ShadowLog.stream = System.out;
        }
        // The app's singletons may hold an earlier test's context: built anew, as in a fresh process
        AppTestUtil.freshApp();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** Overlay permission, accessibility service enabled and connected, Settings stand-in. */
    public AppDriver grantAll() {
        final AccessibilityServiceInfo[] info = {AppTestUtil.grantStart()};

        a11y = Robolectric.buildService(AppAccessibilityService255.class).create().get();
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class}, (p, m, args) -> {
                    if (m.getName().equals("getServiceInfo")) return info[0];
                    if (m.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    Class<?> type = m.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        // the id the system gives the service's connection when it binds it
        AppTestUtil.setField(AccessibilityService.class, a11y, "mConnectionId", 1);
        AccessibilityInteractionClient.addConnection(1, connection, false);
        settingsApp = new SettingsAppStandIn(app, event -> a11y.onAccessibilityEvent(event));
        a11y.onServiceConnected();
        return this;
    }

    /** Installs a user app, running unless stopped. */
    public void install(String pkg, String label, boolean running) {
        AppTestUtil.installPackage(pkg, label, running ? 0 : ApplicationInfo.FLAG_STOPPED);
    }

    public MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(300);
        return main.get();
    }

    /** The user comes back to the main screen after the system screens covered it. */
    public void backToMain() {
        main.pause().stop().restart().start().resume();
        runFor(300);
    }

    /** The packages a list of the main screen shows. */
    public List<String> list(int listId) {
        RecyclerView view = main.get().findViewById(listId);
        List<String> items = new ArrayList<>();
        RecyclerView.Adapter<?> adapter = view.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add((String) call(adapter, "getItem", i));
        }
        return items;
    }

    /** Presses a button of the row that shows the package in a list of the main screen. */
    public void clickRow(int listId, String pkg, int buttonId) {
        RecyclerView view = main.get().findViewById(listId);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 3000);
        view.getChildAt(list(listId).indexOf(pkg)).findViewById(buttonId).performClick();
    }

    /** The app's process is killed; the system starts it and the sticky Server (no intent) anew. */
    public void restartServer() {
        if (server != null) server.destroy();
        AppTestUtil.freshApp();
        a11y.onServiceConnected();
        server = Robolectric.buildService(Server.class).create();
        server.get().onStartCommand(null, 0, ++mStartId);
    }

    public boolean overlayShown() {
        return overlay() != null;
    }

    /** The progress overlay's view while it is in the window manager. */
    public View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.findViewById(R.id.error_layout) != null) {
                return view;
            }
        }
        return null;
    }

    /** Plays the system until done() holds (true) or the time is over (false). */
    public boolean runUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis; t += 10) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs until a run has started and ended: overlay up, then gone, the service idle again. */
    public boolean runHibernation() {
        return runUntil(this::overlayShown, 10000) && runUntil(() -> !overlayShown(), 20000);
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (server == null) {
                server = Robolectric.buildService(Server.class).create();
            }
            server.get().onStartCommand(intent, 0, ++mStartId);
        }
        if (server != null) {
            // the Server's own thread works off what it was sent
            idle((HandlerThread) AppTestUtil.field(Server.class, server.get(), "mThread"));
        }
        if (server != null && shadowOf(server.get()).isStoppedBySelf()) {
            server.destroy();
            server = null;
        }
        if (settingsApp != null && settingsAnswers) {
            settingsApp.pump();
        }
        UiTaskManager tasks = AppAccessibilityService255.getUiTaskManager();
        if (tasks != null) {
            // the running task takes in the window events before the clock moves on
            idle((HandlerThread) AppTestUtil.field(UiTaskManager.class, tasks, "mThread"));
        }
        noteOverlay();
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle(HandlerThread thread) {
        Looper looper = thread == null ? null : thread.getLooper();
        try {
            if (looper != null) shadowOf(looper).idle();
        } catch (IllegalStateException e) {
            // the thread quit meanwhile: nothing left to work off
        }
    }

    private void noteOverlay() {
        View view = overlay();
        if (view == null) return;
        add(overlayNames, ((TextView) view.findViewById(R.id.app_name)).getText().toString());
        add(overlayProgress, (String) AppTestUtil.field(DonutProgress.class, view.findViewById(R.id.progress), "mText"));
    }

    private static void add(List<String> seen, String text) {
        if (!text.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) seen.add(text);
    }

    public void release() {
        if (main != null) main.pause().stop().destroy();
        if (server != null) server.destroy();
        if (a11y != null) a11y.onDestroy();
        AppTestUtil.resetStatics();
    }

    private static Object call(Object target, String name, int arg) {
        try {
            return target.getClass().getMethod(name, int.class).invoke(target, arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
