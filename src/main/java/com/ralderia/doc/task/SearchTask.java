/*
 * Searches one page for the keyword through the native core, which fills results. The result list
 * is created on first run and then reused. The core's code decides between Finished and Error.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

class SearchTask extends DocTask 
{
	protected String fileId;
	protected int pageIndex;
	protected String keyword;
	
	protected ArrayList<DM_Document.SearchResult> results;
	
	protected SearchTask(DocumentManager2 owner, CachedDocument document, int pageIndex, String pattern, TaskListener listener)
	{
		super(owner, document, listener);
		
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.keyword = pattern;
	}
	
	@Override
	public String toString()
	{
		return "DV_SearchTask";
	}
	
	@Override
	protected void execute() 
	{
		if (state != Task_Ready)
		{
			return;
		}
		
		state = Task_Running;
		
		if (results == null)
		{
			results = new ArrayList<DM_Document.SearchResult>();
		}
		// Only the low 16 bits decide the state. Flags in the core's code, such as
		// Result_RiskyNeedSave, are left for the runner and scheduler.
		resultCode = core.searchPage(fileId, pageIndex, keyword, results);
		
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
