/*
 * Per-thread reentrant key lock, plus thread helpers. A fair two-permit semaphore is the key pool;
 * the constructor takes one permit, so while requests and returns pair up, one thread at a time
 * holds a key. requestKey makes a non-holder wait on the semaphore, while a thread already in
 * holderThreads only raises its reentry count. giveBackKey counts back down and releases the
 * permit at the outermost return. The semaphore object is also the monitor that guards the lists
 * and the map. The remaining methods post work to the main looper or start plain threads, under
 * several alias names.
 */
package com.ralderia.app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class ThreadKeyLock
{
    private Handler mainHandler;
    private int maxKeys = 2; // 许可总数
    /**
     * Fair, so blocked requesters receive permits in the order they arrived.
     */
    private Semaphore keySemaphore = new Semaphore(maxKeys, true);

    private ArrayList<Long> holderThreads = new ArrayList<Long>();
    /**
     * Nesting depth per holder thread; a missing or null entry means one level.
     */
    private HashMap<Long, Integer> reentryCounts = new HashMap<Long, Integer>();
    private ArrayList<Long> waitingThreads = new ArrayList<Long>();
    private long creatorThreadId = Thread.currentThread().getId();
    private ArrayList<Long> spareThreads = new ArrayList<Long>();

    public ThreadKeyLock()
    {
        try
        {
            // Consumes one of the two permits and never gives it back itself, leaving one permit
            // for requestKey callers.
            keySemaphore.acquire();
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
    }

    public boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void requestKey()
    {
        AppLogger.info("keys", "--- ### keys ### request key >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        long threadID = Thread.currentThread().getId();
        boolean isHolder;
        synchronized (keySemaphore)
        {
            // The blocking acquire stays outside the synchronized blocks, because giveBackKey
            // needs the same monitor before it can release.
            isHolder = holderThreads.contains(threadID);
        }
        if (!isHolder)
        {
            synchronized (keySemaphore)
            {
                waitingThreads.add(threadID);
            }

            try
            {
                keySemaphore.acquireUninterruptibly();
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            }

            synchronized (keySemaphore)
            {
                holderThreads.add(threadID);
                waitingThreads.remove(threadID);
            }
        }
        else
        {
            synchronized (keySemaphore)
            {
                if (reentryCounts.get(threadID) == null)
                    reentryCounts.put(threadID, 2);
                else
                {
                    int entryCount = reentryCounts.get(threadID) + 1;
                    reentryCounts.put(threadID, entryCount);
                }
            }
        }
        AppLogger.info("keys", "--- ### keys ### request key leave ");
    }

    public void giveBackKey()
    {
        AppLogger.info("keys", "--- ### keys ### give back key <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        long threadID = Thread.currentThread().getId();
        int reentryCount;
        synchronized (keySemaphore)
        {
            Integer count = reentryCounts.get(threadID);
            if (count != null)
                reentryCount = (int) count;
            else
                reentryCount = 1;
        }
        if (reentryCount == 1)
        {
            synchronized (keySemaphore)
            {
                holderThreads.remove(threadID);
                // Clears the depth, so this thread's next request counts from one again.
                reentryCounts.put(threadID, null);
            }
            try
            {
                keySemaphore.release();
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            }
        }
        else
        {
            synchronized (keySemaphore)
            {
                reentryCounts.put(threadID, reentryCount - 1);
            }
        }
        AppLogger.info("keys", "--- ### keys ### give back key leave ");
    }

    public Handler getHandler()
    {
        if (null == mainHandler)
        {
            // Created on first use and bound to the main looper. A sent message carrying a
            // Runnable in obj has that Runnable run there, while posted Runnables run through the
            // normal callback path.
            mainHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    Runnable r = (Runnable) msg.obj;
                    if (r != null)
                        r.run();
                }

            };
        }
        return mainHandler;
    }

    /** The main-thread handler under the name most callers use. */
    public Handler getMainHandler()
    {
        return getHandler();
    }

    public Handler getMainThreadHandler()
    {
        return getHandler();
    }

    /** The main-thread handler under the name the review sync uses. */
    public Handler getUiHandler()
    {
        return getHandler();
    }

    /** requestKey under the name of the engine's lock. */
    public void lock()
    {
        requestKey();
    }

    /** giveBackKey under the name of the engine's lock. */
    public void unlock()
    {
        giveBackKey();
    }

    public void runInBackground(Runnable r)
    {
        runInThread(r);
    }

    /** runInThread under the names the connected-document code uses. */
    public void runOnWorker(Runnable r)
    {
        runInThread(r);
    }

    public void startThread(Runnable r)
    {
        runInThread(r);
    }

    public void execute(Runnable r)
    {
        runInThread(r);
    }

    public void runInThread(final Runnable runnable)
    {
        new Thread(runnable).start();
    }

    public void executeTask(BaseTask task, Object... params)
    {
        task.execute(params);
    }

    public void runAndWait(final Runnable runnable)
    {
        // The calling thread blocks until the worker finishes. notifyDone sits in finally, so the
        // done signal is sent even when the runnable throws.
        final TaskWaiter waiter = new TaskWaiter();

        new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    runnable.run();
                }
                finally
                {
                    waiter.notifyDone();
                }
            }
        }).start();

        waiter.waitDone();
    }

    /**
     * Runs the runnable on the main thread.
     * 
     * @param r
     */
    public void runOnUiThread(final Runnable r)
    {
        // Runs inline when already on the main looper, otherwise posts to the main handler. A
        // main-thread caller therefore sees the work finished before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            getHandler().post(r);
    }

    public void runAsyncIfOnMain(Runnable r)
    {
        // The reverse of runOnUiThread: a new thread is started only on the main thread, and on
        // any other thread the runnable runs inline.
        if (isMainThread())
        {
            new Thread(r).start();
        }
        else
        {
            r.run();
        }
    }

}
