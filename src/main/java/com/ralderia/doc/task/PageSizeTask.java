/*
 * Asks core for one page's size, offset and matrix, or for its reflowed size in mode 3, filling
 * freshly created result objects. execute runs only from the ready state and ends as finished or
 * error.
 */
package com.ralderia.doc.task;

import android.graphics.Matrix;
import android.graphics.PointF;

class PageSizeTask extends DocTask {
	protected String fileId;
	protected int pageIndex;
	protected int pageMode;
	protected int reflowWidth;
	protected int reflowHeight;
	protected float reflowScale;
	
	protected PointF pageSize;
	protected PointF pageOffset;
	protected Matrix matrix;

	protected PageSizeTask(DocumentManager2 source, CachedDocument document, 
			int pageIndex, int mode, 
			int reflowWidth, int reflowHeight, float reflowScale, TaskListener listener) {
		super(source, document, listener);
		fileId = document.getFileId();
		this.pageIndex = pageIndex;
		this.pageMode = mode;
		this.reflowWidth = reflowWidth;
		this.reflowHeight = reflowHeight;
		this.reflowScale = reflowScale;
	}

	@Override
	public String toString() {
		return "DV_PageSizeTask";
	}
	
	@Override
	protected void execute() {
		if (state == Task_Ready) {
			state = Task_Running;
			
			pageSize = new PointF();
			pageOffset = new PointF();
			matrix = new Matrix();
			// mode 3 asks for the reflowed page size
			if (pageMode != 3) {
				resultCode = core.getPageSize(fileId, pageIndex, pageSize, pageOffset, matrix);
			} else {
				// A scale of 0 or 1 counts as unset: the page is measured and the scale becomes
				// host width over page width, e.g. 1080/540 = 2, which turns a reflow width of
				// 1000 into 500.
				if (reflowScale == 0.0f || reflowScale == 1.0f) {
					resultCode = core.getPageSize(fileId, pageIndex, pageSize, 
							pageOffset, matrix);
					reflowScale = document.getHost().getWidth() / pageSize.x; 
				}
				if (reflowScale != 0.0f) {
					this.reflowWidth = (int)(this.reflowWidth / reflowScale);
				}
				resultCode = core.getReflowPageSize(fileId, pageIndex, 
						(int)(this.reflowWidth * 1.0f), (int)(this.reflowHeight * 1.0f),
						pageSize, pageOffset, matrix);
			}
			// Only the result code of the last core call decides the final state.
			if (getErrorCode() != Result_NoError) {
				state = Task_Error;
			} else {
				state = Task_Finished;
			}
		}
	}
}
