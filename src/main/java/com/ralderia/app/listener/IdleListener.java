/*
 * Callback run by AppEventDispatcher.notifyIdle, including from its once-a-second inactivity poll.
 */
package com.ralderia.app.listener;

public interface IdleListener {
    void onIdle();
}
