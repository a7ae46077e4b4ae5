/*
 * Runs DocTasks, either on a single-thread executor for tasks the scheduler starts or on the
 * caller's thread through executeSync. A task executes only if it is Ready and not cancelled.
 * While it reports Waiting it is executed again, or, while the owner's flag is set, polled every
 * 500 ms. Every run ends by reporting the task to the scheduler. A result with exactly the
 * Result_RiskyNeedSave flag moves the runner's priority to Normal (2). The scheduler reads that
 * priority before enqueueing and sets it back to 1.
 */
package com.ralderia.doc.task;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskRunner implements Runnable
{
    private DocTask currentTask;		//for running task
    /**
     * Starts at 1 and is set to 2 after a risky result. TaskScheduler.enqueue rejects tasks while
     * it is 3 or 4.
     */
    private int priority;

    private TaskScheduler scheduler;

    private ExecutorService executor;

    protected TaskRunner(DocumentManager2 host, TaskScheduler scheduler)
    {
        currentTask = null;

        this.scheduler = scheduler;

        priority = 1;

        // One worker thread, so executor runs happen one after another in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    protected int getPriority()
    {
        return priority;
    }

    protected void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * prepare runs on the calling thread before the hand-off. currentTask is overwritten, so a new
     * start must wait until run has read it, which the scheduler's runningTask check provides.
     */
    protected void start(DocTask task)
    {
        currentTask = task;
        currentTask.prepare();

        executor.execute(this);
    }

    /**
     * Runs on the caller's thread. Reporting with cancelled=true and cancel=false makes postTask
     * call notifyFinished directly. The scheduler's main-thread handling, including the risky-save
     * retry and dispatchNext, is therefore skipped.
     */
    protected void executeSync(DocTask task)
    {
        if (task != null)
        {
            //already canceled (or by other reason)
            if (!task.isCancelled() && task.getState() == DocTask.Task_Ready)
            {
                task.execute();
                // The flags are compared with ==, so only a result whose sole flag is
                // Result_RiskyNeedSave qualifies.
                if (task.getResultFlags() == DocTask.Result_RiskyNeedSave)
                {
                    setPriority(DocTask.Priority_Normal);
                }
            }

            //notify scheduler running done
            scheduler.postTask(task, true, false);
        }
    }

    @Override
    public void run()
    {
        DocTask task = currentTask;

        // The worker thread is reused, so each task sets its own thread priority. Without a task
        // the thread uses background priority.
        android.os.Process.setThreadPriority(task != null ? task.getThreadPriority() : Process.THREAD_PRIORITY_BACKGROUND);

        if (task != null)
        {
            //already canceled (or by other reason)
            if (!task.isCancelled() && task.getState() == DocTask.Task_Ready)
            {
                task.execute();
                if (task.getResultFlags() == DocTask.Result_RiskyNeedSave)
                {
                    setPriority(DocTask.Priority_Normal);
                }
            }

            // The loop ends only when execute leaves a state other than Task_Waiting.
            while (task.getState() == DocTask.Task_Waiting)
            {
                if (task.owner.isFlagSet())
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (!task.isCancelled()
                        && (task.getState() == DocTask.Task_Ready || task.getState() == DocTask.Task_Waiting))
                {
                    task.execute();
                    if (task.getResultFlags() == DocTask.Result_RiskyNeedSave)
                    {
                        setPriority(DocTask.Priority_Normal);
                    }
                }
            }

            //notify scheduler running done
            scheduler.postTask(task, false, false);
        }
    }
}
