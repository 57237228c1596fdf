/*
 * Creates a widget for each provider through ShadowAppWidgetManager and works with the view the
 * shadow gives back. Clicking close_apps must start Server with the expected action and the widget
 * extra. Clicking open_app must start MainActivity. Both widgets go through the same check, which
 * differs only in provider class, layout and action.
 */
package com.privenex.hibernatos.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Both home-screen widgets: the action button starts Server's action, the icon opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private void assertButtons(Class<?> provider, int layout, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The raw Class cast lets any provider class be passed in, whatever type createWidget's
        // parameter declares.
        View view = widgets.getViewFor(widgets.createWidget((Class) provider, layout));

        view.findViewById(R.id.close_apps).performClick();
        // getNextStartedService removes the intent from the queue, so each click is checked
        // against the intent it started itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Server.class.getName(), service.getComponent().getClassName());
        assertEquals(action, service.getAction());
        // Only the extra's presence is checked, not its value.
        assertTrue(service.hasExtra(Server.ARG_FROM_WIDGET));

        view.findViewById(R.id.open_app).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hibernateWidget() {
        assertButtons(SimpleHibernateWidget.class, R.layout.widget_hibernate_simple, Server.ACTION_HIBERNATE);
    }

    @Test
    public void hibernateSleepWidget() {
        assertButtons(SimpleHibernateSleepWidget.class, R.layout.widget_hibernate_sleep_simple, Server.ACTION_HIBERNATE_THEN_SLEEP);
    }
}
