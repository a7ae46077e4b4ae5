package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;

/**
 * Reads the document's security state again from core: the same property slots that
 * OpenDocumentTask reads (4 owner, 5 file permissions, 7 handler name, 8 permissions granted,
 * 9 security type, 10 signature permissions, 13 connected-document id, 14 version id, 15 signature
 * type). CachedDocument.applyLoadResult takes the result over.
 */
class ReloadSecurityTask extends DocTask
{
	protected String fileId;

	protected boolean isOwner;
	protected int origPermissions;
	protected int securityPermissions;
	protected int signPermissions;
	protected String securityName;
	protected int securityType;
	protected int signType;
	protected String cpdfDocId;
	protected String cpdfVersionId;

	protected ReloadSecurityTask(DocumentManager2 owner, CachedDocument document, TaskListener listener)
	{
		super(owner, document, listener);
		fileId = document != null ? document.getFileId() : null;
	}

	@Override
	public String toString()
	{
		return "DV_ReloadSecurityTask";
	}

	@Override
	protected void execute()
	{
		if (state != Task_Ready)
		{
			return;
		}
		state = Task_Running;
		reloadSecurity();
		state = Task_Finished;
	}

	protected void reloadSecurity()
	{
		AppParams args = new AppParams();
		core.getDocumentProperties(fileId, args);
		isOwner = (Boolean) args.getValue(4);
		origPermissions = (Integer) args.getValue(5);
		securityName = (String) args.getValue(7);
		securityPermissions = (Integer) args.getValue(8);
		securityType = (Integer) args.getValue(9);
		signPermissions = (Integer) args.getValue(10);
		cpdfDocId = (String) args.getValue(13);
		cpdfVersionId = (String) args.getValue(14);
		signType = (Integer) args.getValue(15);
	}
}
