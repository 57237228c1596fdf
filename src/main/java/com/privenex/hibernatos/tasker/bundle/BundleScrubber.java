package com.privenex.hibernatos.tasker.bundle;

import android.content.Intent;
import android.os.Bundle;

/**
 * <p>
 * This class contains utility classes for scrubbing {@link Intent} and {@link Bundle} objects
 * that cannot be read by this plug-in.
 * </p>
 */
public final class BundleScrubber {

    /**
     * Scrubs all {@link Bundle}s in an {@link Intent}.
     *
     * @param intent a potentially null (but recommended to be non-null) {@link Intent} to be
     *               scrubbed.
     * @return true if the bundle was scrubbed.
     */
    public static boolean scrub(final Intent intent) {
        // A null intent counts as not scrubbed.
        if (null == intent) {
            return false;
        }

        return scrub(intent.getExtras());
    }

    /**
     * Scrubs a {@link Bundle}.
     *
     * @param bundle a potentially null (but recommended to be non-null) {@link Bundle} to be
     *               scrubbed.
     * @return true if the bundle was scrubbed.
     */
    public static boolean scrub(final Bundle bundle) {

        // A null bundle is left alone and reports false.
        if (null != bundle) {
            try {
                // Looking up any key forces the bundle to unparcel. A bundle holding classes this
                // process cannot load throws here instead of later, in a caller's read.
                bundle.containsKey(null);
            } catch (final Exception e) {
                /*
                 * The bundle could not be unparceled, so it is cleared.
                 */
                bundle.clear();
                // True only when the contents were discarded, so the caller will find the bundle
                // empty.
                return true;
            }
        }

        return false;
    }

}
