package com.ralderia.app.task;

/** Lets one thread wait until another says its work is done. */
public class TaskWaiter {
    private boolean done;

    public synchronized void notifyDone() {
        done = true;
        notifyAll();
    }

    public synchronized void waitDone() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
