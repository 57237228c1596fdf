package com.privenex.hibernatos.tasker;

import android.content.Context;

/**
 * Class for sharing common definitions throughout a project.
 */
public final class Constants {
    /**
     * Tag for logging messages.
     */
    public static final String LOG_TAG = "ToastSetting";

    /**
     * Flag to indicate whether debug logging should be enabled.
     */
    public static final boolean IS_LOGGABLE = false;

    /**
     * Flag to indicate whether the current thread should be checked to verify it is the correct
     * thread.
     */
    public static final boolean IS_CORRECT_THREAD_CHECKING_ENABLED = false;

    /**
     * Flag to indicate whether public API methods should check the user input for validity.
     */
    public static final boolean IS_PARAMETER_CHECKING_ENABLED = false;

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private Constants() {
        // Reflection can still reach a private constructor, so this throws to keep the class from
        // ever being instantiated.
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Returns this package's versionCode, or 1 when the context cannot look up package info. Any
     * other failure is rethrown unchecked, so callers never see a checked exception.
     */
    public static int getVersionCode(final Context context) {
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (UnsupportedOperationException e) {
            // do nothing, just return default value
        } catch (Exception e) {
            // A missing own package is not treated as recoverable, so it surfaces as a crash.
            throw new RuntimeException(e);
        }

        return versionCode;
    }


}
