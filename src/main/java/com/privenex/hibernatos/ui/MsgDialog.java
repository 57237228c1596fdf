/*
 * Static helpers for showing alert and confirm dialogs. Each public alert variant funnels into the
 * five-argument alert method. That method picks a title and icon from the AlertType, then posts
 * the dialog build to the main looper, so callers on any thread can use it. createDialog applies
 * the customDialog theme attribute, icon, title, message and a default OK button. alert then
 * replaces that button with its own caption and callback.
 */
package com.privenex.hibernatos.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.pro.ProHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class MsgDialog {

    public static void alertAppMsg(final Activity activity, final String message) {
        alert(AlertType.APP, activity, message);
    }

    public static void alertInfo(final Activity activity, final String message) {
        alert(AlertType.INFO, activity, message);
    }

    public static void alertError(final Activity activity, final String message) {
        alert(AlertType.ERROR, activity, message);
    }

    public static void alertError(final Activity activity, final String message,final String btnCaption, final Runnable btnCallback) {
        alert(AlertType.ERROR, activity, message, btnCaption, btnCallback);
    }

    public static void alertImportant(final Activity activity, final String message) {
        alert(AlertType.IMPORTANT, activity, message);
    }

    /**
     * With no caption or callback, the button reads as the platform OK and only dismisses.
     */
    public static void alert(final AlertType type, final Activity activity, final String message) {
        alert(type, activity,message, null, null);
    }

    /**
     * Title and icon start as the app title and -1. ERROR gives the error title and icon, APP
     * gives the launcher icon, IMPORTANT gives the intro title with the info icon, and INFO gives
     * the app name with the info icon. WARNING and SUCCESS keep the app title and the -1 icon.
     */
    public static void alert(final AlertType type, final Activity activity, final String message,final String btnCaption, final Runnable btnCallback) {
      try {

                String title = ProHelper.getAppTitle(activity);
                int iconId = -1;
                if (type == AlertType.ERROR) {
                    title = activity.getResources().getString(R.string.msg_error_title);
                    iconId = R.drawable.ic_alert_error_small;
                } else if (type == AlertType.APP) {
                    title = ProHelper.getAppTitle(activity);
                    iconId = R.mipmap.ic_launcher;
                }

            if (type == AlertType.IMPORTANT) {
                title = activity.getResources().getString(R.string.msg_intro_title);
                iconId = R.drawable.ic_alert_info_small;
            } else if (type == AlertType.INFO) {
                title = activity.getResources().getString(R.string.app_name);
                iconId = R.drawable.ic_alert_info_small;
            }

            // Copies the results into final variables so the anonymous Runnable can capture them.
            final String finalTitle = title;
            final int finalIconId = iconId;
            // Posting to the main looper lets this run from background threads. The dialog is
            // built and shown later, after alert has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dlgBuilder = createDialog(activity, finalTitle, message, finalIconId);

                    // Caption falls back to the platform's localized OK string.
                    String caption = btnCaption != null ? btnCaption : activity.getString(android.R.string.ok);

                    // This replaces the positive button that createDialog set, so only one
                    // OK-style button appears.
                    dlgBuilder.setPositiveButton(caption, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            if(btnCallback != null) {
                                btnCallback.run();
                            }
                        }
                    });


                    AlertDialog alertDialog = dlgBuilder.create();
                    alertDialog.show();
                }
            });

        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }



    /**
     * Shows a themed Yes/No warning dialog on the main thread. Yes runs okCallback when it is
     * non-null. No has a null listener and only dismisses.
     */
    public static void confirm(final Activity activity, final String message, final Runnable okCallback) {
      try {
          new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                  String title = activity.getResources().getString(R.string.msg_confirm_title);

                  int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);
                  AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity, themeId);
                  int iconId = R.drawable.ic_alert_warning_small;

                  dlgBuilder.setIcon(iconId);
                  dlgBuilder.setTitle(title);
                  dlgBuilder.setMessage(message);
                  dlgBuilder.setNegativeButton(R.string.no, null);
                  dlgBuilder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(android.content.DialogInterface dialog, int whichButton) {
                          if (okCallback != null)
                              okCallback.run();
                      }
                  });


                  AlertDialog dialog = dlgBuilder.create();

                  dialog.show();
              }
          });
      }
      catch (Exception ex) {
          LogHelper.logx(ex);
      }
    }

    /**
     * WARNING and SUCCESS have no branch in alert, so they get the default title and icon.
     */
    enum AlertType {
        APP,
        INFO,
        WARNING,
        ERROR,
        SUCCESS,
        IMPORTANT
    }


    /**
     * Returns an unshown builder, which lets callers change buttons before calling create.
     */
    public static AlertDialog.Builder createDialog(Activity activity, String title, String msg, int iconId) {
        int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);



        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity, themeId);

        dlgBuilder.setIcon(iconId);
        dlgBuilder.setTitle(title);

        dlgBuilder.setMessage(msg);
        dlgBuilder.setPositiveButton(R.string.tafDialog_ok, null);

        return dlgBuilder;
    }


}
