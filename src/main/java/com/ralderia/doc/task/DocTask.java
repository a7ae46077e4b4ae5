/*
 * Base for the units of document work that TaskScheduler queues and TaskRunner executes. A task
 * starts Ready, and its execute moves it through Running to Finished or Error, or to Waiting,
 * which makes the runner call execute again. resultCode packs an error code in its low 16 bits and
 * flags above them. The scheduler reads the flags to decide whether to retry the task. priority
 * selects the scheduler queue, and getThreadPriority turns it into an Android thread priority for
 * the worker thread. Completion reaches the single callback through notifyFinished.
 */
package com.ralderia.doc.task;

import android.os.Process;

import com.ralderia.doc.nativ.DN_Core;

import java.util.ArrayList;
import java.util.Iterator;

abstract class DocTask 
{
	/**
	 * Values of state. Task_Error is negative, so it is never mistaken for a normal stage.
	 */
	protected static final int Task_Ready		= 1;
	protected static final int Task_Running 	= 2;
	protected static final int Task_Finished 	= 3;
	protected static final int Task_Waiting		= 4;
	
	protected static final int Task_Error = -1;
	
	/**
	 * Priority values also index the scheduler's queues 0..6, and higher values are dispatched
	 * first. Indexes 3 to 5 have no name here.
	 */
	protected static final byte Priority_Lowest		= 0;
	protected static final byte Priority_Low		= 1;
	protected static final byte Priority_Normal 	= 2;
	protected static final byte Priority_Higher		= 6;
	
	/**
	 * The error code sits in the low 16 bits and flags above them. Result_RiskyNeedSave is bit 16,
	 * so a resultCode of 0x10078 gives getErrorCode 120 (Result_SaveError) and getResultFlags
	 * 0x10000.
	 */
	protected static final int Result_NoError = 0x0000;
	protected static final int Result_TaskNotReady = 9;

	protected static final int Result_SaveError = 120;

	protected static final int Result_RiskyNeedSave	= 0x10000;
	
	protected interface TaskListener
	{
		public void onFinished(DocTask task);
	}
	
	protected DocumentManager2 owner;	//task from which document manager
	protected DN_Core core;		//core called by task
	protected CachedDocument document;		//task to which document

	protected int state;
	protected int priority;
	protected int threadPriority;
	protected boolean cancelled;
	
	protected int resultCode;
	
	/**
	 * notifyFinished never calls these listeners. They are only collected by addListener and moved
	 * to another task by transferListeners.
	 */
	protected ArrayList<TaskListener> listeners;
	protected TaskListener callback;
	
	/**
	 * owner must be non-null because its core is fetched here. The listener becomes the callback
	 * that notifyFinished invokes.
	 */
	protected DocTask(DocumentManager2 owner, CachedDocument document, TaskListener listener)
	{
		this.owner = null;
		this.core = null;
		this.document = null;
		
		state = Task_Ready;
		priority = Priority_Normal;
		threadPriority = -1;
		cancelled = false;
		
		resultCode = Result_NoError;
		
		callback = null;
		
		this.owner = owner;
		this.core = owner.getCore();
		this.document = document;
		
		this.callback = listener;
	}
	
	/**
	 * Used by the scheduler to run a task again. The cancelled flag, priority and listeners are
	 * kept.
	 */
	protected void reset()
	{
		state = Task_Ready;
		resultCode = Result_NoError;
	}
	
	@Override
	public String toString()
	{
		return "DV_Task";
	}
	
	protected int getPriority()
	{
		return priority;
	}
	
	protected void setPriority(int priorityLevel)
	{
		priority = priorityLevel;
	}
	
	/**
	 * An explicit threadPriority of 0 or more wins, and the constructor's -1 means none is set.
	 * Otherwise Normal maps to DEFAULT, Low to BACKGROUND and Lowest to LOWEST, and any other
	 * value, such as Higher (6), falls back to DEFAULT.
	 */
	protected int getThreadPriority()
	{
		if (threadPriority >= 0)
		{
			return threadPriority;
		}
		switch (priority) 
		{
    		case Priority_Normal:
    			return Process.THREAD_PRIORITY_DEFAULT;
    		case Priority_Low:
    			return Process.THREAD_PRIORITY_BACKGROUND;
    		case Priority_Lowest:
        		return Process.THREAD_PRIORITY_LOWEST;
    	}
		return Process.THREAD_PRIORITY_DEFAULT;
	}
	
	protected void setThreadPriority(int priority)
	{
		threadPriority = priority;
	}
	
	//if interruptible, the task can be removed from the queue and canceled
	protected boolean isInterruptible()
	{
		return true;
	}
	
	/**
	 * Only sets the flag. TaskRunner checks it before calling execute, so a task already inside
	 * execute keeps running.
	 */
	protected void cancel()
	{
		cancelled = true;
	}
	
	protected boolean isCancelled()
	{
		return cancelled;
	}
	
	protected boolean isCanceled()
	{
		return isCancelled();
	}
	
	protected boolean isSticky()
	{
	    return false;
	}
	
	protected int getState()
	{
		return state;
	}
	
	protected boolean isFinished()
	{
		return state == Task_Finished;
	}
	
	/**
	 * Task_Error and Task_Waiting both count as not successful. A Finished task counts even if
	 * resultCode holds an error.
	 */
	protected boolean isSuccess()
	{
		return isFinished();
	}
	
	protected int getErrorCode()
	{
		return resultCode & 0xffff;
	}
	
	protected int getResultFlags()
	{
		return resultCode & ~0xffff;
	}
	
	protected void addListener(TaskListener listener)
	{
		if (listeners == null)
		{
			listeners = new ArrayList<TaskListener>();
		}
		listeners.add(listener);
	}
	
	/**
	 * Each listener is moved to target, whose list is created on first add, and this task's list
	 * is emptied so nothing is held twice.
	 */
	protected void transferListeners(DocTask target)
	{
		if (listeners != null)
		{
			Iterator<TaskListener> it = listeners.iterator();
			while (it.hasNext())
			{
				target.addListener(it.next());
			}
			listeners.clear();
		}
	}

	protected abstract void execute();
	
	protected void prepare()
	{
	}
	
	/**
	 * Invoked on the main thread by the scheduler's handlers, or directly on the caller's thread
	 * for synchronous runs.
	 */
	protected void notifyFinished()
	{
		if (callback != null)
		{
			callback.onFinished(this);
		}
	}
}
