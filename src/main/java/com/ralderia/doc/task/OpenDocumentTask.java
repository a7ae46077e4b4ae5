package com.ralderia.doc.task;

import android.graphics.PointF;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.nativ.IDN_AppProvider;
import com.ralderia.settings.DocSettings;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens the document through core, then copies its properties into fields. State moves from 1 or 4
 * to 2, and ends at 3 (opened), -1 (failed) or 4 (error 702).
 * Property slots: 1 page count, 2 has XFA form (0/1), 3 has AcroForm (0/1), 4 opened as owner
 * (Boolean), 5 permissions of the file (PDF P bits), 6 page sizes (PointF, points), 7 security
 * handler name (null when not encrypted), 8 permissions granted (P bits, -1 = all), 9 security
 * type (0 none), 10 permissions left by signatures (P bits, -1 = all), 11 the file's ID array
 * (byte[]s), 12 connected-review id, 13 connected-document id, 14 its version id, 15 signature
 * type (0 unsigned), 16 page labels.
 */
class OpenDocumentTask extends DocTask {
	protected DocumentSource request;
	protected DM_Document.DocInfo docInfo;

    protected DocSettings settings;
	protected ArrayList<DefaultDocument> annots;
	protected ArrayList<DefaultDocument> pendingAnnots;
	protected HashMap<Object, Object> extras = new HashMap<Object, Object>();

    private IDN_AppProvider provider;
    protected int pageCount;
	protected int haveXfaForm;
	protected int haveForm;
	protected boolean isOwner;
	protected int origPermissions;
	protected ArrayList<PointF> pageSizes;
	protected String securityName;
	protected int securityPermissions;
	protected int securityType;
	protected int signPermissions;

	protected ArrayList<byte[]> idArray;
	protected String cpdfReviewId;
	protected String cpdfDocId;
	protected String cpdfVersionId;
	protected int signType;
	protected ArrayList<String> pageLabels;

	protected OpenDocumentTask(DocumentManager2 source, CachedDocument document, 
                               DocumentSource request, IDN_AppProvider provider, DocSettings settings, TaskListener listener) {
		super(source, document, listener);
		this.request = request;
        this.provider = provider;
		this.settings = settings;
		this.annots = new ArrayList<DefaultDocument>();
		this.pendingAnnots = new ArrayList<DefaultDocument>();
	}
	
	@Override
	public String toString() {
		return "DV_OpenDocumentTask";
	}
	
	/**
	 * Opening runs to the end once it starts.
	 */
	@Override
	protected boolean isInterruptible() {
		return false;
	}
	
	@Override
	protected void prepare() {
	}

	@Override
	protected void execute() {
		// state 4 is left by error 702 and lets the task run again
		if (state == Task_Ready || state == Task_Waiting) {
			state = Task_Running;
			resultCode = core.openDocument(request != null ? request.page : 1, null,
					null, request.title, request.fileAccess, 
				    request != null ? request.cachePath : null, request.path,
				    request.password, null,null, null, document.getModulesData(), provider);
			
			// Error 702 leaves state 4, which execute accepts again and notifyFinished keeps from
			// the listener, so the task can be rerun.
			if (getErrorCode() == 702) {
				state = Task_Waiting;
			} else if (getErrorCode() != Result_NoError) {
				state = Task_Error;
			} else {
				AppParams args = new AppParams();
				core.getDocumentProperties(request.path, args);
			
				// Property slots are read by fixed index 1 to 16 and must match what
				// getDocumentProperties fills. Unboxing a missing Integer or Boolean slot throws
				// NullPointerException.
				pageCount = (Integer)args.getValue(1);
				haveXfaForm = (Integer)args.getValue(2);
				haveForm = (Integer)args.getValue(3);
				isOwner = (Boolean)args.getValue(4);
				origPermissions = (Integer)args.getValue(5);
				pageSizes = (ArrayList<PointF>)args.getValue(6);
				
				securityName = (String)args.getValue(7);
				securityPermissions = (Integer)args.getValue(8);
				securityType = (Integer)args.getValue(9);
				signPermissions = (Integer)args.getValue(10);
				
				idArray = (ArrayList<byte[]>)args.getValue(11);
				cpdfReviewId = (String)args.getValue(12);
				cpdfDocId = (String)args.getValue(13);
				cpdfVersionId = (String)args.getValue(14);
				
				signType = (Integer)args.getValue(15);
				pageLabels = (ArrayList<String>)args.getValue(16);

				// The info task runs inline on this thread, not through the queue, so docInfo is
				// set before the state changes.
				DocInfoTask task = new DocInfoTask(owner, document, null);
				task.execute();
				docInfo = task.documentInfo;
				// A document that opens with no pages counts as a failure.
				if (pageCount > 0) {
					state = Task_Finished;
				} else {
					state = Task_Error;
				}
			}
		}
	}
	
	@Override
	protected void notifyFinished() {
		// Error 702 (state 4) does not reach the listener.
		if (state != Task_Waiting) {
			super.notifyFinished();
		}
	}
	
}
