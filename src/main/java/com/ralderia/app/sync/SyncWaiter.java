package com.ralderia.app.sync;

import java.util.concurrent.CountDownLatch;

/** Blocks a worker thread until another thread (the UI) signals that it may go on. */
public class SyncWaiter {
    private final CountDownLatch latch = new CountDownLatch(1);

    public void signal() {
        latch.countDown();
    }

    public void waitFor() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
