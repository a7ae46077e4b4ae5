/*
 * Keeps one page's annotation list and text page, and routes annotation lookups, edits and touch
 * input to the handler bound to each annotation's type. Annotations enter through ndkAddAnnot and
 * get handlers in onLoaded, or enter through addedAnnot, which binds one at once. addAnnot,
 * modifyAnnot and removeAnnot do no list work of their own: they pick an annotation by its NM and
 * hand the request to its handler, with the callback reporting failure code 1 when none applies.
 * addedAnnot and removedAnnot update the list and tell the app's annotation listener. onTouchEvent
 * hit-tests in PDF coordinates and offers events first to a group parent's handler, then to the
 * annotation's own.
 */
package com.ralderia.doc.model;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.PageView;
import com.ralderia.doc.impl.DocumentManagerImpl;

import java.util.ArrayList;

public class DM_Page {
	private DM_TextPage mTextPage;
	protected boolean mIsAdPage;
	protected int mRotate;
	/**
	 * Order is insertion order; the last entries are treated as topmost by the reverse-order hit
	 * tests below.
	 */
	private ArrayList<DM_Annot> mAnnotList;
	private AppContext mApp = AppContext.getInstance();
	private DocumentManagerImpl mDocMananger = (DocumentManagerImpl) mApp.getDocumentModule().getDocumentManager();

    private DM_Document mDmDocument;
    private int mPageIndex;
    /**
     * Starts at 0, so a new page reads as expired until retain is called.
     */
    private int mRefCount;
    protected boolean mIsDamaged;
	
	public DM_Page(DM_Document document, int pageIndex)
	{
		mDmDocument = document;
		mRefCount = 0;
		mPageIndex = pageIndex;
		mTextPage = new DM_TextPage();
		mAnnotList = new ArrayList<DM_Annot>();
		// Starts true; nothing in this class sets it false.
		mIsDamaged = true;
	}
	
	/**
	 * Unlike unload, also clears the text page's data.
	 */
	protected void ndkClearInfo()
	{
		mTextPage.ndkClearInfo();
		mAnnotList.clear();
	}
	
	protected DM_TextPage ndkGetTextPage()
	{
		return mTextPage;
	}
	
	/**
	 * Does not set a handler; onLoaded binds handlers for every listed annotation afterwards.
	 */
	protected void ndkAddAnnot(DM_Annot annot)
	{
		mAnnotList.add(annot);
	}
	
	/**
	 * Falls back to the "Default" handler when none is registered for the type; if that lookup
	 * also fails, the annotation's handler is set to null.
	 */
	public void onLoaded()
	{
		for (DM_Annot annot : mAnnotList)
		{
			AnnotHandler handler = mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler(annot.getType());
			if (handler != null)
			{
				annot.setAnnotHandler(handler);
			} 
			else
			{
				annot.setAnnotHandler(mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler("Default"));
			}
		}
	}
	
	public int getRefCount()
	{
		return mRefCount;
	}
	
	public void retain()
	{
		mRefCount++;
	}
	
	public void release()
	{
		mRefCount--;
	}
	
	/**
	 * @brief To check whether it's ad page
	 * @return true if it is ad page, else false.
	 */
	public boolean isAdPage()
	{
		return mIsAdPage;
	}
	
	public void setAdPage(boolean adPage)
	{
		mIsAdPage = adPage;
	}
	
	/**
	 * @brief To check whether page is damaged
	 * @return true if it is damaged, else false.
	 */
	public boolean isDamaged()
	{
		return mIsDamaged;
	}
	
	/**
	 * True at zero or below, so an extra release (count -1) still reads as expired.
	 */
	public boolean isExpiried()
	{
		return mRefCount<=0;
	}
	
	/**
	 * @brief Get .pdf pages rotate in viewer.
	 * @return rotate of .pdf pages in viewer.
	 */
	public int getRotate()
	{
		return mRotate;
	}
	
	/**
	 * @brief Unload page.
	 */
	public void unload()
	{
		mAnnotList.clear();
	}
	 
	/**
	 * @brief Get the document which the page belongs to.
	 * @return {@link DM_Document Document} object.
	 */
	public DM_Document getDocument()
	{
		return mDmDocument;
	}
	
	/**
	 * @brief Get page index.
	 * @return page index.
	 */
	public int getPageIndex()
	{
		return mPageIndex;
	}
	
	public DM_TextPage getTextPage()
	{
		return mTextPage;
	}
	
	/**
	 * @brief Get annotations count on page.
	 * @return the annotation count on page.
	 */
	public int getAnnotCount()
	{
		return mAnnotList.size();
	}
	
	/**
	 * @brief Get annotations on page.
	 * @param index the index of annotations on page.
	 * @return annotation object.
	 */
	public DM_Annot getAnnot(int index)
	{
		// Out-of-range indexes, including any index on an empty list, return null instead of
		// throwing.
		if (index >= 0 && index < mAnnotList.size())
		{
			DM_Annot annot = mAnnotList.get(index);
			return annot;
		}
		
		return null;
	}
	
	/**
	 * Returns the first annotation whose NM matches exactly, or null.
	 */
	public DM_Annot getAnnot(String NM)
	{
		for (DM_Annot annot : mAnnotList)
		{
			if (annot.getNM().equals(NM))
				return annot;
		}
		
		return null;
	}
	
	/**
	 * Matches the parameter against each annotation's author, case-sensitively; returns an empty
	 * list, never null, when nothing matches.
	 */
	public ArrayList<DM_Annot> getAnnotsByTitle(String title)
	{
		ArrayList<DM_Annot> annots = new ArrayList<DM_Annot>();
		for (DM_Annot annot : mAnnotList)
		{
			if (annot.getAuthor().equals(title))
			{
				annots.add(annot);
			}
		}
		
		return annots;
	}
	
	public int getAnnotIndex(DM_Annot annot)
	{
		return mAnnotList.indexOf(annot);
	}
	
	public DM_Annot getAnnotAtPoint(PointF pt)
	{
		// Walks from the end so the last-added visible annotation that its handler hits wins;
		// annotations without a handler are never hit.
		for (int i = mAnnotList.size() - 1; i >= 0; i--)
		{
			DM_Annot annot = mAnnotList.get(i);
			// skip hidden annotations
			if ((annot.getFlags() & 2) == 0)
			{
				AnnotHandler annotHandler = annot.getAnnotHandler();
				if (annotHandler != null)
				{
					if (annotHandler.hitTest(annot, pt))
					{
						return annot;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Results keep list order, bottom to top, which is why onTouchEvent walks them backwards.
	 */
	public ArrayList<DM_Annot> getAnnotsAtPoint(PointF pt)
	{
		ArrayList<DM_Annot> result = new ArrayList<DM_Annot>(4);
		for (DM_Annot annot : mAnnotList)
		{
			if ((annot.getFlags() & 2) == 0)
			{
				AnnotHandler annotHandler = annot.getAnnotHandler();
				if (annotHandler != null)
				{
					if (annotHandler.hitTest(annot, pt))
					{
						result.add(annot);
					}
				}
			}
		}
		return result;
	}
	
	public ArrayList<DM_Annot> getAnnotsAtPoint(PointF pt, String type)
	{
		ArrayList<DM_Annot> result = new ArrayList<DM_Annot>(4);
		for (DM_Annot annot : mAnnotList)
		{
			if ((annot.getFlags() & 2) == 0)
			{
				AnnotHandler annotHandler = annot.getAnnotHandler();
				if (annotHandler != null)
				{
					if (annotHandler.hitTest(annot, pt) && annot.getType().equals(type))
					{
						result.add(annot);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps visible annotations of exactly the given type whose handler bounds intercts the
	 * rectangle.
	 */
	public ArrayList<DM_Annot> getAnnotsInteractRect(DM_RectF rect, String type)
	{
		ArrayList<DM_Annot> result = new ArrayList<DM_Annot>(4);
		for (DM_Annot annot : mAnnotList)
		{
			if ((annot.getFlags() & 2) == 0)
			{
				AnnotHandler annotHandler = annot.getAnnotHandler();
				if (annotHandler != null)
				{
					if (annotHandler.getBounds(annot).intercts(rect) && annot.getType().equals(type))
					{
						result.add(annot);
					}
				}
			}
		}
		
		return result;
	}
	
	public void addedAnnot(DM_Annot annot, AppParams appParams)
	{
		// Sets the back reference before listing the annotation, so the page is set by the time
		// listeners hear of it.
		annot.mPage = this;
		mAnnotList.add(annot);
		AnnotHandler handler = mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler(annot.getType());
		if (handler == null)
		{
			handler = mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler("Default");
		}
		if (handler != null)
		{
			annot.setAnnotHandler(handler);
		}
		
		// Listeners are told even when no handler could be bound.
		AppContext.getInstance().getAnnotEventListener().notifyAnnotAdded(this, annot, appParams);
	}
	
	public void modifiedAnnot(DM_Annot annot, AppParams appParams)
	{
		AppContext.getInstance().getAnnotEventListener().notifyAnnotModified(this, annot, appParams);
		
	}
	
	public void removedAnnot(DM_Annot annot, AppParams appParams)
	{
		// If the annotation is not listed, the list is unchanged but listeners are still told.
		mAnnotList.remove(annot);
		
		AppContext.getInstance().getAnnotEventListener().notifyAnnotRemoved(this, annot, appParams);
	}
	
	boolean modifyAnnotForCurrentCpdfUser(AnnotData annotData, DM_Annot annot,
			boolean autoRedraw, DM_Event.EventCallback callback, AppParams appParams)
	{
		return false;
	}
	
	public void addAnnot(final AnnotData annotData, boolean autoRedraw, boolean undoable, DM_Event.EventCallback callback, AppParams appParams)
	{
		// An existing NM turns the add into a modification of that annotation rather than a
		// duplicate entry.
		DM_Annot annot = getAnnot(annotData.getNM());
		if (annot != null)
		{
			if(!modifyAnnotForCurrentCpdfUser(annotData, annot, autoRedraw, callback, appParams))
			{
				modifyAnnot(annot, annotData, autoRedraw, undoable, callback, appParams);
			}
		}
		else {
			AnnotHandler handler = mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler(annotData.getType());
			if (handler == null)
			{
				handler = mApp.getDocumentModule().getAnnotHandlerManager().getAnnotHandler("Default");
			}
			if (handler != null)
			{
				// The handler receives the page index and raw data; this method never puts
				// anything in mAnnotList itself.
				handler.onEvent(mPageIndex, annotData, autoRedraw, undoable, callback, appParams);
			} else {
				if (callback != null) {
					callback.onEventFinished(null, false, 1, DM_Page.this);
				}
			}
		}
	}
	
	public void modifyAnnot(String nm, AnnotData annotData, boolean autoRedraw, boolean undoable, DM_Event.EventCallback callback, AppParams appParams)
	{
		DM_Annot annot = getAnnot(nm);
		// A missing NM becomes an add; addAnnot then looks up annotData's own NM, so if that names
		// another annotation, that one is modified.
		if (annot == null)
		{
			addAnnot(annotData, autoRedraw, undoable, callback, appParams);	
		} 
		else 
		{
			if(!modifyAnnotForCurrentCpdfUser(annotData, annot, autoRedraw, callback, appParams))
			{
				modifyAnnot(annot, annotData, autoRedraw, undoable, callback, appParams);
			}
		}
	}
	
	public void modifyAnnot(DM_Annot annot, AnnotData annotData, boolean autoRedraw, boolean undoable, DM_Event.EventCallback callback, AppParams appParams)
	{
		// Skips the handler only when both dates are present and equal and the properties match;
		// if either date is null the edit always goes to the handler.
		if (annot.getModifiedDate() != null && annotData.getModifiedDate() != null
				&& annot.getModifiedDate().equals(annotData.getModifiedDate())
				&& annot.haveSameProperties(annotData)) {
			// nothing changed, report success
			if (callback != null) {
				// Code 0 marks success with nothing changed, as opposed to failure code 1 below.
				callback.onEventFinished(null, true, 0, DM_Page.this);
			}
		} else {
			if (annot.getAnnotHandler() != null) {
				annot.getAnnotHandler().onAnnotEvent(annot, annotData, autoRedraw, undoable, callback, appParams);
			} else {
				if (callback != null) {
					callback.onEventFinished(null, false, 1, DM_Page.this);
				}
			}
		}
	}
	
	public void removeAnnot(String nm, boolean autoRedraw, boolean undoable, DM_Event.EventCallback callback, AppParams appParams)
	{
		DM_Annot annot = getAnnot(nm);
		if (annot != null)
		{
			removeAnnot(annot, autoRedraw, undoable, callback, appParams);	
		} 
		else 
		{
			if (callback != null) {
				callback.onEventFinished(null, false, 1, DM_Page.this);
			}
		}
	}
	
	public void removeAnnot(DM_Annot annot, boolean autoRedraw, boolean undoable, DM_Event.EventCallback callback, AppParams appParams)
    {
        // Clears the document's selection first, so it is not left holding the annotation being
        // removed.
        if (annot == mDmDocument.getCurrentAnnot())
        	mDmDocument.setCurrentAnnot(null, false);
        if (annot.getAnnotHandler() != null) {
        	annot.getAnnotHandler().onAnnotAction(annot, autoRedraw, undoable, callback, appParams);
		} else {
			if (callback != null) {
				callback.onEventFinished(null, false, 1, DM_Page.this);
			}
		}
    }
	
	protected void _removeAllAnnotsFromJava() 
	{
		mAnnotList.clear();
	}
	
	public boolean onTouchEvent(PageView ptPageView, MotionEvent event, int motionEvent, PointF point)
	{
        DM_Annot topAnnot = null;
        
        switch (motionEvent) {
            case MotionEvent.ACTION_DOWN:
            {
                // On press, the selected annotation gets first chance: its group parent's handler,
                // then its own handler (without a canHandle check).
                topAnnot = mDmDocument.getCurrentAnnot();
                if (topAnnot != null) {
                	if(topAnnot.getReplyType() != null && topAnnot.getReplyTo() != null &&
    						topAnnot.getReplyType().equalsIgnoreCase("Group"))	//group
    				{
    					DM_Annot annot = getAnnot(topAnnot.getReplyTo());
    					if (annot != null && annot.getAnnotHandler() != null)
    					{
    						if (annot.getAnnotHandler().onTouchAnnot(ptPageView, event, motionEvent, point, topAnnot)) {                    			
                                return true;
                            }
    					}
    				}
                	
                	if (topAnnot.getAnnotHandler() != null && topAnnot.getAnnotHandler().onTouchAnnot(ptPageView, event, motionEvent, point, topAnnot)) {                    			
                            return true;
                    }
                }       
                    
                // Converts a copy, because handlers still receive the original view-coordinate
                // point.
                PointF pt = new PointF(point.x,point.y);
                ptPageView.convertPageViewPtToPdfPt(pt);
                
                // May find nothing, leaving topAnnot null and the method returning false.
                topAnnot = getAnnotAtPoint(pt);	
                break;
            }
        	case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            
            case 102:
            {
               // Continuing gestures, and event code 102, go to the current annotation only, with
               // no new hit test.
               topAnnot = mDmDocument.getCurrentAnnot();
               break;
            }
          
	        case 100:
	        case 101:
	        {
	            boolean currentAnnotDeSelected = false;
	            DM_Annot currentAnnot = mDmDocument.getCurrentAnnot();
	            if (currentAnnot != null) {
	                // For codes 100 and 101 the selected annotation gets the first chance.
	                if (currentAnnot.getAnnotHandler() != null && currentAnnot.getAnnotHandler().onTouchAnnot(ptPageView, event, motionEvent, point, currentAnnot)) {
	                    return true;
	                }
	                // The handler may have cleared the selection without consuming the event; that
	                // is still reported as handled if no other annotation takes it.
	                if (mDmDocument.getCurrentAnnot() == null) {
						currentAnnotDeSelected = true;
					}
	            }              

	            PointF ptDoc = new PointF(point.x, point.y);
	            ptPageView.convertPageViewPtToPdfPt(ptDoc);

	            ArrayList<DM_Annot> annotArray = getAnnotsAtPoint(ptDoc);
	            // Tries hit annotations from topmost down, offering each to its group parent's
	            // handler before its own; the first that consumes wins.
	            for (int i = annotArray.size() - 1; i >= 0; i--) {
	            	DM_Annot annot = annotArray.get(i);
	                AnnotHandler handler = annot.getAnnotHandler();
	                if (handler != null && handler.canHandle(annot))
	                {
	                	if(annot.getReplyType() != null && annot.getReplyTo() != null &&
	    						annot.getReplyType().equalsIgnoreCase("Group"))	//group
	    				{
	    					DM_Annot groupAnnot = getAnnot(annot.getReplyTo());
	    					if (groupAnnot != null && groupAnnot.getAnnotHandler() != null)
	    					{
	    						if (groupAnnot.getAnnotHandler().onTouchAnnot(ptPageView, event, motionEvent, point, annot)) {                    			
	                                return true;
	                            }
	    					}
	    				}
	                	
	                    if (handler.onTouchAnnot(ptPageView, event, motionEvent, point, annot))
	                        return true;
	                }
	            }
	            return currentAnnotDeSelected;
	        }
            default:
                // Any other event code is left unhandled.
                return false;
        }
        
        if (topAnnot != null) {
        	AnnotHandler handler = topAnnot.getAnnotHandler();
        	// A "Group" reply names its parent by NM in getReplyTo; the parent's handler is
        	// offered the event first, with no canHandle check.
        	if(topAnnot.getReplyType() != null && topAnnot.getReplyTo() != null &&
					topAnnot.getReplyType().equalsIgnoreCase("Group"))	//group
			{
				DM_Annot annot = getAnnot(topAnnot.getReplyTo());
				if (annot != null && annot.getAnnotHandler() != null)
				{
					if (annot.getAnnotHandler().onTouchAnnot(ptPageView, event, motionEvent, point, topAnnot)) {                    			
                        return true;
                    }
				}
			}
        	
        	// The annotation's own handler decides the result only when it accepts the annotation;
        	// otherwise the event is unhandled.
        	if (handler != null && handler.canHandle(topAnnot))
            {
        		return handler.onTouchAnnot(ptPageView, event, motionEvent, point, topAnnot);
            }
        }
        
        return false;
	}
	

}
