package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Page;

/**
 * Loads one page's annotations and text through core into a new DM_Page.
 */
class PageLoadTask extends DocTask
{
	protected String fileId;
	protected int pageIndex;
	protected DM_Page page;

	protected PageLoadTask(DocumentManager2 owner, CachedDocument document, int pageIndex, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
	}

	@Override
	public String toString()
	{
		return "DV_PageLoadTask";
	}

	@Override
	protected void execute()
	{
		if (state != Task_Ready)
		{
			return;
		}
		state = Task_Running;

		page = new DM_Page(document, pageIndex);
		resultCode = core.loadPage(fileId, pageIndex, page);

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
