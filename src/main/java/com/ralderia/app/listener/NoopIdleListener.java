/*
 * IdleListener that ignores every idle notification it receives.
 */
package com.ralderia.app.listener;

public class NoopIdleListener implements IdleListener {
    @Override
    public void onIdle() {
    }
}
