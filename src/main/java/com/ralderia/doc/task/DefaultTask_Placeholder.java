package com.ralderia.doc.task;

/**
 * A task with no work of its own. When it comes back with Result_RiskyNeedSave the scheduler does
 * not queue it again.
 */
class DefaultTask_Placeholder extends DocTask
{
	protected DefaultTask_Placeholder(DocumentManager2 owner, CachedDocument document, TaskListener listener)
	{
		super(owner, document, listener);
	}

	@Override
	public String toString()
	{
		return "DV_PlaceholderTask";
	}

	@Override
	protected void execute()
	{
		state = Task_Finished;
	}
}
