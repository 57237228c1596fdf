/*
 * Theme helpers read the saved preference from SettingsHelper.i().getTheme() on each call and map
 * "dark", "dark2", "light" or "light2" to a style; anything else falls back to the light style.
 * The style is applied to an activity, to a dialog-style activity, or to a wrapping context.
 * Drawable helpers tint icons through DrawableCompat, using either a color resolved from a theme
 * attribute of the given activity or an explicit color. Callers should use the returned drawable,
 * because wrap may return a different object than the input.
 */
package com.privenex.hibernatos.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.ContextThemeWrapper;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class UiUtil {

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS with the caller's context;
     * Util.closeNotificationPanel does the same with the application context.
     */
    static public void closeNotificationBar(Context context) {
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialog);
    }

    static public Drawable setAlpha(Drawable d, float alpha) {
        // alpha is a 0 to 1 fraction scaled to 0 to 255, with the cast truncating. For example,
        // 0.5 gives 127. The passed drawable itself is changed and returned.
        d.setAlpha((int) (alpha * 255));
        return d;
    }

    static public Drawable tintIcon(Activity activity, int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(activity, resourceId);
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        return tintIcon(activity, drawable.mutate());
    }

    public static Drawable tintIcon(Activity activity, Drawable drawable) {
        // The color comes from the myIconTint attribute of the activity's current theme, so the
        // result depends on the theme already applied.
        int tintColor = ThemeHelper.getColor(activity, R.attr.myIconTint);
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, tintColor);
        return wrapped;
    }

    static public Drawable tintDisabledIcon(Activity activity, int resourceId) {
        int tintColor = ThemeHelper.getColor(activity, R.attr.disabledBtnIconBackground);
        // Resolves the disabledBtnIconBackground color and hands off to the Context overload,
        // which loads, wraps, mutates and tints.
        return tintIcon(activity, resourceId, tintColor);
    }

    static public Drawable tintSettingIcon(Activity activity, int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(activity, resourceId);
        // This path does not call mutate(); the tint is set on the wrapper of the drawable exactly
        // as it was loaded.
        return tintSettingIcon(activity, drawable);
    }

    public static Drawable tintSettingIcon(Activity activity, Drawable drawable) {
        // The color comes from the settingIconTint attribute of the activity's theme.
        int tintColor = ThemeHelper.getColor(activity, R.attr.settingIconTint);
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, tintColor);
        return wrapped;
    }

    public static Drawable tintIcon(Drawable drawable, int color) {
        // The tint uses the explicit color with no theme lookup and no mutate() call.
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable tintIcon(Context context, int resourceId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        drawable = DrawableCompat.wrap(drawable);
        // The mutate() call is made on the wrapped drawable before the tint is set.
        DrawableCompat.setTint(drawable.mutate(), color);
        return drawable;
    }

    static public ContextThemeWrapper getAppThemedContext(Context context) {
        // The light style stays chosen when the preference matches none of the four known values.
        int resId = R.style.AppTheme_Light;
        String themePref = SettingsHelper.i().getTheme();

        if (themePref.equals("dark")) {
            resId = R.style.AppTheme_Dark;
        } else if (themePref.equals("dark2")) {
            resId = R.style.AppTheme_Dark2;
        } else if (themePref.equals("light")) {
            resId = R.style.AppTheme_Light;
        } else if (themePref.equals("light2")) {
            resId = R.style.AppTheme_Light2;
        } else {
            // default light
        }

        // Wraps the given context instead of changing it, so only inflation through the returned
        // context sees the chosen style.
        return new ContextThemeWrapper(context, resId);
    }

    /**
     * Same mapping as applyTheme, but to the ActivityDialog variants. Like any Activity.setTheme
     * call, it takes effect only if made before the activity's views are created.
     */
    static public void applyActivityDialogTheme(Activity activity) {
        String themePref = SettingsHelper.i().getTheme();
        LogHelper.log("applyTheme  themePref " + themePref);
        if (themePref.equals("dark")) {
            activity.setTheme(R.style.AppTheme_Dark_ActivityDialog);
        } else if (themePref.equals("dark2")) {
            activity.setTheme(R.style.AppTheme_Dark2_ActivityDialog);
        } else if (themePref.equals("light")) {
            activity.setTheme(R.style.AppTheme_Light_ActivityDialog);
        } else if (themePref.equals("light2")) {
            activity.setTheme(R.style.AppTheme_Light2_ActivityDialog);
        } else {
            // default light

            activity.setTheme(R.style.AppTheme_Light_ActivityDialog);
        }
    }

    /**
     * Maps the preference to a full-screen app style; unknown values get the light style.
     */
    public static void applyTheme(Activity activity) {
        String themePref = SettingsHelper.i().getTheme();

        LogHelper.log("applyTheme  themePref " + themePref);
        if (themePref.equals("dark")) {
            activity.setTheme(R.style.AppTheme_Dark);
        } else if (themePref.equals("dark2")) {
            activity.setTheme(R.style.AppTheme_Dark2);
        } else if (themePref.equals("light")) {
            activity.setTheme(R.style.AppTheme_Light);
        } else if (themePref.equals("light2")) {
            activity.setTheme(R.style.AppTheme_Light2);
        } else {
            // default light

            activity.setTheme(R.style.AppTheme_Light);
        }
    }

    static public int getDialogTheme(Context context) {
        // Resolves the customDialog attribute inside the preference-themed context, so the dialog
        // style follows the saved theme rather than the caller's own theme.
        return ThemeHelper.getResourceId(getAppThemedContext(context), R.attr.customDialog);
    }
}
