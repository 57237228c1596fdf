/*
 * Checks that a second startRolling while an action is still pending neither restarts nor ends the
 * chain.
 */
package com.privenex.taflib.tools.rollingActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionsRollerTest {

    /** Works in the background: reports only when the test sends its result. */
    static class PendingAction extends AbstractAction {
        PendingAction() {
            super("done", "failed");
        }

        /**
         * run() does nothing, so the roller stays busy until the test calls sendResult.
         */
        @Override
        protected void run() {
        }
    }

    @Test
    public void secondStartWhileRollingLeavesTheChainRunning() {
        ActionsRoller roller = new ActionsRoller();
        PendingAction action = new PendingAction();
        roller.addAction(action);

        roller.startRolling();
        roller.startRolling();
        assertTrue(roller.isRolling());
        assertEquals(0, roller.getResultMessagesCount());

        // Sending success finishes the only action, so rolling ends and exactly one result message
        // is recorded, though startRolling was called twice.
        action.sendResult(true);
        assertFalse(roller.isRolling());
        assertEquals(1, roller.getResultMessagesCount());
    }
}
