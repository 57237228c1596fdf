/*
 * Builds the app's minimum-priority notification and cancels or updates notifications by id.
 * createNotificationBuilder registers the channel on Android O and up, picks the small icon by API
 * level, and attaches a tap intent that opens MainActivity. buildNotification also adds an action
 * that starts Server with ACTION_HIBERNATE; buildEmptyNotification leaves it out. NOTIFICATION_ID
 * is fixed when the class loads, so cancelNotification(Context) reaches only notifications posted
 * with that id within the same process.
 */
package com.privenex.hibernatos.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Offset for PendingIntent request codes; the content intent uses REQUEST_CODE_BASE+2.
     */
    static int REQUEST_CODE_BASE = 1000;
    private static final String CHANNEL_ID = "my_channel_01";
    /**
     * A value from 0 to 9999, taken from the clock at class load; a time whose last digits are
     * 12345 gives 2345.
     */
    public static final int NOTIFICATION_ID = (int)( System.currentTimeMillis() %10000 );


    public static  Notification buildEmptyNotification(Context context){
        return createNotificationBuilder(context, false).build();

    }

    public static Notification buildNotification(Context context) {
        return  createNotificationBuilder(context, true).build();
    }


    public static void cancelAll(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }


    public static void cancelNotification(Context context){
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }


    public static void cancelNotification(Context context, int id){
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel.
        String name = context.getResources().getString(R.string.app_name);

        // Create a notification channel
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    private static NotificationCompat.Builder createNotificationBuilder(Context context, boolean withListeners) {
        NotificationCompat.Builder builder = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context);
            }
            int iconId = R.drawable.ic_notif_app_icon;
            // Before Lollipop, the launcher mipmap serves as the small icon.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                iconId = R.mipmap.ic_launcher;
            }


            Intent mainIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than
            // stacking a new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT keeps a matching PendingIntent and refreshes its extras.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_BASE+2, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconId)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(mainPendingIntent)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setColor(ContextCompat.getColor(context, R.color.lightTheme_accent))
                    .setAutoCancel(false);

            if(withListeners){
                setupListeners(context, builder, Server.class);
            }

        }catch (Exception e){
            LogHelper.logx( e);
            builder = null;
        }

        return  builder;
    }

    private static void setupListeners(Context context, NotificationCompat.Builder builder, Class serviceClass) {
        Intent hibernateIntent = new Intent(context, Server.class);
        // The ARG_FROM_NOTIFICATION key, with an empty value, tags the Server start as coming from
        // the notification.
        hibernateIntent.putExtra(Server.ARG_FROM_NOTIFICATION, "");
        hibernateIntent.setAction(Server.ACTION_HIBERNATE);
        // FLAG_CANCEL_CURRENT discards any earlier matching PendingIntent with request code 0 and
        // creates a fresh one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pIntent = null;

        // From Android O, background apps cannot start ordinary services, so the service is
        // started as a foreground service.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O ){
            pIntent = PendingIntent.getForegroundService(context, 0, hibernateIntent, flags);

        } else {
            pIntent = PendingIntent.getService(context, 0, hibernateIntent, flags);
        }

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_notif_activate,
                    context.getResources().getString(R.string.notif_startHibernation), pIntent).build();


        builder.addAction(action);


    }

    /**
     * Posts the notification, or replaces the one already shown under the same id.
     */
    public static void updateNotification(Context context, int id, Notification notification){
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

}
