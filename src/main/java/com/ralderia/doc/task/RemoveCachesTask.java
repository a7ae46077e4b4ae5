/*
 * A low-priority task that asks the native core to drop caches for the file captured at
 * construction, given the page index passed in. The scheduler creates one for the current page
 * after other tasks finish.
 */
package com.ralderia.doc.task;

class RemoveCachesTask extends DocTask 
{
	protected String fileId;
	protected int pageIndex;
	
	RemoveCachesTask(DocumentManager2 owner, CachedDocument document,
			int pageIndex, TaskListener listener) 
	{
		super(owner, document, listener);
		
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		
		setPriority(Priority_Low);
	}
	
	@Override
	public String toString()
	{
		return "DV_RemoveNotNeededCachesTask";
	}

	@Override
	protected void execute()
	{
		state = Task_Running;
		// execute does not check state itself. TaskRunner only calls it when the task is Ready and
		// not cancelled.
		core.removeNotNeededCaches(fileId, pageIndex);
		state = Task_Finished;
	}	
}
