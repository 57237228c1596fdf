/*
 * Checks that a WorkerFragment whose task finishes while its activity is paused still reports the
 * result, and is gone from the fragment manager and no longer running once the activity resumes.
 */
package com.privenex.taflib.utils;

import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WorkerFragmentTest {

    @Test
    public void taskEndingWhilePausedIsStoppedOnResume() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        FragmentManager fm = controller.get().getFragmentManager();
        final CountDownLatch go = new CountDownLatch(1);
        final AtomicBoolean finished = new AtomicBoolean();
        WorkerFragment worker = new WorkerFragment();
        // The task blocks on the latch, so it cannot finish before the pause below; an interrupt
        // ends it with a null result.
        worker.setTask(new WorkerFragment.Task() {
            @Override
            public Bundle run(WorkerFragment.Worker w, Bundle params) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return null;
                }
                return new Bundle();
            }
        });
        worker.setCallback(new WorkerFragment.Callback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onTaskFinished(Bundle result) {
                finished.set(true);
            }
        });
        assertTrue(worker.start(fm, "worker", null));
        idle();

        controller.pause();
        // Released only after the pause, so the task ends while the activity is paused.
        go.countDown();
        // Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each
        // round so the finish callback gets a chance to run.
        for (int i = 0; i < 500 && !finished.get(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(finished.get());

        controller.resume();
        idle();
        assertFalse(worker.isRunning());
        assertNull(fm.findFragmentByTag("worker"));
    }
}
