/*
 * Home-screen widget whose layout has two tap targets: one opens MainActivity, the other starts
 * the Server service with the plain hibernate action. onUpdate rebuilds the RemoteViews for each
 * widget id, wires both PendingIntents and hands the views to AppWidgetManager. Both intents mark
 * themselves with ARG_FROM_WIDGET, set to an empty string.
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
public class SimpleHibernateWidget extends AppWidgetProvider {

    public static long UPDATE_WIDGET_DELAY = 20000;


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_hibernate_simple);

        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra(Server.ARG_FROM_WIDGET, "");
        // Request code 11 plus FLAG_UPDATE_CURRENT returns the same PendingIntent as the sleep
        // widget's launch button, because the intents are equal.
        views.setOnClickPendingIntent(R.id.open_app, PendingIntent
                .getActivity(context, 11, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent onClickIntent = new Intent(context, Server.class);
        onClickIntent.putExtra(Server.ARG_FROM_WIDGET, "");
        onClickIntent.setAction(Server.ACTION_HIBERNATE);
        PendingIntent onClickPendingIntent;
        // From API 26 the service is started with getForegroundService, which obliges Server to
        // call startForeground soon. Earlier releases fall back to getService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onClickPendingIntent = PendingIntent.getForegroundService(context, 12, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            onClickPendingIntent = PendingIntent.getService(context, 12, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // This shares request code 12 with the sleep widget, but the ACTION_HIBERNATE action makes
        // it a distinct PendingIntent.
        views.setOnClickPendingIntent(R.id.close_apps, onClickPendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id receives identical views, and an empty array updates nothing.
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
        // The base class routes widget broadcasts to onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }
}
