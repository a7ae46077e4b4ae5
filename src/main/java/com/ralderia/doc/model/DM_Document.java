package com.ralderia.doc.model;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.doc.DocumentManager2;
import com.ralderia.doc.DocumentSource;
import com.ralderia.doc.JniHandler;
import com.ralderia.doc.ToolManager;

import java.util.ArrayList;

/**
 * An open document as the app sees it: its descriptor, page count, info, security state, loaded
 * pages, current annotation, modified flag and undo stack. The engine work is done by the
 * subclass (task.CachedDocument).
 */
public abstract class DM_Document
{
	/**
	 * One outline (bookmark) entry. The engine fills an item with the entries below it; a new item
	 * stands for the outline's root.
	 */
	public static class OutlineItem
	{
		public String title;
		public int pageIndex = -1;
		public ArrayList<OutlineItem> children = new ArrayList<OutlineItem>();
	}

	/**
	 * One hit of a text search: its page, the text around it and its rectangles in PDF page space.
	 */
	public static class SearchResult
	{
		public int pageIndex;
		public String text;
		public ArrayList<RectF> rects = new ArrayList<RectF>();
	}

	/**
	 * The document properties shown to the user and kept in the history.
	 */
	public static class DocumentInfo
	{
		public String title = "";
		public String author = "";
		public String subject = "";
		public String creator = "";
		public String creationDate = "";
		public String modDate = "";
		public int pageCount;
		public long fileSize;
	}

	/**
	 * The info the engine reports (DocInfoTask): title, author, dates and page count.
	 */
	public static class DocInfo extends DocumentInfo
	{
		/** The path of the document's file. */
		public String filePath;
	}

	/** PDF permission bit for adding and changing annotations. */
	public static final int PERMISSION_ANNOT = 0x20;

	protected AppContext mApp;
	protected ToolManager mHandlerMgr;
	protected DocumentManager2 mDocMgr;

	protected SparseArray<DM_Page> mPageInfos;
	protected DocumentSource mFileDescriptor;
	protected DocInfo mDocInfo = new DocInfo();
	protected int mPageCount;

	protected boolean mIsOwner;
	protected int mHaveXfaForm;
	protected int mHaveForm;
	protected int mOrigPermissions;
	protected int mSignPermissions;
	protected int mSecurityPermissions;
	protected int mSecurityType;
	protected int mSignType;
	protected String mSecurityName;
	protected JniHandler mSecurityHandler;
	protected ArrayList<byte[]> mIdArray;
	protected String mCpdfReviewId;
	protected String mCpdfDocId;
	protected String mCpdfVersionId;
	protected boolean mCpdfReviewType;
	protected ArrayList<String> mPageLabels;

	protected DM_Annot mCurAnnot;
	protected DM_Annot mLastAnnot;

	protected boolean mModified;
	protected AppParams mModulesData = new AppParams();
	protected ArrayList<IDM_UndoItem> mUndoItems = new ArrayList<IDM_UndoItem>();
	protected ArrayList<IDM_UndoItem> mRedoItems = new ArrayList<IDM_UndoItem>();

	protected DM_Document()
	{
		mApp = AppContext.getInstance();
		mHandlerMgr = mApp.getDocumentModule().getToolManager();
		mDocMgr = mApp.getDocumentModule().getDocumentManager();
		mPageInfos = new SparseArray<DM_Page>();
	}

	/**
	 * The id every engine call names the document by: the descriptor's generated uuid.
	 */
	public String getFileId()
	{
		return mFileDescriptor != null ? mFileDescriptor.path : null;
	}

	public DocumentSource getFileDescriptor()
	{
		return mFileDescriptor;
	}

	public void setFileDescriptor(DocumentSource fileDescriptor)
	{
		mFileDescriptor = fileDescriptor;
	}

	/**
	 * The descriptor the document goes on with after its security state was reloaded.
	 */
	public DocumentSource reloadFileDescriptor()
	{
		return mFileDescriptor;
	}

	public int getPageCount()
	{
		return mPageCount;
	}

	public DocInfo getDocumentInfo()
	{
		mDocInfo.filePath = getDisplayFilePath();
		return mDocInfo;
	}

	/** Drops every step of the undo and redo stacks. */
	public void clearUndoRedo()
	{
		mUndoItems.clear();
		mRedoItems.clear();
		mApp.getEventManager().notifyUndoClear(this, null);
	}

	public boolean isModified()
	{
		return mModified;
	}

	public void setModified(boolean modified)
	{
		mModified = modified;
	}

	/**
	 * A signed document is saved incrementally, so that its signatures stay valid.
	 */
	public boolean isSaveIncrement()
	{
		return mSignType != 0;
	}

	/**
	 * Data the modules hand to the engine when the document is opened.
	 */
	public AppParams getModulesData()
	{
		return mModulesData;
	}

	/** The parts of the file's /ID, as the engine reported them when it opened the document. */
	public ArrayList<byte[]> getIdArray()
	{
		return mIdArray;
	}

	public JniHandler getSecurityHandler()
	{
		return mSecurityHandler;
	}

	public DM_Annot getCurrentAnnot()
	{
		return mCurAnnot;
	}

	/**
	 * The document is under a connected-document review.
	 */
	public boolean isCpdfReviewType()
	{
		return mCpdfReviewType;
	}

	/** The connected-document id the engine read from the file (or the service gave it); null for a plain PDF. */
	public String getCpdfDocId()
	{
		return mCpdfDocId;
	}

	public String getCpdfVersionId()
	{
		return mCpdfVersionId;
	}

	/**
	 * The document was registered with the connected-document service under these ids: they go to
	 * the engine ("ConnectPdfTool" event 1, slots 1 and 2), which writes them into the file on the
	 * next save, so the document counts as modified.
	 */
	public void setCpdfIds(String docId, String versionId)
	{
		mCpdfDocId = docId;
		mCpdfVersionId = versionId;
		DM_Event event = new DM_Event()
		{
			@Override
			public boolean isModifyDocument()
			{
				return true;
			}
		};
		event.mType = 1;
		event.mDatas.setValue(1, docId);
		event.mDatas.setValue(2, versionId);
		mHandlerMgr.forwardEvent(1, "ConnectPdfTool", event, this, null);
		setModified(true);
	}

	/** The path of the file shown (the descriptor's title). */
	public String getDisplayFilePath()
	{
		return mFileDescriptor != null ? mFileDescriptor.title : null;
	}

	public String getDisplayFileName()
	{
		String path = getDisplayFilePath();
		return path != null ? new java.io.File(path).getName() : null;
	}

	public boolean canAddAnnot()
	{
		return (mSecurityPermissions & PERMISSION_ANNOT) != 0;
	}

	/**
	 * Opened with the owner's rights: not encrypted, or with the owner password.
	 */
	public boolean isOwner()
	{
		return mIsOwner;
	}

	public boolean haveXfaForm()
	{
		return mHaveXfaForm != 0;
	}

	/**
	 * 0 none, 1 a password (the standard handler), 2 another handler.
	 */
	public int getSecurityType()
	{
		return mSecurityType;
	}

	public boolean isSigned()
	{
		return mSignType != 0;
	}

	/** PDF permission bits: extract text, change contents, fill in forms, extract for accessibility. */
	public static final int PERMISSION_COPY = 0x10;
	public static final int PERMISSION_MODIFY = 0x08;
	public static final int PERMISSION_FILL_FORM = 0x100;
	public static final int PERMISSION_COPY_ASSESS = 0x200;

	public boolean canCopy()
	{
		return (mSecurityPermissions & PERMISSION_COPY) != 0;
	}

	public boolean canCopyForAssess()
	{
		return (mSecurityPermissions & (PERMISSION_COPY | PERMISSION_COPY_ASSESS)) != 0;
	}

	public boolean canModifyContents()
	{
		return (mSecurityPermissions & PERMISSION_MODIFY) != 0;
	}

	/** Form fields may be filled in (also when annotations may be changed). */
	public boolean canFillForm()
	{
		return (mSecurityPermissions & (PERMISSION_FILL_FORM | PERMISSION_ANNOT)) != 0;
	}

	public boolean haveForm()
	{
		return mHaveForm != 0;
	}

	public boolean canUndo()
	{
		return !mUndoItems.isEmpty();
	}

	public boolean canRedo()
	{
		return !mRedoItems.isEmpty();
	}

	/**
	 * A new step clears the steps that could be redone.
	 */
	public void addUndoItem(IDM_UndoItem item)
	{
		mUndoItems.add(item);
		mRedoItems.clear();
		mApp.getEventManager().notifyUndoPush(this, item);
	}

	/**
	 * Takes the last step back; a step that cannot be undone is dropped.
	 */
	public void undo()
	{
		if (!canUndo())
			return;
		mApp.getEventManager().notifyUndoBegin(this);
		IDM_UndoItem item = mUndoItems.remove(mUndoItems.size() - 1);
		mApp.getEventManager().notifyUndoPop(this, item);
		if (item.undo())
		{
			mRedoItems.add(item);
			mApp.getEventManager().notifyRedoPush(this, item);
		}
		mApp.getEventManager().notifyUndoEnd(this);
	}

	/**
	 * Applies the last undone step again; it goes back onto the undo stack.
	 */
	public void redo()
	{
		if (!canRedo())
			return;
		mApp.getEventManager().notifyUndoBegin(this);
		IDM_UndoItem item = mRedoItems.remove(mRedoItems.size() - 1);
		if (item.redo())
		{
			mUndoItems.add(item);
			mApp.getEventManager().notifyUndoPush(this, item);
		}
		mApp.getEventManager().notifyUndoEnd(this);
	}

	/**
	 * Drops the annotations kept on the Java side: the selection and every loaded page.
	 */
	public void _removeAllAnnotsFromJava()
	{
		mCurAnnot = null;
		mLastAnnot = null;
		for (int i = 0; i < mPageInfos.size(); i++)
		{
			mPageInfos.valueAt(i).unload();
		}
		mPageInfos.clear();
	}

	public abstract void updateSecurityInformation(int securityPermissions);

	public abstract String getPassword();

	public abstract DM_Page getPage(int pageIndex);

	public abstract void getPage(int index, AsyncCallback<DM_Page, Void, Void> callback);

	public abstract void getPage(int index, boolean urgent, AsyncCallback<DM_Page, Void, Void> callback);

	public abstract void removeDirtyCaches(int pageIndex, RectF rect);

	public abstract void removeAllCaches();

	public abstract void getOutlineInfo(OutlineItem parent, AsyncCallback<OutlineItem, Void, Void> callback);

	public abstract void searchPage(int startPageIndex, String text, AsyncCallback<Integer, String, ArrayList<SearchResult>> callback);

	public abstract void getJsScript(String script, AsyncCallback<String, Void, Void> callback);

	public abstract boolean isShareReviewFile();

	public abstract boolean isEmailReviewFile();

	public abstract boolean isCpdfReviewFile();

	public abstract String getShareReviewTitle();

	public abstract boolean isCloudReadingFile();

	public abstract void handleTestTest(int state, AppParams arg, AppParams result);

	public abstract void jumpToAnnot(int pageIndex, String annotName);

	public abstract void setCurrentAnnot(DM_Annot annot, boolean needCallAnnotHandler);

	public abstract boolean canModifyFile();

	public abstract boolean canSaveAsFile();

	public abstract boolean isOpened();

	public abstract boolean isClosed();

	protected abstract String getDiskCacheFolder();

	public abstract boolean haveModifyTasks();

	protected abstract boolean haveUnfinishedJniEvent();

	public abstract void renderPage(int pageIndex, int pageWidth, int pageHeight, int left, int top, int right, int bottom, AsyncCallback<Bitmap, Void, Void> callback);

	public abstract boolean isWaitingKey();

	/** Whether the engine found one of the pages loaded so far damaged. */
	public boolean isDamaged()
	{
		for (int i = 0; i < getPageCount(); i++)
		{
			DM_Page page = getPage(i);
			if (page != null && page.isDamaged())
			{
				return true;
			}
		}
		return false;
	}
}
