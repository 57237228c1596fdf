package com.privenex.hibernatos.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

import com.privenex.hibernatos.tasker.Constants;

/**
 * Class for managing the {@link Bundle} for this plug-in.
 * <p>
 * Note the Bundle for this plug-in has an extra value that stores the version code of the app that
 * saved the Bundle.
 */
public final class PluginBundleManager {

    /**
     * Type: {@code int}.
     */
    public static final String BUNDLE_EXTRA_INT_VERSION_CODE =
            "com.privenex.hibernatos.extra.INT_VERSION_CODE"; //$NON-NLS-1$
    /**
     * Type: {@code int}.
     */
    public static final String BUNDLE_EXTRA_INT_ACTION =
            "com.privenex.hibernatos.extra.INT_ACTION"; //$NON-NLS-1$

    /**
     * Stored in the bundle as an int. Blurb and fire code treat every value other than
     * ACTION_HIBERNATE as hibernate-and-sleep.
     */
    public static int ACTION_HIBERNATE_AND_SLEEP = 0;
    public static int ACTION_HIBERNATE = 1;

    /**
     * Method to verify the content of the bundle are correct.
     * <p>
     * This method will not mutate {@code bundle}.
     *
     * @param bundle bundle to verify. May be null, which will always return false.
     * @return true if the Bundle is valid, false if the bundle is invalid.
     */
    public static boolean isBundleValid(final Bundle bundle) {
        if (null == bundle) {
            return false;
        }


        if (!bundle.containsKey(BUNDLE_EXTRA_INT_ACTION) ||
                !bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE)) {
            return false;
        }


        // Exactly the two known keys are allowed. Any extra key, for example one added by a host,
        // makes the bundle invalid.
        if (2 != bundle.keySet().size()) {
            return false;
        }

        // Negative action values are rejected. Values above ACTION_HIBERNATE still pass.
        if (bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION) < 0) {
            return false;
        }

        // getInt returns its default when the value is missing or not an int. Different defaults,
        // 0 and 1, give different results only in that case, so this rejects a version code stored
        // under another type.
        if (bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, 0) != bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1)) {
            return false;
        }


        return true;
    }

    /**
     * @param context          Application context.
     * @param action           The action to be run by the plug-in.
     * @return A plug-in bundle.
     */
    public static Bundle generateBundle(final Context context, int action ) {
        final Bundle result = new Bundle();
        // The version code is stored alongside the action, giving the two keys isBundleValid
        // requires.
        result.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, Constants.getVersionCode(context));
        result.putInt(BUNDLE_EXTRA_INT_ACTION, action);
        return result;
    }

    /**
     * Private constructor prevents instantiation
     *
     * @throws UnsupportedOperationException because this class cannot be instantiated.
     */
    private PluginBundleManager() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

}
