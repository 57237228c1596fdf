/*
 * Checks that release() ends the watcher's HandlerThread after setup() and start(), reading the
 * private mThread field through the field helper and waiting up to one second for the thread to
 * die.
 */
package com.privenex.taflib.managers;

import static com.privenex.hibernatos.testing.AppTestUtil.field;
import static org.junit.Assert.assertFalse;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsWatcherTest {

    @Test
    public void releaseEndsThePollingThread() throws Exception {
        RunningAppsWatcher watcher = RunningAppsWatcher.i();
        watcher.setup();
        watcher.start();

        watcher.release();
        HandlerThread thread = (HandlerThread) field(RunningAppsWatcher.class, watcher, "mThread");
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
