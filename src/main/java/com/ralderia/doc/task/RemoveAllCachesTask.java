package com.ralderia.doc.task;

/**
 * Drops everything core has cached for the document.
 */
class RemoveAllCachesTask extends DocTask
{
	protected String fileId;

	protected RemoveAllCachesTask(DocumentManager2 owner, CachedDocument document, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document.getFileId();
	}

	@Override
	public String toString()
	{
		return "DV_RemoveAllCachesTask";
	}

	@Override
	protected void execute()
	{
		state = Task_Running;
		core.removeAllCaches(fileId);
		state = Task_Finished;
	}
}
