/*
 * Callback that an action calls from sendResult once it has finished.
 */
package com.privenex.taflib.tools.rollingActions;

public interface ActionListener {
    void actionDone(AbstractAction action);
}
