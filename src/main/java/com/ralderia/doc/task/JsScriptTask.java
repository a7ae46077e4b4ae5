package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;

/**
 * Asks core for the value of a document script (for example "___RDPHEMAILS___"); the engine
 * answers in slot 0 of the params.
 */
class JsScriptTask extends DocTask
{
	protected String fileId;
	protected String script;
	protected String result;

	protected JsScriptTask(DocumentManager2 owner, CachedDocument document, String script, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document.getFileId();
		this.script = script;
	}

	@Override
	public String toString()
	{
		return "DV_JsScriptTask";
	}

	@Override
	protected void execute()
	{
		if (state != Task_Ready)
		{
			return;
		}
		state = Task_Running;

		AppParams params = new AppParams();
		resultCode = core.getJsScript(fileId, script, params);
		if (getErrorCode() == Result_NoError)
		{
			result = (String) params.getValue(0);
			state = Task_Finished;
		}
		else
		{
			state = Task_Error;
		}
	}
}
