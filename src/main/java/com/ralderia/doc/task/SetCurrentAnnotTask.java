/*
 * Makes an annotation current through the native core at priority 6 (Priority_Higher). That is the
 * queue the scheduler checks first and the only one hasQueuedTaskFor searches.
 */
package com.ralderia.doc.task;

class SetCurrentAnnotTask extends DocTask 
{
	protected String fileId;
	protected int pageIndex;
	protected int annotIndex;
	
	protected SetCurrentAnnotTask(DocumentManager2 owner, CachedDocument document,
			int pageIndex, int annotIndex, TaskListener listener)
	{
		super(owner, document, listener);
		
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.annotIndex = annotIndex;
		
		setPriority(Priority_Higher);
	}
	
	@Override
	public String toString()
	{
		return "DV_SetCurrentAnnotTask";
	}
	
	@Override
	protected void execute() 
	{
		if (state != Task_Ready)
		{
			return;
		}
		
		state = Task_Running;
		
		// A zero error code marks the task Finished and anything else marks it Error. Flag bits
		// above 16 stay in resultCode for the scheduler.
		resultCode = core.setCurrentAnnot(fileId, pageIndex, annotIndex);
		
		//finished
		if (getErrorCode() == Result_NoError)
		{
			state = Task_Finished;
		}
		else
		{
			state = Task_Error;
		}
	}

}
