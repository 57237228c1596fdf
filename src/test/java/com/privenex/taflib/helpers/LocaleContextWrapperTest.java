/*
 * Checks that LocaleContextWrapper.wrap gives a context whose configuration and resources use the
 * asked language, while the base context, run under the en qualifier, stays English.
 */
package com.privenex.taflib.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocaleContextWrapperTest {

    @Test
    @Config(qualifiers = "en")
    public void resourcesSpeakTheWrappedLanguageOnly() {
        Context base = RuntimeEnvironment.getApplication();
        Context french = LocaleContextWrapper.wrap(base, "fr");

        assertEquals("fr", french.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Annuler", french.getString(android.R.string.cancel));
        // Wrapping must leave the base context's own resources untouched.
        assertEquals("Cancel", base.getString(android.R.string.cancel));
    }
}
