package com.ralderia.doc.task;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The render tasks the page views have sent and not yet got back, by key object (identity), for
 * every document. Removing a key takes its task out of the queue; releasing a document does that
 * for all of its tasks. Used on the main thread only.
 */
public class TaskCache
{
	private final IdentityHashMap<Object, RenderTask> tasks = new IdentityHashMap<Object, RenderTask>();

	void put(Object key, RenderTask task)
	{
		tasks.put(key, task);
	}

	RenderTask get(Object key)
	{
		return tasks.get(key);
	}

	void remove(Object key)
	{
		RenderTask task = tasks.remove(key);
		if (task != null)
		{
			task.owner.removeTask(task);
		}
	}

	void releaseDocument(CachedDocument document)
	{
		ArrayList<Object> keys = new ArrayList<Object>();
		for (Map.Entry<Object, RenderTask> e : tasks.entrySet())
		{
			if (e.getValue().document == document)
			{
				keys.add(e.getKey());
			}
		}
		for (Object key : keys)
		{
			remove(key);
		}
	}
}
