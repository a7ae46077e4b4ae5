/*
 * Holds seven queues indexed by task priority 0..6 and runs at most one executor task at a time,
 * recorded in runningTask. dispatchNext takes the head of the highest non-empty queue, removes it
 * and gives it to the runner. When a task ends, postTask sends a message that uiHandler handles:
 * it clears runningTask, notifies the task, dispatches the next one, and may queue a
 * RemoveCachesTask for the current page. A result flagged Result_RiskyNeedSave makes that task
 * foregroundTask, which is reset and put back at the head of its queue. Cancelled tasks go through
 * backgroundHandler, which only notifies them.
 */
package com.ralderia.doc.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.ralderia.app.AppContext;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Both handlers run on the main looper. Tasks are also queued from other threads (a shared
 * review adds its annotations from its own), so the queues are changed and a task is started
 * under the scheduler's lock: two threads never start one task twice.
 */
class TaskScheduler
{
	/**
	 * Only enqueue checks this. enqueueFirst and dispatchNext ignore it.
	 */
	private boolean enabled;		//if false, cannot enqueue tasks
	/**
	 * A task's priority is its queue index, so a priority outside 0..6 throws
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<ArrayList<DocTask>> queues;
	/**
	 * Scratch list that cancelAll uses to remove cancelled tasks after iterating over a queue.
	 */
	private ArrayList<DocTask> pendingTasks;
	/**
	 * Non-null while a task is handed to the runner and not yet reported. The dispatchNext check
	 * relies on it to keep one executor task at a time.
	 */
	private volatile DocTask runningTask;
	/**
	 * The task being retried after a risky-save result. While it is set, further risky results are
	 * not retried.
	 */
	private DocTask foregroundTask;
	
	private Handler uiHandler;
	private Handler backgroundHandler;
	
	private DocumentManager2 host;
	private TaskRunner runner;
	
	protected TaskScheduler(DocumentManager2 host)
	{
		this.host = host;
	
		runner = new TaskRunner(host, this); 
		enabled = true;
		runningTask = null;
		foregroundTask = null;
		
		queues = new ArrayList<ArrayList<DocTask>>();
		for (int i = 0; i <= DocTask.Priority_Higher; i++)
		{
			queues.add(new ArrayList<DocTask>(8));
		}
		pendingTasks = new ArrayList<DocTask>(8);
		
		uiHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
					// 1 is a normal completion and 3 a sticky one. Both are handled alike here,
					// but the separate value lets hasActiveTaskFor detect pending sticky
					// completions.
					case 1:
					case 3:
						DocTask task = (DocTask)(msg.obj);
						
						if (task.getResultFlags() == DocTask.Result_RiskyNeedSave)
						{
                            // Only the first risky task is retried. It is reset to Ready and put
                            // at the head of its queue, and the owner is released. A
                            // DefaultTask_Placeholder is held but not queued again. A second risky
                            // result while one is pending is reported as finished, and the reader
                            // status is set to 0.
                            if(foregroundTask == null)
                            {
                                foregroundTask = task;
                                foregroundTask.reset();

                                if (!(task instanceof DefaultTask_Placeholder))
                                {
                                    enqueueFirst(foregroundTask);
                                }

                                task.owner.release();
                            }
                            else
                            {
                                task.notifyFinished();
                                AppContext.getInstance().getReader().setStatus(0);
                            }

                            runner.setPriority(1);
						}
						else	//other
						{
							// When the retried task finally ends without the flag, the slot is
							// cleared so a later risky result can use it.
							if (task == foregroundTask)
							{
								foregroundTask = null;
							}
							
							task.notifyFinished();
						}
						
						// runningTask must be cleared before dispatchNext, whose check would
						// otherwise start nothing.
						runningTask = null;
						
						//dispatch the next task
						dispatchNext();

					
						//queue a task to remove unneeded caches
						CachedDocument activeDoc = (CachedDocument) AppContext.getInstance().getReader().getDocView().getDocument();
						// Cleanup is queued only when nothing new started, the active document is
						// loaded, the view is not busy, and the finished task was not itself a
						// RemoveCachesTask. The last check keeps the cleanup from re-queuing
						// itself after every run.
						if(runningTask == null && activeDoc != null && activeDoc.isLoaded() && !((DocView)AppContext.getInstance().getReader().getDocView()).isBusy() && !(task instanceof RemoveCachesTask))
						{
							RemoveCachesTask newTask = new RemoveCachesTask(host, activeDoc, AppContext.getInstance().getReader().getDocView().getPageLayout().currentPageIndex, null);
							enqueue(newTask);
						}
						
						break;
				}
			}
		};
		
		backgroundHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
					case 1:
					case 3:
						// Only queued tasks are cancelled this way, so no runner slot needs
						// freeing and nothing is dispatched.
						DocTask task = (DocTask)(msg.obj);
						//notify cancellation
						task.notifyFinished();
						break;
				}
			}
		};
	}
	
	//enable scheduler to run new task
	protected void enable()
	{
		enabled = true;
	}
	
	//disable scheduler to run new task
	protected void disable()
	{
		enabled = false;
	}
	
	protected synchronized void dispatchNext()
	{
        //start the next task if none is running
		if (runningTask == null) 
		{
			runningTask = pickNext();
			if (runningTask != null)
			{
				//remove from list
				removeFromQueue(runningTask);
				
				//start task
				runner.start(runningTask);
			}
		}
	}
	
	/**
	 * Bypasses the enabled and runner-priority checks that enqueue applies, and places the task
	 * ahead of others of its priority.
	 */
	protected synchronized DocTask enqueueFirst(DocTask task)
	{
		queues.get(task.getPriority()).add(0, task);
		dispatchNext();

		return task;
	}
	
	//put a new task into list
	protected synchronized DocTask enqueue(DocTask task)
	{
		// A rejected task yields null and is neither queued nor notified. Callers detect the
		// rejection from the return value.
		if (!enabled || runner.getPriority() == 3 || runner.getPriority() == 4)
		{
			task = null;
		}
		else
		{
			queues.get(task.getPriority()).add(task);
			dispatchNext();
		}
		
		return task;
	}
	
	/**
	 * Executes on the caller's thread without taking the lock or setting runningTask, so it does
	 * not wait for the executor's task.
	 */
	protected DocTask runNow(DocTask task)
	{
		runner.executeSync(task);
		return task;
	}
	
	private DocTask pickNext()
	{
		// With restricted scheduling on and the view busy, only queue 4 is considered, and its
		// task is forced to background thread priority. The head is returned without being
		// removed, and dispatchNext removes it.
		if (!DocConfig.restrictedScheduling || !((DocView)AppContext.getInstance().getReader().getDocView()).isBusy())
		{
			for (int i = DocTask.Priority_Higher; i >= 0; i--)
			{
				ArrayList<DocTask> queue = queues.get(i);
				if (queue.size() > 0)
				{
					return queue.get(0);
				}
			}
		}
		else
		{
			ArrayList<DocTask> queue = queues.get(4);
			if (queue.size() > 0)
			{
				DocTask task = queue.get(0);
				task.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return task;
			}
		}
		
		return null;
	}
	
	private boolean removeFromQueue(DocTask task)
	{
		// Looks only in the queue for the task's current priority, so a task's priority must not
		// change while it is queued.
		return queues.get(task.getPriority()).remove(task);
	}
	
	//remove a queued task and cancel it
	protected synchronized boolean cancelTask(DocTask task)
	{
		// A task that is not interruptible or not queued, for example one already running, is left
		// alone. The result is always true.
		if (task.isInterruptible())
		{
			if (removeFromQueue(task))
			{
				task.cancel();
				postTask(task, true, true);
			}
		}
		return true;
	}
	
	protected synchronized void cancelAll(boolean addSpecialTask)
	{
		Iterator<ArrayList<DocTask>> it = queues.iterator();
		while (it.hasNext())
		{
			ArrayList<DocTask> list = it.next();
			Iterator<DocTask> it2 = list.iterator();
			while (it2.hasNext())
			{
				DocTask task = it2.next();
				if (task.isInterruptible())
				{
					task.cancel();
					postTask(task, true, true);
					
					// Removal waits until after the inner iteration, since removing while
					// iterating would throw ConcurrentModificationException. Non-interruptible
					// tasks stay queued.
					pendingTasks.add(task);
				}
			}
			list.removeAll(pendingTasks);
			pendingTasks.clear();
		}
	}
	
	protected synchronized boolean hasActiveTaskFor(DM_Document document)
	{
		// Looks for sticky tasks of this document in the top queue and in the running task. Any
		// pending sticky completion message counts regardless of document.
		Iterator<DocTask> it = queues.get(DocTask.Priority_Higher).iterator();
		while (it.hasNext())
		{
			DocTask task = it.next();
			if (task.isSticky() && task.document == document)
			{
				return true;
			}
		}
		if (runningTask != null && runningTask.isSticky() && runningTask.document == document)
		{
			return true;
		}
		if (uiHandler.hasMessages(3))
		{
		    return true;
		}
		return false;
	}
	
	protected synchronized boolean hasQueuedTaskFor(DM_Document document)
	{
		// Checks only the top-priority queue, for a task of any kind on this document. The running
		// task is not counted.
		Iterator<DocTask> it = queues.get(DocTask.Priority_Higher).iterator();
		while (it.hasNext())
		{
			DocTask task = it.next();
			if (task.document == document)
			{
				return true;
			}
		}
		return false;
	}
	
	//report the end of a task; synchronous ones are notified directly, others through the handlers
	protected void postTask(DocTask task, boolean cancelled, boolean cancel)
	{	
		// Sticky tasks use message 3 and others message 1. A cancelled queued task goes to
		// backgroundHandler, and a synchronous run is notified at once on the current thread. A
		// normal finish goes to uiHandler, which frees runningTask.
		Message msg = new Message();
		if (task.isSticky())
		{
			msg.what = 3;
		}
		else
		{
			msg.what = 1;
		}
		msg.obj = task;
		if (cancelled)
		{
		    if (cancel)
		    {
		        backgroundHandler.sendMessage(msg);
		    }
		    else
		    {
		        task.notifyFinished();
		    }
		}
		else
		{
		    uiHandler.sendMessage(msg);
		}
	}
}
