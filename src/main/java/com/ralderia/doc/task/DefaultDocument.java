/*
 * A CachedDocument variant whose overrides all answer no or nothing: it cannot be modified or
 * saved as, has no modify tasks or unfinished native events, is neither a shared review nor a
 * cloud reading file, has no disk cache folder, and ignores script, annotation and jump requests.
 * Its own state is an annotation list and a bookmark list. getCount reports the size of one of
 * them, and the index getters read from them.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.base.data.Annotation;
import com.ralderia.base.data.Bookmark;
import com.ralderia.doc.model.DM_Annot;

import java.util.ArrayList;

public class DefaultDocument extends CachedDocument
{
	ArrayList<Annotation> annots;
	ArrayList<Bookmark> marks;

	/**
	 * The count comes from the annotations when there is at least one, otherwise from the
	 * bookmarks: with 3 annotations and 5 bookmarks it returns 3, with 0 and 5 it returns 5.
	 * annots must be non-null, and marks is read only when annots is empty.
	 */
	int getCount()
	{
		if (annots.size() > 0)
			return annots.size();
		if (marks.size() > 0)
			return marks.size();
		else
			return 0;

	}

	/**
	 * The index goes straight to ArrayList.get, so a value outside 0..size-1 throws
	 * IndexOutOfBoundsException.
	 */
	Annotation getAnnot(int index)
	{
		return annots.get(index);

	}

	Bookmark getMark(int index)
	{
		return marks.get(index);
	}

	@Override
	protected boolean haveUnfinishedJniEvent() 
	{
		return false;
	}

	/**
	 * Protected, so only subclasses and this package can create one; CachedDocument receives null.
	 */
	protected DefaultDocument() 
	{
		super(null);
	}

	@Override
	public boolean haveModifyTasks() {
		return false;
	}

	@Override
	public boolean isShareReviewFile() {
		return false;
	}

	@Override
	public String getShareReviewTitle() {
		return null;
	}

	@Override
	public boolean isCloudReadingFile() {
		return false;
	}

    @Override
    public boolean canModifyFile() {
        return false;
    }

	@Override
	public void handleTestTest(int option, AppParams pm, AppParams result) {

	}

	@Override
	protected String getDiskCacheFolder() {
		return null;
	}

	@Override
	public void getJsScript(String type, AsyncCallback<String, Void, Void> callback) {
	}

	@Override
	public void setCurrentAnnot(DM_Annot annot, boolean jumptoPos) {
	}

	@Override
	public void jumpToAnnot(int tag, String nm) {
	}

	@Override
    public boolean canSaveAsFile() {
        return false;
    }
}
