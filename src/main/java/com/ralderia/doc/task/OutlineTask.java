/*
 * Fetches a document's outline through core in one step. The constructor records the file id and
 * an optional item to fill. execute runs only from the ready state, creates an empty root item
 * when none was given, and ends as finished or error according to core's result code.
 */
package com.ralderia.doc.task;

import com.ralderia.doc.model.DM_Document;

class OutlineTask extends DocTask {
	protected String fileId;
	protected DM_Document.OutlineItem outline;

	protected OutlineTask(DocumentManager2 source, CachedDocument document, 
			DM_Document.OutlineItem outline, TaskListener listener) {
		super(source, document, listener);
		fileId = document.getFileId();
		this.outline = outline;
	}

	@Override
	public String toString() {
		return "DV_OutlineTask";
	}
	
	@Override
	protected void execute() {
		if (state == Task_Ready) {
			state = Task_Running;
			if (outline == null) {
				outline = new DM_Document.OutlineItem();
			}
			resultCode = core.getOutlineInfo(fileId, outline);
			if (getErrorCode() != Result_NoError) {
				state = Task_Error;
			} else {
				state = Task_Finished;
			}
		}
	}
}
