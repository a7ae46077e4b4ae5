/*
 * Saves the document through the native core when it is modified, then runs a DocInfoTask inline
 * on the same thread to gather document info into saveResult. The task is not interruptible, so
 * the scheduler's cancelTask and cancelAll leave it queued.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

class SaveDocumentTask extends DocTask 
{
	String fileId;
	String filePath;
	boolean asCopy;
	DM_Document.DocInfo saveResult;
	
	protected SaveDocumentTask(DocumentManager2 owner, CachedDocument document,
			String filePath, boolean asCopy, TaskListener listener) {
		super(owner, document, listener);
		
		fileId = document.getFileId();
		this.filePath = filePath;
		this.asCopy = asCopy;
	}

	@Override
	public String toString() 
	{
		return "DV_SaveDocumentTask";
	}
	
	@Override
	protected boolean isInterruptible() 
	{
		return false;
	}

	@Override
	protected void prepare() 
	{
	}

	@Override
	protected void execute() 
	{	
		// A document in state -1 or a task that is not Ready gives Result_TaskNotReady, and the
		// task state is left unchanged.
		if (document.getState() == -1)
		{
			resultCode = Result_TaskNotReady;
			return;
		}
		
		if (state != Task_Ready)
		{
			resultCode = Result_TaskNotReady;
			return;
		}
		
		state = Task_Running;
		
		if(document.isModified())
		{
			//save changes
			if (core.saveDocument(fileId, filePath, document.isSaveIncrement(), asCopy) != 0)
			{
				resultCode = Result_SaveError;
			}
		}
		
		//get basic document info
		DocInfoTask infoTask = new DocInfoTask(owner, document, null);
		infoTask.execute();
		saveResult = infoTask.documentInfo;
		
		
		state = Task_Finished;
	}

}
