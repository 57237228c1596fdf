/*
 * Home-screen widget whose layout has two tap targets: one opens MainActivity, the other starts
 * the Server service with the hibernate-then-sleep action. onUpdate rebuilds the RemoteViews for
 * each widget id, attaches both PendingIntents and pushes the views through AppWidgetManager. Both
 * intents carry the ARG_FROM_WIDGET extra with an empty string as its value.
 */
package com.privenex.hibernatos.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.Server;

/**
 * Implementation of App Widget functionality.
 */
public class SimpleHibernateSleepWidget extends AppWidgetProvider {

    public static long UPDATE_WIDGET_DELAY = 20000;


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_hibernate_sleep_simple);

        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra(Server.ARG_FROM_WIDGET, "");
        // Request code 11 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras. The other widget builds an identical activity intent, so both widgets share
        // this one.
        views.setOnClickPendingIntent(R.id.open_app, PendingIntent
                .getActivity(context, 11, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent onClickIntent = new Intent(context, Server.class);
        onClickIntent.putExtra(Server.ARG_FROM_WIDGET, "");
        onClickIntent.setAction(Server.ACTION_HIBERNATE_THEN_SLEEP);
        PendingIntent onClickPendingIntent;
        // From API 26 the PendingIntent is created with getForegroundService, and the platform
        // then requires Server to call startForeground promptly. Older releases use a plain
        // getService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onClickPendingIntent = PendingIntent.getForegroundService(context, 12, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            onClickPendingIntent = PendingIntent.getService(context, 12, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Request code 12 is also used by the other widget, but its different action keeps the two
        // service PendingIntents apart.
        views.setOnClickPendingIntent(R.id.close_apps, onClickPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id gets the same views, and an empty array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver dispatches widget broadcasts to onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }
}
