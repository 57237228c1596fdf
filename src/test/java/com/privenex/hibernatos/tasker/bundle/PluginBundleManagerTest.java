/*
 * Builds a bundle with PluginBundleManager.generateBundle for the hibernate action, checks that
 * isBundleValid accepts it, then checks that each variant is rejected: null, a missing key, an
 * added key, a wrongly typed value and a negative action.
 */
package com.privenex.hibernatos.tasker.bundle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which stored bundles the edit screen and the fire receiver accept. */
@RunWith(RobolectricTestRunner.class)
public class PluginBundleManagerTest {

    /**
     * Each call builds a new bundle, so every variant below changes only its own copy.
     */
    private Bundle generated() {
        return PluginBundleManager.generateBundle(RuntimeEnvironment.getApplication(), PluginBundleManager.ACTION_HIBERNATE);
    }

    @Test
    public void onlyTheTwoIntKeysWithAnActionOfZeroOrMoreAreValid() {
        assertTrue(PluginBundleManager.isBundleValid(generated()));
        assertFalse(PluginBundleManager.isBundleValid(null));

        Bundle missing = generated();
        missing.remove(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE);
        assertFalse(PluginBundleManager.isBundleValid(missing));

        Bundle extra = generated();
        // Both expected keys are still present; the single added key is enough for rejection.
        extra.putString("host.extra", "x");
        assertFalse(PluginBundleManager.isBundleValid(extra));

        Bundle versionAsText = generated();
        // putString replaces the int under the same key, so the set of keys is unchanged and only
        // the value's type is wrong.
        versionAsText.putString(PluginBundleManager.BUNDLE_EXTRA_INT_VERSION_CODE, "1");
        assertFalse(PluginBundleManager.isBundleValid(versionAsText));

        Bundle negative = generated();
        // -1 lies just below the accepted range of zero or more.
        negative.putInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION, -1);
        assertFalse(PluginBundleManager.isBundleValid(negative));
    }
}
