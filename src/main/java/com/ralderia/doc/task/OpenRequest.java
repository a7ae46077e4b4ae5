package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

/**
 * Sends one app event to core (handleJniEvent with the event type, the document's id, the event and
 * the target's name). An event that changes the security is followed by a reload of the security
 * state. eventResult is the loaded page the event is about, if any.
 */
class OpenRequest extends ReloadSecurityTask
{
	protected int eventType;
	protected String target;
	protected DM_Event event;
	protected DM_Page eventResult;

	protected OpenRequest(DocumentManager2 owner, CachedDocument document, int eventType,
			String target, DM_Event event, TaskListener listener)
	{
		super(owner, document, listener);
		this.eventType = eventType;
		this.target = target;
		this.event = event;
		// Events go before any other queued work, in the order they were sent.
		setPriority(Priority_Higher);
	}

	/**
	 * A sent event is carried out even when the queue is cleared.
	 */
	@Override
	protected boolean isInterruptible()
	{
		return false;
	}

	/**
	 * Events that change the document count as its pending modify tasks (haveModifyTasks).
	 */
	@Override
	protected boolean isSticky()
	{
		return event.isModifyDocument() || event.isModifySecurity();
	}

	@Override
	public String toString()
	{
		return "DV_EventTask";
	}

	@Override
	protected void execute()
	{
		if (state != Task_Ready)
		{
			return;
		}
		state = Task_Running;

		resultCode = core.handleJniEvent(eventType, fileId, event, target);
		if (getErrorCode() != Result_NoError)
		{
			state = Task_Error;
			return;
		}
		if (event.isModifySecurity() && document != null)
		{
			reloadSecurity();
		}
		if (document != null)
		{
			eventResult = document.getPage(event.mPageIndex);
		}
		state = Task_Finished;
	}
}
