package com.ralderia.module.connectpdf;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * The connected-document background service: it runs the service requests the tool handler queues
 * (operation logs of connected documents), one after the other on its own thread, while it is not
 * paused.
 */
public class CTP_TaskService extends Service {
    public class LocalBinder extends Binder {
        public CTP_TaskService getService() {
            return CTP_TaskService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    private boolean paused = true;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void initialize() {
        synchronized (tasks) {
            paused = true;
        }
    }

    public void addTask(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        runTasks();
    }

    public void pauseTasks() {
        synchronized (tasks) {
            paused = true;
        }
    }

    public void resumeTasks() {
        synchronized (tasks) {
            paused = false;
        }
        runTasks();
    }

    private void runTasks() {
        synchronized (tasks) {
            if (paused || running || tasks.isEmpty()) {
                return;
            }
            running = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable task;
                    synchronized (tasks) {
                        if (paused || tasks.isEmpty()) {
                            running = false;
                            return;
                        }
                        task = tasks.remove(0);
                    }
                    task.run();
                }
            }
        }).start();
    }
}
