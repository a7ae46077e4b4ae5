package com.ralderia.doc.task;

import android.graphics.RectF;

/**
 * Tells core that an area of a page changed, so its cached drawing of it is dropped.
 */
class RemoveDirtyCachesTask extends DocTask
{
	protected String fileId;
	protected int pageIndex;
	protected RectF rect;

	protected RemoveDirtyCachesTask(DocumentManager2 owner, CachedDocument document,
			int pageIndex, RectF rect, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.rect = rect;
	}

	@Override
	public String toString()
	{
		return "DV_RemoveDirtyCachesTask";
	}

	@Override
	protected void execute()
	{
		state = Task_Running;
		core.removeDirtyCaches(fileId, pageIndex, rect);
		state = Task_Finished;
	}
}
