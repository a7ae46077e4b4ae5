package com.ralderia.annot.formfiller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.widget.WG_Annot;
import com.ralderia.app.AppContext;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.AsyncCallback;
import com.ralderia.app.listener.AnnotListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.FileTransfer;
import com.ralderia.app.util.FtpUploader;
import com.ralderia.app.util.NetworkUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.ShareHelper;
import com.ralderia.config.ServerConfig;
import com.ralderia.doc.AnnotHandler;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.dialog.ChoiceDialog;
import com.ralderia.view.dialog.FormDialog;
import com.ralderia.view.dialog.browser.FileBrowserDialog;
import com.ralderia.view.dialog.common.listener.FileBrowserListener;
import com.ralderia.view.filebrowser.adapter.FileItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FormFiller implements AnnotHandler
{
	/**
	 * Hidden EditText that receives soft-keyboard input for the current text-input field; a new
	 * one replaces the old one on each qualifying selection, and every teardown path removes it
	 * from the root layout.
	 */
	private EditText inputField = null;
	/**
	 * Repeating repaint task for the field being typed into; null whenever no hidden input field
	 * is active, so teardown code checks it before calling removeCallbacks.
	 */
	private AutoScroller scroller = null;
	private AnnotHandler delegate = null;
	/**
	 * True while a repaint requested by a touch-move is still pending; further moves skip their
	 * own repaint until the refresh callback clears it, so refreshes do not pile up during a drag.
	 */
	private boolean moveInProgress = false;
	/**
	 * Point that each select event carries; a tap resets it to (0, 0), and the field search sets
	 * it near the box corner for field type 4 before jumping to that field.
	 */
	private PointF dragOffset = new PointF(0, 0);
	/**
	 * Created during construction, so its messages run on the looper of the thread that built this
	 * FormFiller.
	 */
	private Handler messageHandler = new MessageHandler();
	/**
	 * Handshake flag between the thread that waits in handleEventFromJni and the UI callbacks that
	 * answer it; it is volatile because it is written on one thread and read on another, and it is
	 * reset to false at the start of every request.
	 */
	private volatile Boolean responseReady;
	/**
	 * Set when a down event lands inside the current field, so the matching up event is still
	 * delivered even if the finger has left the box by then.
	 */
	private boolean touchActive = false;
	/**
	 * Set by the key listener after it has already sent a backspace for the delete key, so
	 * onTextChanged does not send a second one for the same shrink of the text.
	 */
	private boolean deleteKeyPressed = false;
	/**
	 * One-shot request, raised on selection of a text-input field, to scroll that field above the
	 * keyboard; the next onDrawOnPage that actually scrolls consumes it.
	 */
	private boolean pendingScroll = false;
	/**
	 * Destination chosen in an export dialog; it is kept in a field because the
	 * overwrite-confirmation callbacks read it after the first dialog has closed.
	 */
	private String exportPath = null;
	/**
	 * Whether the hidden input field should have the keyboard up; the choice-dialog dismiss
	 * handler uses it to bring the keyboard back.
	 */
	private boolean inputVisible = false;
	public FormNavigationBar navigationBar = null;
	
	private long lastKeyTime = 0;
	/**
	 * Time of the last repaint callback after a typed character; repaints are skipped until more
	 * than 500 ms have passed since this value.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Last point given to isHitAnnot for a field whose type is not 7.
	 */
	PointF touchPoint = new PointF();
	/**
	 * Text of the hidden field after the last change; it starts as a single space to match the
	 * padding the field always keeps, and onTextChanged compares lengths against it.
	 */
	private String previousText = "";
	/**
	 * Slice of old text about to be replaced, captured in beforeTextChanged and compared in
	 * onTextChanged to tell an extension of the text from a rewrite.
	 */
	private String textBeforeChange = null;
	
	
	/**
	 * Previous move position; a move event is forwarded only when the pointer has moved away from
	 * it.
	 */
	PointF lastMovePoint = new PointF();
	
	private boolean isLoaded = false;
	
	private boolean foundAnnot = false;
	
	/**
	 * Search cursors for the previous-field and next-field searches; they are fields rather than
	 * locals because the async page callbacks update them.
	 */
	private int backAnnotIndex;
	private int backPageIndex;
	private int forwardAnnotIndex;
	private int forwardPageIndex;
	/**
	 * Becomes true once a search has wrapped past the first or last page; after that the start
	 * page is scanned from its end or its beginning instead of from the current field.
	 */
	private boolean wrapped = false;
	/**
	 * One-count latch, made fresh for each page request; the search thread blocks on it until the
	 * page callback has scanned the page.
	 */
	private CountDownLatch pageLatch;
	private DM_Page currentPage;
	/**
	 * Pixels by which the document was pushed up to keep the edited field above the keyboard; zero
	 * means no bottom offset is applied to the DocView.
	 */
	private int scrollOffset;
	
	/**
	 * Runs requests from handleEventFromJni that have no branch of their own; msg.what picks the
	 * request, and each handled case sets responseReady so the polling caller can return.
	 */
	private class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The request's parameter bag; each case reads its own numeric keys from it.
			AppParams je_param = (AppParams)msg.obj;
			switch(msg.what)
			{
			case 0:
			{
				// Request 0 moves the view with the direction, page index and x value stored under
				// keys 20 to 22.
				int direction = (Integer)je_param.getValue(20);
				int pageIndex = (Integer)je_param.getValue(21);
				int pageX = (Integer)je_param.getValue(22);
				docView.gotoPage(direction, pageIndex, pageX, true);
				responseReady = true;
				break;
			}
			case 1:
			{
				// Request 1 shows the text under key 23 as a message in the main activity.
				String message = (String)je_param.getValue(23);
				CommonUtil.showMessage(readerHost.getMainFrame().getActivity(), message);
				responseReady = true;
				break;
			}
			case 4:
			{
				// Request 4 repaints the named annotation so that its new value appears.
				int pageIndex = (Integer)je_param.getValue(36);
				String annotName = (String)je_param.getValue(37);
				PageView pageView = docView.getPageView(pageIndex);
				// a page whose annotations are not loaded yet is drawn with the new value when they are
				if(pageView != null && docView.getDocument().getPage(pageIndex) != null){
					DM_RectF dm_rect = docView.getDocument().getPage(pageIndex).getAnnot(annotName).getBBox();
					RectF rect = new RectF(dm_rect.left,dm_rect.top,dm_rect.right,dm_rect.bottom);
					pageView.convertPdfRectToPageViewRect(rect);
					// A negative inset grows the box by 5 px on every side, for example left 100
					// and right 200 become 95 and 205, so the dashed border that onDrawOnPage
					// draws 5 px outside the box is repainted too.
					rect.inset(-5.0F, -5.0F);
					pageView.invalidateRegion(PdfUtil.rectFToRect(rect));
					pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
					{
						public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
						{
						}
					});
				}
				
				responseReady = true;
				break;
			}
			case 5:
			{
				// Request 5 removes the named annotation once its page has loaded and at once
				// repaints the old box from key 8, grown by 5 px, so its image disappears.
				int pageIndex = (Integer)je_param.getValue(36);
				String annotName = (String)je_param.getValue(37);
				RectF oldRect = (RectF)je_param.getValue(8);
				docView.getDocument().getPage(pageIndex, new AsyncCallback<DM_Page, Void, Void>(){
					@Override
                	public void onResult(boolean success, DM_Page page, Void param2, Void param3)
                	{
						if (success)
						{
							DM_Annot annot = page.getAnnot(annotName);
							docView.getDocument().setCurrentAnnot(null, false);
							page.removedAnnot(annot, null);
						}
						
                	}
					@Override
                	public void setTag(long tag){}
                });
				PageView pageView = docView.getPageView(pageIndex);
				if(pageView != null){
					pageView.convertPdfRectToPageViewRect(oldRect);
					oldRect.inset(-5.0F, -5.0F);
					pageView.refresh(PdfUtil.rectFToRect(oldRect), true, false, new DM_Event.EventCallback()
					{
						public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
						{
						}
					});
				}
				// The flag is set before the page callback has necessarily run, so the caller
				// resumes without waiting for the removal.
				responseReady = true;
				break;
			}
			case 7:
			{
				int pageIndex = (Integer)je_param.getValue(36);
				String annotName = (String)je_param.getValue(37);
				// Key 39 is a bit mask of the properties to apply: 1 items count from key 1, 2
				// font size from key 2, 4 rotation from key 4, 8 custom-text permission from key
				// 8. For example, the value 6 sets only font size and rotation.
				int propertys = (Integer)je_param.getValue(39);
				docView.getDocument().getPage(pageIndex, new AsyncCallback<DM_Page, Void, Void>()
				{
					@Override
					public void onResult(boolean success, DM_Page page, Void param2, Void param3)
					{
						if (success)
						{
							DM_Annot annot = page.getAnnot(annotName);
							if((propertys & 1) > 0)
							{
								int itemNum = (Integer)je_param.getValue(1);
								((FF_Annot)annot).setItemsCount(itemNum);
							}
							if((propertys & 2) > 0)
							{
								int fontSize = (Integer)je_param.getValue(2);
								((FF_Annot)annot).setFontSize(fontSize);
							}
							if((propertys & 4) > 0)
							{
								int rotate = (Integer)je_param.getValue(4);
								((FF_Annot)annot).setRotate(rotate);
							}
							if((propertys & 8) > 0)
							{
								boolean editable = (Boolean)je_param.getValue(8);
								((FF_Annot)annot).setAllowCustomText(editable);
							}
							
						}
					}
					@Override
					public void setTag(long tag){}
				});
				responseReady = true;
				break;
			}
			case 8:
			{
				// Request 8 clears the current annotation and then jumps to the named one, after
				// its page has been loaded.
				int pageIndex = (Integer)je_param.getValue(36);
				String annotName = (String)je_param.getValue(37);
				docView.getDocument().getPage(pageIndex, new AsyncCallback<DM_Page, Void, Void>()
				{
					@Override
					public void onResult(boolean success, DM_Page page, Void param2, Void param3)
					{
						if(success)
						{
							docView.getDocument().setCurrentAnnot(null, true);
							DM_Annot annot = page.getAnnot(annotName);
							docView.getDocument().jumpToAnnot(pageIndex, annot.getNM());
						}
					}
					@Override
					public void setTag(long tag){}
				});
				responseReady = true;
				break;
			}
			case 9:
			{
				// Request 9 raises the shared suppressRefresh flag; the next onAnnotSelected
				// clears it.
				suppressRefresh = true;
				responseReady = true;
				break;
			}
			case 12:
			{
				// Request 12 empties the document's undo and redo history.
				docView.getDocument().clearUndoRedo();
				responseReady = true;
				break;
			}
			case 13:
			{
				// Request 13 repaints the form fields on every loaded page as one rectangle per
				// page, the union of the page-view boxes of all its FF_Annot widgets.
				PageView pageView = null;
				for(int i=0; i < docView.getDocument().getPageCount(); i++)
				{
					// This synchronous getPage is taken to return null for pages not yet
					// available, which are skipped.
					DM_Page dm_page = docView.getDocument().getPage(i);
					if(dm_page != null)
					{
						// Starting from an empty rect, the first union call simply copies the
						// first box, because RectF.union treats an empty receiver as unset.
						RectF unionRect = new RectF(0, 0, 0, 0);
						for(int j=0; j < dm_page.getAnnotCount(); j++)
						{
							DM_Annot annot = docView.getDocument().getPage(i).getAnnot(j);
							if(annot instanceof FF_Annot)
							{
								pageView = docView.getPageView(i);
								if(pageView != null)
								{
									DM_RectF dm_rect = annot.getBBox();
									RectF rect = new RectF(dm_rect.left,dm_rect.top,dm_rect.right,dm_rect.bottom);
									pageView.convertPdfRectToPageViewRect(rect);
									unionRect.union(rect);
								}
							}
						}
						// Grows the union by 5 px per side so that focus borders drawn outside the
						// boxes are covered as well.
						unionRect.inset(-5.0F, -5.0F);
						if(pageView != null){
							pageView.refresh(PdfUtil.rectFToRect(unionRect), true, false, new DM_Event.EventCallback()
							{
								public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
								{
								}
							});
						}
					}
				}
				responseReady = true;
				break;
			}
			case 102:
			{
				// Request 102 hands the form file to the e-mail share flow, which runs on this
				// thread.
				submitFormData(je_param);
				responseReady = true;
				break;
			}
			case 103:
			{
				// Requests 103 to 105 do network I/O, so they run on worker threads; the flag is
				// set at once, so the caller does not wait for the upload to finish.
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						uploadFormByFtp(je_param);
					}

				};
				AppContext.getInstance().getThreadManager().startThread(task);
				responseReady = true;
				break;
			}
			case 104:
			{
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						uploadFormByHttp(je_param);
					}

				};
				AppContext.getInstance().getThreadManager().startThread(task);
				responseReady = true;
				break;
			}
			case 105:
			{
				Runnable task = new Runnable()
				{
					@Override
					public void run()
					{
						uploadFormByHttps(je_param);
					}

				};
				AppContext.getInstance().getThreadManager().startThread(task);
				responseReady = true;
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Static, so it is shared by every FormFiller instance; request 9 sets it and each selection
	 * clears it.
	 */
	public static boolean suppressRefresh = false;
	
	/**
	 * Both hold the annotation that most recently stopped being current, as recorded by the annot
	 * listener; they are used to decide whether the keyboard or the bar must go when another
	 * annotation becomes current.
	 */
	private DM_Annot focusedAnnot = null;
	private DM_Annot unfocusedAnnot = null;
	private AppContext app;
	private Context context;
	private ReaderManager readerHost;
	private DocView docView;
	/**
	 * Dashed stroke used to outline the current field in onDrawOnPage.
	 */
	private Paint borderPaint;
	AnnotListener annotListener;

	/**
	 * Handler that posts itself; it hides the bar and the keyboard only if, when it runs, no
	 * FF_Annot is current. Moving straight from one field to another within its delay therefore
	 * keeps the bar up.
	 */
	private class HideNavigationTask extends Handler implements Runnable
	{
		@Override
		public void run()
		{
			if(docView != null && docView.getDocument() != null)
			{
				if(docView.getDocument().getCurrentAnnot() == null ||  !(docView.getDocument().getCurrentAnnot() instanceof FF_Annot))
				{
					navigationBar.getBarView().setVisibility(View.INVISIBLE);
					CommonUtil.hideSoftInput(inputField);
					resetScrollOffset();
				}
			}
			
		}
	}
	
	/**
	 * Looks up the shared context, reader and DocView, builds the border paint, wires the
	 * navigation bar buttons and empties the submit folder.
	 */
	public FormFiller()
	{
		this.app = AppContext.getInstance();
		context = app.getContext();
		readerHost = app.getRead();
		docView = app.getRead().getDocView();
		
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        // The dash pattern is 1 px on, 2 off, 4 on, 8 off, repeating every 15 px and starting 1 px
        // into the pattern.
        borderPaint.setPathEffect(new DashPathEffect(new float[] { 1, 2, 4, 8 }, 1));
		
		// The bar's buttons are wired only when the module named "FormNavigation" is registered.
		navigationBar = (FormNavigationBar)AppContext.getInstance().getModuleByName("FormNavigation");
		if(navigationBar != null){
			navigationBar.getBarView().setVisibility(View.INVISIBLE);
			navigationBar.getPrevButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					// The searches run on worker threads because they block on a latch for each
					// page they load.
					app.getThreadManager().startThread(searchPrevRunnable);
				}
			});
			
			navigationBar.getNextButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					app.getThreadManager().startThread(searchNextRunnable);
				}
			});
			
			navigationBar.getClearButton().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The clear button sends event 49 for the current field; an undo entry is
					// recorded only if the handler reports success.
					final DM_Annot currAnnot = (FF_Annot)docView.getDocument().getCurrentAnnot();
					if(currAnnot != null && currAnnot instanceof FF_Annot)
					{
							final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
							undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
							undoItem.mNM = currAnnot.getNM();
							undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
							undoItem.mFieldType = ((FF_Annot)currAnnot).getFieldType();
							
							FF_Event event = new FF_Event();
							event.mType = 49;
							event.mPageIndex = currAnnot.getPage().getPageIndex();
							event.mUndoItem = undoItem; 
							
							readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(),new DM_Event.EventCallback(){
								public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
								{
									// Key 0 of the undo item's data holds the Boolean outcome set
									// while the event was handled; only true records undo and
									// marks the document modified.
									boolean result = (Boolean)event.mUndoItem.mDatas.getValue(0);
									if(result)
									{
										docView.getDocument().addUndoItem(undoItem);
										docView.getDocument().setModified(true);
									}
									FormFillerUtil.handleEventResult(event, page, docView, currAnnot);
								}
							});
						
					}
				}
			});
			
            navigationBar.getFinishButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
				public void onClick(View v)
				{
                    // The finish button stops the repaint loop, hides the keyboard and removes the
                    // hidden input for text-input fields, then clears the selection, hides the bar
                    // and drops any scroll offset.
                    DM_Annot ddAnnot = docView.getDocument().getCurrentAnnot();
                    if(ddAnnot != null)
                    {
                        if(isTextInputAnnot(ddAnnot))
                        {
                            if(scroller != null) scroller.removeCallbacks(scroller);
                            scroller = null;
                            CommonUtil.hideSoftInput(inputField);
                            inputVisible = false;
                            readerHost.getMainFrame().getRootLayout().removeView(inputField);
                        }
                        docView.getDocument().setCurrentAnnot(null, true);
                    }
					navigationBar.getBarView().setVisibility(View.INVISIBLE);
                    resetScrollOffset();
                }
            });
            // The bar starts in non-edit mode until a field is selected.
            navigationBar.setEditMode(false);
		}
		
		// Clears leftover submit files before any new ones are written.
		deleteAllSubmitFormFile();
	}
	
	 /**
	  * Straight-line distance between the two points; for example, (0, 0) and (3, 4) give 5.
	  */
	 private double distance(PointF p1, PointF p2)
	 {
	        double x_sqr = (p1.x - p2.x) * (p1.x - p2.x);
	        double y_sqr = (p1.y - p2.y) * (p1.y - p2.y);

	        return Math.sqrt(Math.abs(x_sqr + y_sqr));
	 }
	
	/**
	 * Widgets are not created, modified or released through this handler; these bodies are empty.
	 */
	public void addAnnot(int type, AnnotData params, boolean add, boolean undo, DM_Event.EventCallback callback, AppParams extras)
	{
		
	}

	public void modifyAnnot(DM_Annot annot, AnnotData params, boolean add, boolean undo, DM_Event.EventCallback callback, AppParams extras)
	{
		
	}

	public void release()
	{
		
	}

	/**
	 * Type string sent with every event this handler raises and returned as its annotation type.
	 */
	public String getType()
	{
		return "Widget";
	}
	
	// field type 7 is delegated to the "Widget2" handler
	public boolean canSelect(DM_Annot annot)
	{
		// For field type 7 the answer comes from the "Widget2" handler and is false when that
		// handler is absent; every other field type can be selected.
		boolean result = false;
		int fieldType = ((WG_Annot)annot).getFieldType();
		if(fieldType == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				result = readerHost.getAnnotManager().getAnnotHandler("Widget2").canHandle(annot);
		}else{
			result = true;
		}
		return result;
	}
	 
	public DM_RectF getAnnotBBox(DM_Annot annot)
	{
		DM_RectF rect = null;
		int fieldType = ((WG_Annot)annot).getFieldType();
		// Type 7 boxes come from "Widget2" when it exists, and from the annotation's own box
		// otherwise.
		if(fieldType == 7 && readerHost.getAnnotManager().getAnnotHandler("Widget2") != null){
			rect = readerHost.getAnnotManager().getAnnotHandler("Widget2").getBounds(annot);
		}else{
			rect = annot.getBBox();
		}
		return rect;
	}

	/**
	 * Tests the point against the field's box in page-view coordinates; type 7 is tested by
	 * "Widget2" and counts as a miss if that handler is absent.
	 */
	public boolean isHitAnnot(DM_Annot annot, PointF point)
	{
		boolean hit;
		if(((WG_Annot)annot).getFieldType() == 7)
		{
			hit = readerHost.getAnnotManager().getAnnotHandler("Widget2") != null ? readerHost.getAnnotManager().getAnnotHandler("Widget2").hitTest(annot, point) : false;
		}
		else
		{
			touchPoint = point;
			DM_RectF dm_rect = annot.getBBox();
			RectF rect = new RectF(dm_rect.left,dm_rect.top,dm_rect.right,dm_rect.bottom);
			PointF pagePoint = new PointF(point.x, point.y);
			DM_Page page = annot.getPage();
			PageView pageView = docView.getPageView(page.getPageIndex());
			// The box and the point are converted into the same page-view space before contains is
			// checked.
			pageView.convertPdfRectToPageViewRect(rect);
			pageView.convertPdfPtToPageViewPt(pagePoint);
			// While any annotation is current, the hit area of field type 4 is widened by its item
			// list and that of type 6 by its width, using the FormFillerUtil helpers.
			if(docView.getDocument().getCurrentAnnot() != null && ((FF_Annot)annot).getFieldType() == 4)
			{
				FormFillerUtil.expandRectByItems(rect, pageView, annot);
			}
			if(docView.getDocument().getCurrentAnnot() != null && ((FF_Annot)annot).getFieldType() == 6)
			{
				FormFillerUtil.expandRectWidth(rect, pageView, annot);
			}
			hit = rect.contains(pagePoint.x, pagePoint.y);
		}
		return hit;
	}

	// character code 8 is sent to the field as a backspace
	public void sendBackspace(DM_Annot annot)
	{
		// Character code 8 travels in both coordinates of the event point, the same way typed
		// characters are sent.
		PointF p = new PointF();
		p.y = 8.0F;
		p.x = 8.0F;
		FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
		undoItem.mPageIndex = annot.getPage().getPageIndex();
		undoItem.mNM = annot.getNM();
		undoItem.mBBox = new DM_RectF(annot.getBBox().left,annot.getBBox().top,annot.getBBox().right,annot.getBBox().bottom);
		undoItem.setPoint(p);
		
		FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
		event.mPageIndex = annot.getPage().getPageIndex();
		readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(), new DM_Event.EventCallback(){
			public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
			{
			}
		});
		// The document is marked modified as soon as the event is sent, without waiting for its
		// callback.
		docView.getDocument().setModified(true);
		
		// Repaints the field box grown by 5 px so that the deleted character disappears right
		// away.
		RectF rect = annot.getBBox().toRectF();
		DM_Page page = annot.getPage();
		PageView pageView = docView.getPageView(page.getPageIndex());
		if(pageView != null){
			pageView.convertPdfRectToPageViewRect(rect);
			rect.inset(-5.0F, -5.0F);
			pageView.invalidateRegion(PdfUtil.rectFToRect(rect));
			pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
			{
				public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
				{
				}
			});
		}
	}

	/**
	 * For field types other than 7, this sets up the hidden input when needed, sends a select
	 * event, sets the bar's mode and visibility, and notifies form event 1.
	 */
	@Override
	public void onAnnotSelected(DM_Annot annot, boolean isCurrentAnnot)
	{
		int fieldType = ((WG_Annot)annot).getFieldType();
		if(fieldType == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				readerHost.getAnnotManager().getAnnotHandler("Widget2").onAnnotSelected(annot, isCurrentAnnot);
		}else
		{
			// Any open more-menu popup is closed when a field is selected.
			readerHost.getMainFrame().getMorePopup().dismiss();
			//create hidden input field
			if(fieldType == 6 || (((FF_Annot)annot).getFieldType() == 4 && ((FF_Annot)annot).getAllowCustomText()))
			{
				// Requests one scroll-into-view on the next draw and resets the change tracking to
				// the single-space seed.
				pendingScroll = true;
				previousText = " ";
				
				// Only one hidden input exists at a time; the previous one leaves the layout
				// before its replacement is built.
				if(inputField != null ) {readerHost.getMainFrame().getRootLayout().removeView(inputField); }
				inputField = new EditText(context);
				
				// A 1x1 field is effectively invisible but can still hold focus and receive
				// keyboard input.
				inputField.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
				inputField.setSingleLine(false);
				// Seeding one space means there is always a character for the keyboard to delete,
				// so backspace still produces a change on a field that looks empty.
				inputField.setText(" ");
				inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                     @Override
                     public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                     {
                         boolean handled = false;

                         // The keyboard's Done action moves on to the next fillable field.
                         if (actionId==EditorInfo.IME_ACTION_DONE)
                         {
                        	 app.getThreadManager().startThread(searchNextRunnable);
                             handled = true;
                         }

                         return handled;
                     }
                });
				readerHost.getMainFrame().getRootLayout().addView(inputField);
				CommonUtil.showSoftInput(inputField);
				
				inputVisible = true;
				inputField.setOnKeyListener(new View.OnKeyListener()
				{
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// The delete key sends a backspace directly and raises the flag so the
						// text watcher skips its own backspace for the same change.
						if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)
						{
							
							sendBackspace(annot);
							deleteKeyPressed= true;
						}
						// Returning false lets the EditText process the key as well, which keeps
						// its text in step.
						return false;
					}
				});
				inputField.addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable edit)
					{
						
						// When the text becomes empty a space is put back, which keeps the
						// one-character padding; the append triggers another round of callbacks.
						if(edit.toString().length()==0)
						{
							edit.append(" ");
						}
						
					}

					@Override
					public void beforeTextChanged(CharSequence buffer, int start, int count, int after)
					{
						// For a pure insertion count is 0, so this captures an empty string.
						textBeforeChange = buffer.subSequence(start, start+count).toString(); 
					}

					@Override
					public void onTextChanged(CharSequence buffer, int start, int before, int count)
					{
						// Growth or equal length: if the first `before` characters of the replaced
						// span are unchanged, only the tail beyond the old text is sent. For
						// example, an input method turning " ab" into " abc" (start 1, before 2,
						// count 3) sends just 'c'. Otherwise the replaced span is undone with
						// backspaces and rewritten.
						if(buffer.length() >= previousText.length() )
						{
							String deleteContent = buffer.subSequence(start,start+before).toString();
							if(textBeforeChange.equals(deleteContent))
							{
								// Sends each character past the old length, in order; the edit is
								// treated as happening at the end of the text.
								for(int i = 0; i < buffer.length() - previousText.length();i++)
								{
									char currPChar = buffer.charAt(previousText.length()+i);
							        // An emoji character stops the sending of the rest of this
							        // change.
							        if(FormFillerUtil.isEmojiCodePoint(currPChar))
							        	break;
							        PointF p;
							        p = new PointF();
							        // A line feed goes out as code 13, and any other character as
							        // its own code, placed in both coordinates of the point.
							        if(currPChar == (char)0x0A)
							        {
							        	p.x = 13.0F;
							        	p.y = 13.0F;
							        }
							        else
							        {
							        	p.x = currPChar;
							        	p.y = currPChar;
							        }
							        lastKeyTime = System.currentTimeMillis();
									final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
									undoItem.mPageIndex = annot.getPage().getPageIndex();
									undoItem.mNM = annot.getNM();
									undoItem.mBBox = new DM_RectF(annot.getBBox().left,annot.getBBox().top,annot.getBBox().right,annot.getBBox().bottom);
									undoItem.setPoint(p);
									
									FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
									event.mPageIndex = annot.getPage().getPageIndex();
									readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(), new DM_Event.EventCallback(){
										public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
										{
											
											long currTime = System.currentTimeMillis();
											// Repaints only if more than 500 ms have passed since
											// the previous callback; because the time is stored on
											// every callback, fast typing repaints only after a
											// pause, and the AutoScroller's periodic repaint
											// covers the field meanwhile.
											if(currTime - lastRefreshTime > 500)
											{
												//refresh
												RectF rect = annot.getBBox().toRectF();
												PageView pageView = docView.getPageView(page.getPageIndex());
												if(pageView != null){
													pageView.convertPdfRectToPageViewRect(rect);
													rect.inset(-5.0F, -5.0F);
													pageView.invalidateRegion(PdfUtil.rectFToRect(rect));
													pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
													{
														public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
														{
														}
													});
												}
											}
											lastRefreshTime = System.currentTimeMillis();
										}
									});
									
								}
							}
							else
							{
								// Rewrite case: one backspace is sent for each replaced character,
								// then the last `count` characters of the new text. For example, a
								// correction of "teh" to "the" (before 3, count 3) sends three
								// backspaces and then t, h, e.
								for(int i = 0; i< before; i++)
								{
									sendBackspace(annot);
								}
								
								for(int i = 0; i< count; i++)
								{
									char currPChar = buffer.charAt(buffer.length() - count +i);
							        if(FormFillerUtil.isEmojiCodePoint(currPChar))
							        	break;
							        PointF p;
							        p = new PointF();
							        if(currPChar == (char)0x0A)
							        {
							        	p.x = 13.0F;
							        	p.y = 13.0F;
							        }
							        else
							        {
							        	p.x = currPChar;
							        	p.y = currPChar;
							        }
							        lastKeyTime = System.currentTimeMillis();
									final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
									undoItem.mPageIndex = annot.getPage().getPageIndex();
									undoItem.mNM = annot.getNM();
									undoItem.mBBox = new DM_RectF(annot.getBBox().left,annot.getBBox().top,annot.getBBox().right,annot.getBBox().bottom);
									undoItem.setPoint(p);
									
									FF_CharEvent event = new FF_CharEvent(undoItem, ((FF_Annot)annot).getFieldType());
									event.mPageIndex = annot.getPage().getPageIndex();
									readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(), new DM_Event.EventCallback(){
										public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
										{
											
											long currTime = System.currentTimeMillis();
											if(currTime - lastRefreshTime > 500)
											{
												//refresh
												RectF rect = annot.getBBox().toRectF();
												PageView pageView = docView.getPageView(page.getPageIndex());
												if(pageView != null){
													pageView.convertPdfRectToPageViewRect(rect);
													rect.inset(-5.0F, -5.0F);
													pageView.invalidateRegion(PdfUtil.rectFToRect(rect));
													pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
													{
														public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
														{
														}
													});
												}
											}
											lastRefreshTime = System.currentTimeMillis();
											
										}
									});
									
								}
							
							}
							
						}else if(buffer.length() < previousText.length() )
						{
							// Shorter text sends one backspace for the change unless the key
							// listener already sent it; the flag is cleared either way.
							if(!deleteKeyPressed)
							{
								sendBackspace(annot);
							}
							deleteKeyPressed  = false;
						}
						// An empty buffer is recorded as a single space, matching the padding that
						// afterTextChanged is about to add.
						if(buffer.toString().length()==0)
							previousText = " ";
						else
							previousText = buffer.toString();
						
					}
					
				});
				// The repaint loop is created once and starts after 300 ms; on later selections
				// the running loop is pointed at the new field.
				if(scroller == null)
				{
					scroller = new AutoScroller(annot);
					scroller.postDelayed(scroller, 300);
				}
				else
				{
					scroller.setAnnot(annot);
				}
			}
			// The select event carries dragOffset as its point; undo is recorded only when key 0
			// of the result is true.
			final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
			undoItem.mPageIndex = annot.getPage().getPageIndex();
			undoItem.mNM = annot.getNM();
			undoItem.mBBox = new DM_RectF(annot.getBBox().left,annot.getBBox().top,annot.getBBox().right,annot.getBBox().bottom);
			undoItem.setPoint(dragOffset);
			undoItem.mFieldType = ((FF_Annot)annot).getFieldType();
			
			FF_SelectEvent event = new FF_SelectEvent(undoItem, ((FF_Annot)annot).getFieldType());
			event.mPageIndex = annot.getPage().getPageIndex();
			readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(), new DM_Event.EventCallback(){
				public void onEventFinished(DM_Event event, boolean success,int errorCode, DM_Page page)
				{
					if(success)
					{
						boolean result = (Boolean)event.mUndoItem.mDatas.getValue(0);
						if(result)
						{
							docView.getDocument().addUndoItem(undoItem);
							docView.getDocument().setModified(true);
						}
						FormFillerUtil.handleEventResult(event, page, docView, annot);
					}
				}
			});
			// Field types 2 and 6, and type 4 with custom text, put the bar into edit mode.
			if(((FF_Annot)annot).getFieldType() == 2 || ((FF_Annot)annot).getFieldType() == 6 
					|| (((FF_Annot)annot).getFieldType() == 4 && ((FF_Annot)annot).getAllowCustomText()))
				navigationBar.setEditMode(true);
			else
				navigationBar.setEditMode(false);
			
			// The bar is shown for every field type except 1.
			if(((FF_Annot)annot).getFieldType() != 1){
				navigationBar.getBarView().setVisibility(View.VISIBLE);
			}
			
			suppressRefresh = false;
			AppContext.getInstance().getEventManager().notifyFormEvent(1);
		}
	}

	/**
	 * Type 7 goes to "Widget2"; other fields schedule the delayed bar hiding and send a deselect
	 * event whose result decides whether undo is recorded.
	 */
	@Override
	public void onAnnotDeselected(DM_Annot annot, boolean isCurrentAnnot)
	{
		int fieldType = ((WG_Annot)annot).getFieldType();
		if(fieldType == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				readerHost.getAnnotManager().getAnnotHandler("Widget2").onAnnotDeselected(annot, isCurrentAnnot);
			return;
		}
		hideNavigationDelayed();
		
		final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
		undoItem.mPageIndex = annot.getPage().getPageIndex();
		undoItem.mNM = annot.getNM();
		undoItem.mBBox = new DM_RectF(annot.getBBox().left,annot.getBBox().top,annot.getBBox().right,annot.getBBox().bottom);
		undoItem.mFieldType = ((FF_Annot)annot).getFieldType();
		
		FF_DeselectEvent event = new FF_DeselectEvent(undoItem, ((FF_Annot)annot).getFieldType());
		event.mPageIndex = annot.getPage().getPageIndex();
		readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(), new DM_Event.EventCallback(){
			public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
			{
				if(success)
				{
					boolean result = (Boolean)event.mUndoItem.mDatas.getValue(0);
					if(result)
					{
						docView.getDocument().addUndoItem(undoItem);
						docView.getDocument().setModified(true);
					}
					FormFillerUtil.handleEventResult(event, page, docView, annot);
				}
			}
		});
		
	}
    /**
     * Each call creates a new handler on the calling thread's looper and runs it 500 ms later.
     */
    private void hideNavigationDelayed(){

        HideNavigationTask hideTask = new HideNavigationTask();
        hideTask.postDelayed(hideTask,500);

    }
	
	/**
	 * Handles touches on a field. lastMode picks the phase: 0 down, 2 move, 1, 3 or 102 up, 100
	 * tap and 101 a selection toggle. The return value tells whether the touch was consumed.
	 */
	public boolean onTouchEvent(PageView pageView, MotionEvent event, int lastMode, PointF point, DM_Annot annot)
	{
		// Without form-filling rights no touch is consumed.
		if(!AppContext.getInstance().getRightsManager().isFormFillingAllowed())
		{
			return false;
		}
		boolean result = true;
		boolean actionUtil = false;
		
		DM_Annot currAnnot = annot;
		// Type 7 touches are answered only by "Widget2"; without that handler they are not
		// consumed.
		int fieldType = ((WG_Annot)annot).getFieldType();
		if(fieldType == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				actionUtil = readerHost.getAnnotManager().getAnnotHandler("Widget2").onTouchAnnot(pageView,event, lastMode, point, annot);
			return actionUtil;
		}
		// Read-only fields, and documents that cannot be filled, leave the touch to others.
		if(!docView.getDocument().canFillForm() || ((FF_Annot)annot).getReadOnly()){
			return false;
		}
		
		// pageP is the touch point converted into PDF page coordinates; hit tests and event points
		// use it.
		PointF pageP = new PointF(point.x, point.y);
		pageView.convertPageViewPtToPdfPt(pageP);
		PointF docP = new PointF(point.x, point.y);
		docView.toDocViewPoint(pageView.getIndex(), docP);

		switch(lastMode)
		{
		case 0:
		{
			AppLogger.debug("ff", "!!!! java down");
			// A down event is sent only for the current field, on its own page, and when the point
			// hits it.
			if(currAnnot == docView.getDocument().getCurrentAnnot() && pageView.getIndex() == annot.getPage().getPageIndex() && (isHitAnnot(currAnnot, pageP)))
            {
				touchActive = true;
				final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
				undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
				undoItem.mNM = currAnnot.getNM();
				undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
				undoItem.setPoint(pageP);
				
				FF_TouchDownEvent event2 = new FF_TouchDownEvent(undoItem, ((FF_Annot)annot).getFieldType());
				event2.mPageIndex = currAnnot.getPage().getPageIndex();
				readerHost.getAnnotManager().sendEvent(2, getType(), event2, docView.getDocument(), new DM_Event.EventCallback(){
					public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
					{
						if(success)
						{
							FormFillerUtil.handleEventResult(event, page, docView, annot);
						}
					}
				});
				actionUtil = true;
			}
			break;
		}
		case 2:
		{
			// A move event is sent only when the pointer has actually moved and this field is
			// current on this page.
			if(distance(point, lastMovePoint) > 0 && currAnnot == docView.getDocument().getCurrentAnnot() &&  pageView.getIndex() == annot.getPage().getPageIndex())
            {
                lastMovePoint.set(point);
                final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
				undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
				undoItem.mNM = currAnnot.getNM();
				undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
				undoItem.setPoint(pageP);
				
				FF_TouchMoveEvent event2 = new FF_TouchMoveEvent(undoItem, ((FF_Annot)annot).getFieldType());
				event2.mPageIndex = currAnnot.getPage().getPageIndex();
				readerHost.getAnnotManager().sendEvent(2, getType(), event2, docView.getDocument(), new DM_Event.EventCallback(){
					public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
					{
						if(success)
						{
							//refresh
							RectF rect = annot.getBBox().toRectF();
							if(pageView != null){
								pageView.convertPdfRectToPageViewRect(rect);
								if(((FF_Annot)annot).getFieldType() == 4)
								{
									FormFillerUtil.expandRectByItems(rect,pageView, annot);
								}
								if(((FF_Annot)annot).getFieldType() == 6 )
								{
									FormFillerUtil.expandRectWidth(rect,pageView, annot);
								}
								rect.inset(-5.0F, -5.0F);
								// One repaint at a time: later moves skip their repaint until this
								// refresh reports back.
								if(!moveInProgress)
								{
									moveInProgress = true;
									pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
									{
										public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
										{
											moveInProgress = false;
										}
									});
								}
							}
						}
					}
				});
				actionUtil = true;
			}
			break;
		}
		case 1:
		case 3:
		case 102:
		{
			AppLogger.debug("ff", "!!!! java up");
			// An up event goes out if the point hits the field or if a down started inside it, so
			// drags that end outside still finish.
			if(pageView.getIndex() == annot.getPage().getPageIndex() && ((isHitAnnot(currAnnot, pageP)) || touchActive))
            {
				touchActive = false;
				final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
				undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
				undoItem.mNM = currAnnot.getNM();
				undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
				undoItem.setPoint(pageP);
				
				FF_TouchUpEvent event2 = new FF_TouchUpEvent(undoItem, ((FF_Annot)annot).getFieldType());
				event2.mPageIndex = currAnnot.getPage().getPageIndex();
				// The undo item records the field type only for types 2 and 3.
				if(((FF_Annot)annot).getFieldType() == 2 || ((FF_Annot)annot).getFieldType() == 3)
					undoItem.mFieldType = ((FF_Annot)annot).getFieldType();
				
				readerHost.getAnnotManager().sendEvent(2, getType(), event2, docView.getDocument(), new DM_Event.EventCallback(){
					public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
					{
						if(success)
						{
							FormFillerUtil.handleEventResult(event, page, docView, annot);
							
							Boolean result = (Boolean)event.mUndoItem.mDatas.getValue(0);
							if(result != null && result)
							{
								docView.getDocument().addUndoItem(undoItem);
								docView.getDocument().setModified(true);
							}
						}
					}
				});
				actionUtil = true;
			}
			break;
		}

		// A tap on the current field outside its hit area tears down the input and the bar, clears
		// the selection and returns false. A tap on any other field makes it current.
		case 100:
		{
			AppLogger.debug("ff", "!!!! java tap");
			dragOffset.set(0, 0);
			if(currAnnot == docView.getDocument().getCurrentAnnot())
            {
                if(!(pageView.getIndex() == annot.getPage().getPageIndex() && (isHitAnnot(currAnnot, pageP))))
                {
                    if(isTextInputAnnot(currAnnot))
                    {
                        if(scroller != null) scroller.removeCallbacks(scroller);
                        scroller = null;
                        CommonUtil.hideSoftInput(inputField);
                        inputVisible = false;
                        readerHost.getMainFrame().getRootLayout().removeView(inputField);
                    }
                    if(isNavigableAnnot(currAnnot))
                    {
                        navigationBar.getBarView().setVisibility(View.INVISIBLE);
                        navigationBar.getBarView().setPadding(0, 0, 0, 0);
                        resetScrollOffset();
                    }

                    docView.getDocument().setCurrentAnnot(null, true);
                    // Returning false lets the tap reach whatever lies underneath.
                    result = false;
                }
            }
            else
            {
                docView.getDocument().setCurrentAnnot(currAnnot, true);
            }
			// If the tapped field is now current and hit, a down event followed by an up event is
			// sent, so one tap acts as a full press.
			if(currAnnot == docView.getDocument().getCurrentAnnot() && pageView.getIndex() == annot.getPage().getPageIndex() && (isHitAnnot(currAnnot, pageP)))
            {
				final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
				undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
				undoItem.mNM = currAnnot.getNM();
				undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
				undoItem.setPoint(pageP);
				
				FF_TouchDownEvent event2 = new FF_TouchDownEvent(undoItem, ((FF_Annot)annot).getFieldType());
				event2.mPageIndex = currAnnot.getPage().getPageIndex();
				readerHost.getAnnotManager().sendEvent(2, getType(), event2, docView.getDocument(), new DM_Event.EventCallback(){
					public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
					{
						if(success)
						{
							FormFillerUtil.handleEventResult(event, page, docView, annot);
						}
					}
				});
			}
			if(currAnnot == docView.getDocument().getCurrentAnnot() && pageView.getIndex() == annot.getPage().getPageIndex() && (isHitAnnot(currAnnot, pageP)))
            {
				final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
				undoItem.mPageIndex = currAnnot.getPage().getPageIndex();
				undoItem.mNM = currAnnot.getNM();
				undoItem.mBBox = new DM_RectF(currAnnot.getBBox().left,currAnnot.getBBox().top,currAnnot.getBBox().right,currAnnot.getBBox().bottom);
				undoItem.setPoint(pageP);
				if(((FF_Annot)annot).getFieldType() == 2 || ((FF_Annot)annot).getFieldType() == 3)
					undoItem.mFieldType = ((FF_Annot)annot).getFieldType();
				
				FF_TouchUpEvent event2 = new FF_TouchUpEvent(undoItem, ((FF_Annot)annot).getFieldType());
				event2.mPageIndex = currAnnot.getPage().getPageIndex();
				readerHost.getAnnotManager().sendEvent(2, getType(), event2, docView.getDocument(), new DM_Event.EventCallback(){
					public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
					{
						if(success)
						{
							FormFillerUtil.handleEventResult(event, page, docView, annot);
							Boolean result = (Boolean)event.mUndoItem.mDatas.getValue(0);
							if(result != null && result)
							{
								docView.getDocument().addUndoItem(undoItem);
								docView.getDocument().setModified(true);
							}
						}
					}
				});
			}
			
			actionUtil = result;
			break;
		}
		// Mode 101 consumes touches inside the current field and otherwise releases it with the
		// same teardown as a tap; a non-current field is made current.
		case 101:
		{
            dragOffset.set(0, 0);
            if(currAnnot == docView.getDocument().getCurrentAnnot())
            {
                if(pageView.getIndex() == annot.getPage().getPageIndex() && (isHitAnnot(currAnnot, pageP)))
                {
                    actionUtil = true;
                    break;
                }
                if(isTextInputAnnot(currAnnot))
                {
                    if(scroller != null) scroller.removeCallbacks(scroller);
                    scroller = null;
                    CommonUtil.hideSoftInput(inputField);
                    inputVisible = false;
                    readerHost.getMainFrame().getRootLayout().removeView(inputField);
                }
                if(isNavigableAnnot(currAnnot))
                {
                    navigationBar.getBarView().setVisibility(View.INVISIBLE);
                    navigationBar.getBarView().setPadding(0, 0, 0, 0);
                }
                 docView.getDocument().setCurrentAnnot(null, true);
            }
            else
            {
                 docView.getDocument().setCurrentAnnot(currAnnot, true);
                actionUtil = true;
            }
			
			break;
		}
		default:
			break;
		}
		return actionUtil;
	}

	/**
	 * Touches on the document area are forwarded only while a type 7 field is current; otherwise
	 * they are not consumed.
	 */
	public boolean onDocTouchEvent(DocView docView, MotionEvent event, int lastMode, PointF point)
	{
		boolean actionUtil = false;
		
		DM_Annot currAnnot = this.docView.getDocument().getCurrentAnnot();
		if(currAnnot != null && ((WG_Annot)currAnnot).getFieldType() == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				actionUtil = readerHost.getAnnotManager().getAnnotHandler("Widget2").onTouchView(docView,event, lastMode, point);
		}
		return actionUtil;
	}

	/**
	 * Besides drawing the focus border, this method moves the view and the bar around the
	 * keyboard, because it runs on every repaint of a widget.
	 */
	public void onDrawOnPage(PageView pageView, Canvas canvas, DM_Annot annot)
	{
		
		if(annot == null || !(annot instanceof WG_Annot))
			return;
		int fieldType = ((WG_Annot)annot).getFieldType();
		if(fieldType == 7){
			if(readerHost.getAnnotManager().getAnnotHandler("Widget2") != null)
				readerHost.getAnnotManager().getAnnotHandler("Widget2").drawAnnot(pageView,canvas, annot);
			return;
		}
		
		// Both points start at the box's bottom-left; lPoint ends in doc-view coordinates for the
		// screen comparison, while rPoint stays in page-view coordinates for the anchor.
		PointF lPoint = new PointF(annot.getBBox().left,annot.getBBox().bottom);
		PointF rPoint = new PointF(annot.getBBox().left,annot.getBBox().bottom);
		docView.toPageViewPoint(pageView.getIndex(), lPoint);
		docView.toPageViewPoint(pageView.getIndex(), rPoint);
		docView.toDocViewPoint(pageView.getIndex(), lPoint);
		
		if(annot != null && annot == docView.getDocument().getCurrentAnnot() 
				&& (((FF_Annot)annot).getFieldType() == 6 
						|| (((FF_Annot)annot).getFieldType() == 4 
						&& ((FF_Annot)annot).getAllowCustomText()))){
			
			// Scrolls only once per selection, and only while the keyboard is taller than a fifth
			// of the screen; for example, on a 2000 px screen it must exceed 400 px.
			if(pendingScroll && FormFillerUtil.getKeyboardHeight() > app.getDisplay().getScreenHeight()/5)
			{
				// Scrolls when the gap under the field is smaller than the keyboard plus 116 dp.
				// For example, with a 2000 px screen, an 800 px keyboard and the field at y 1500,
				// the gap is 500, so scrollOffset becomes 800 - 500 = 300.
				if(app.getDisplay().getScreenHeight() - lPoint.y < FormFillerUtil.getKeyboardHeight() + app.getDisplay().dp2px(116.0F))
				{
					// In the condition below, && binds tighter than ||, so it reads as (offset not
					// zero and last page) or pageLayout 1; there a bottom offset lets the last
					// page be pushed above the keyboard.
					scrollOffset = (int) (FormFillerUtil.getKeyboardHeight() - (app.getDisplay().getScreenHeight() - lPoint.y));
					
					//scroll to the bottom
					if(scrollOffset != 0 && pageView.getIndex() == docView.getDocument().getPageCount() - 1 || docView.getViewState().pageLayout == 1)
					{
						PointF bot = new PointF(0, docView.getPageView(pageView.getIndex()).getPageHeight());
						
						docView.toDocViewPoint(pageView.getIndex(), bot);
						float bottom = app.getDisplay().getContentHeight(); 
						// The extra bottom offset is set only if the page's bottom edge already
						// lies within the content height.
						if(bot.y <= bottom)
						{
							docView.setBottomOffset(scrollOffset + app.getDisplay().dp2px(116.0F));
						}
						
					}
					// Moves the view so the field's anchor sits scrollOffset plus 116 dp further
					// down the page, then clears the pending request.
					docView.gotoPagePosition(pageView.getIndex(), FormFillerUtil.getAnchorPoint(docView ,pageView, rPoint.x, rPoint.y).x,FormFillerUtil.getAnchorPoint(docView ,pageView, rPoint.x, rPoint.y).y + scrollOffset + app.getDisplay().dp2px(116.0F),false);
					pendingScroll = false;
				}else
				{
					resetScrollOffset();
				}
			}
		}
		
		// Only the last page, or pageLayout 1, keeps a bottom offset; on any other page it is
		// dropped.
		if(pageView.getIndex() != docView.getDocument().getPageCount() - 1 && docView.getViewState().pageLayout != 1 )
		{
			resetScrollOffset();
		}
		
		// Once the keyboard is down, meaning less than a fifth of the screen, the offset on the
		// last page is dropped too.
		if(FormFillerUtil.getKeyboardHeight() < app.getDisplay().getScreenHeight()/5 && (pageView.getIndex() == docView.getDocument().getPageCount() - 1 || docView.getViewState().pageLayout == 1))
		{
			resetScrollOffset();
		}
		
		if(docView.getDocument().getCurrentAnnot() != null && docView.getDocument().getCurrentAnnot() instanceof FF_Annot
				&& ((FF_Annot)docView.getDocument().getCurrentAnnot()).getFieldType() != 1)
		{
			if(((FF_Annot)docView.getDocument().getCurrentAnnot()).getFieldType() == 6 || (((FF_Annot)docView.getDocument().getCurrentAnnot()).getFieldType() == 4 
					&& ((FF_Annot)docView.getDocument().getCurrentAnnot()).getAllowCustomText()))
			{
				int keyboardHeight = FormFillerUtil.getKeyboardHeight();
				int offset = 0;
				// The bar is padded by the keyboard height so it sits just above the keyboard,
				// except on SDK levels below 14 while the keyboard is down.
				if(ServerConfig.sdkVersion < 14 && FormFillerUtil.getKeyboardHeight()<app.getDisplay().getScreenHeight()/5)
					offset = 0;
				else
					offset = keyboardHeight;
				navigationBar.getBarView().setPadding(0, 0, 0, offset);
				
			}
			else
			{
				navigationBar.getBarView().setPadding(0, 0, 0, 0);
				inputVisible = false;
			}
		}
		if(docView.getDocument().getCurrentAnnot() == null)
		{
			navigationBar.getBarView().setVisibility(View.INVISIBLE);
		}
		
		// save and restore keep the draw filter from leaking into later drawing on the same
		// canvas.
		canvas.save();
		// The filter clears no flags and adds anti-aliasing and bitmap filtering to every draw
		// until the restore.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if(annot.getPage().getPageIndex() == pageView.getIndex())
		{
			if(docView.getDocument().getCurrentAnnot() == annot)
			{
				if(((FF_Annot)annot).getFieldType() != 1)
				{
					
					RectF rect = annot.getBBox().toRectF();
					pageView.convertPdfRectToPageViewRect(rect);
					// sort puts the edges back in order in case the conversion left top below
					// bottom; then the box grows by 5 px so the border clears the field.
					rect.sort();
					rect.inset(-5.0F, -5.0F);
					canvas.drawLine(rect.left ,rect.top, rect.left, rect.bottom,borderPaint);
	                canvas.drawLine(rect.left ,rect.bottom, rect.right, rect.bottom,borderPaint);
	                canvas.drawLine(rect.right ,rect.bottom, rect.right, rect.top,borderPaint);
	                canvas.drawLine(rect.left ,rect.top, rect.right, rect.top,borderPaint);
				}
			}
		}
        canvas.restore();
        
        
	}

	/**
	 * Only a current type 7 field gets document-level drawing, and that drawing is done by
	 * "Widget2".
	 */
	public void onDrawOnDoc(DocView docView, Canvas canvas)
	{
        DM_Annot currAnnot = this.docView.getDocument().getCurrentAnnot();
        if(currAnnot != null  && currAnnot instanceof WG_Annot )
        {
        	int fieldType = ((WG_Annot)currAnnot).getFieldType();
        	if(currAnnot != null && fieldType == 7 && readerHost.getAnnotManager().getAnnotHandler("Widget2") != null){
        		readerHost.getAnnotManager().getAnnotHandler("Widget2").onDrawView(docView, canvas);
        	}
        }
		
	}

	/**
	 * Serves a request identified by `where`, reading inputs from je_param and writing answers
	 * into the second AppParams. Requests 6, 11 and 110 answer directly; all others wait for a UI
	 * answer. Calling this on the main thread would block the very thread that has to set
	 * responseReady.
	 */
	public int handleEventFromJni(int where, AppParams je_param, AppParams app)
	{
		AppLogger.debug("ff", "handleEventFromJni " + where);
		// Cleared before dispatch so the poll below waits for this request's answer and not for an
		// earlier one.
		responseReady = false;
		if(where == 3)
		{
			readerHost.getMainFrame().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Request 3 builds an input dialog from keys 29 to 33; key 33, when present,
					// is added after the prompt on a new line.
					String tile = (String)je_param.getValue(29);
					String yes = (String)je_param.getValue(30);
					String no = (String)je_param.getValue(31);
					Boolean hasCancel = (Boolean) je_param.getValue(32);
					String imformation = (String)je_param.getValue(33);
					final FormDialog dialog = new FormDialog(readerHost.getMainFrame().getActivity());
						
					if(imformation != null)
					{
						dialog.getPromptView().setText( tile + "\r\n" + imformation);
					}
					else
					{
						dialog.getPromptView().setText(tile);
					}
					
					dialog.setTitleText(yes);
					dialog.getInputView().setText(no);
					// Key 32 true turns the input into a password field.
					if(hasCancel)
					{
						dialog.getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					responseReady = false;
					
					dialog.showDialog();
					
					dialog.getOkButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// OK answers 1 under key 35 with the typed text under key 34; cancel
							// and back answer 0.
							app.setValue(35, 1);
							app.setValue(34, dialog.getInputView().getText().toString());
							
							dialog.dismissDialog();
							responseReady = true;
						}
					});
					
					dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(35, 0);
							dialog.dismissDialog();
							responseReady = true;
						}
					});
					
					dialog.setOnCancel(new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dia)
						{
							app.setValue(35, 0);
							responseReady = true;
						}
					});
					
					// Any dismissal releases the caller, even one that set no answer.
					dialog.setOnDismiss(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface arg0)
						{
							responseReady = true;
						}
					});
				}
			});
		}else if(where == 10)
		{
			readerHost.getMainFrame().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Request 10 shows a choice dialog; key 41 picks which buttons are visible.
					String message = (String)je_param.getValue(30);
					String title = (String)je_param.getValue(29);
					int iconType = (Integer)je_param.getValue(41);
					
					final ChoiceDialog dialog = new ChoiceDialog(readerHost.getMainFrame().getActivity());
					dialog.getMessageView().setText(title);
					dialog.setHeader(message);
					
					responseReady = false;
						
					dialog.open();
					
					switch(iconType)
					{
					case 0:
					{
						dialog.getPositiveButton().setVisibility(View.VISIBLE);
						
						dialog.getNegativeButton().setVisibility(View.GONE);
						dialog.getYesButton().setVisibility(View.GONE);
						dialog.getNoButton().setVisibility(View.GONE);
						break;
					}
					case 1:
					{
						dialog.getPositiveButton().setVisibility(View.VISIBLE);
						dialog.getNegativeButton().setVisibility(View.VISIBLE);
						dialog.getYesButton().setVisibility(View.GONE);
						dialog.getNoButton().setVisibility(View.GONE);
						break;
					}
					case 2:
					{
						
						dialog.getPositiveButton().setVisibility(View.GONE);
						dialog.getNegativeButton().setVisibility(View.GONE);
						dialog.getYesButton().setVisibility(View.VISIBLE);
						dialog.getNoButton().setVisibility(View.VISIBLE);
						break;
					}
					case 3:
					{
						dialog.getPositiveButton().setVisibility(View.GONE);
						dialog.getNegativeButton().setVisibility(View.VISIBLE);
						dialog.getYesButton().setVisibility(View.VISIBLE);
						dialog.getNoButton().setVisibility(View.VISIBLE);
						break;
					}
					// Case 4 has no break, so the default block runs after it; both leave only the
					// positive button visible.
					case 4:
					{
						dialog.getPositiveButton().setVisibility(View.VISIBLE);
						
						dialog.getNegativeButton().setVisibility(View.GONE);
						dialog.getYesButton().setVisibility(View.GONE);
						dialog.getNoButton().setVisibility(View.GONE);
						dialog.getPositiveButton().setText(FormFiller.this.context.getResources().getString(R.string.fx_string_ok));
					}
					default:
					{
						dialog.getPositiveButton().setVisibility(View.VISIBLE);
						
						dialog.getNegativeButton().setVisibility(View.GONE);
						dialog.getYesButton().setVisibility(View.GONE);
						dialog.getNoButton().setVisibility(View.GONE);
						break;
					}
					}
					
					// Answers go under key 42: positive 1, negative 2, no 3, yes 4; a cancel
					// counts as 2.
					dialog.getPositiveButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(42, 1);
							dialog.close();
							responseReady = true;
						}
					});
					
					dialog.getNegativeButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(42, 2);
							dialog.close();
							responseReady = true;
						}
					});
					
					dialog.getYesButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(42, 4);
							dialog.close();
							responseReady = true;
						}
					});
					
					dialog.getNoButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(42, 3);
							dialog.close();
							responseReady = true;
						}
					});
					
					dialog.setCancelListener(new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dia)
						{
							app.setValue(42, 2);
							responseReady = true;
						}
					});
					dialog.setDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface arg0)
						{
							responseReady = true;
							
							// The dialog takes focus from the hidden input, so the keyboard is
							// brought back if text entry was active.
							if(inputVisible)
							{
								CommonUtil.showSoftInput(inputField);
							}
						}
					});
					resetScrollOffset();
				}
			});
		}else if(where == 6)
		{
			// Request 6 works on the modified flag, using key 38 as the mode: 2 queries it,
			// answering 1 or 0 under key 38, 1 sets it and 0 clears it. It returns 1 only when no
			// document is open.
			if(docView.getDocument() == null)
				return 1;
			int isModified = (Integer)je_param.getValue(38);
			if(isModified == 2)
			{
				if(docView.getDocument().isModified())
					app.setValue(38, 1);
				else
					app.setValue(38, 0);
			}
			if(isModified == 1)
				docView.getDocument().setModified(true);
			if(isModified == 0)
				docView.getDocument().setModified(false);
			return 0;
		}
		else if(where == 11)
		{
			// Request 11 maps a message key from key 43 to a localized string and writes it back
			// under key 43; unknown keys give an empty string.
			String key = (String)je_param.getValue(43);
			app.setValue(43,
					key.contentEquals("IDS_STRING_JSALERT")
					? context.getResources().getString(R.string.formfiller_jsalert)
					: key.contentEquals("IDS_STRING_JSAFNUMBER_KEYSTROKE")
					? context.getResources().getString(R.string.formfiller_jsafnumber_keystroke)
					: key.contentEquals("IDS_STRING_JSPARAM_TOOLONG")
					? context.getResources().getString(R.string.formfiller_jsparam_toolong)
					: key.contentEquals("IDS_STRING_JSPARSEDATE")
					? context.getResources().getString(R.string.formfiller_jsparsedate)
					: key.contentEquals("IDS_STRING_JSRANGE1")
					? context.getResources().getString(R.string.formfiller_jsrange1)
					: key.contentEquals("IDS_STRING_JSRANGE2")
					? context.getResources().getString(R.string.formfiller_jsrange2)
					: key.contentEquals("IDS_STRING_JSRANGE3")
					? context.getResources().getString(R.string.formfiller_jsrange3)
					: key.contentEquals("IDS_WARNING_REQUIRED")
					? context.getResources().getString(R.string.formfiller_warning_required)
					: key.contentEquals("IDS_WARNING_UNDEFINED")
					? context.getResources().getString(R.string.fromfiller_warning_undefined) : "");
			return 0;
		}
		else if(where == 14)
		{
			readerHost.getMainFrame().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					responseReady = false;
					// Request 14 opens the import browser; any result or dismissal of the browser
					// releases the caller.
					showImportDialog(new DM_Event.EventCallback(){
						public void onEventFinished(DM_Event event,  boolean bool,int param, DM_Page page)
						{
							responseReady = true;
						}
					});
				}
			});
			
		}else if(where == 15){
			readerHost.getMainFrame().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					responseReady = false;
					// Request 15 opens the export dialog; its buttons write the path and the
					// go-ahead flag.
					showExportDialog(je_param, app);
				}
			});
		}else if(where == 110){
			// Request 110 answers at once with the submit path for the open file;
			// getSubmitFormPath deletes any existing file of that name.
			String path = getSubmitFormPath(docView.getDocument().getDisplayFilePath(), true);
			app.setValue(0, path);
			return 0;
		}
		else
		{
				// Any other request goes to MessageHandler with je_param as the message object.
				Message msg = new Message();
				msg.what = where;
				msg.obj = je_param;
				messageHandler.sendMessage(msg);
		}
		
		// block the native caller until the UI side has answered
		int result;
		// Checks every 200 ms and leaves only once responseReady is true, so the result is always
		// 0; an interrupted sleep is logged and the wait goes on.
		while(true)
		{
			boolean ready;
			try
			{
				Thread.sleep(200);
				ready = responseReady;
			}
			catch (Exception e)
			{
				AppLogger.error("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
				continue;
			}
			if(ready)
			{
				result = 0;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Builds a path in the SubmitForm folder named after the document's file name; with flag true
	 * an existing file there is deleted first. It returns null if the folder is missing after
	 * mkdirs.
	 */
	private String getSubmitFormPath(String pdfPath, boolean flag)
	{
		String path = Environment.getExternalStorageDirectory() + "/Foxit/SubmitForm/";
		File file = new File(path);
		
		if(file.exists() && flag)
		{
		}
		// mkdirs creates any missing parent folders and does nothing if the folder exists.
		file.mkdirs();
		String fdfPath = null;
		if(file.exists())
		{
			file = new File(file, AppFileUtil.getFileName(pdfPath));
			if(file.exists() && flag)
			{
				file.delete();
			}
			fdfPath = file.getPath();
		}
		return fdfPath;
	}
	
	/**
	 * Deletes plain files in the submit folder and leaves subfolders alone.
	 */
	private void deleteAllSubmitFormFile()
	{
		String path = Environment.getExternalStorageDirectory() + "/Foxit/SubmitForm/";
		File file = new File(path);
		
		if(file.exists())
		{
			File files[] = file.listFiles();
			for(File filed : files)
			{
				if(filed.isFile())
				{
					filed.delete();
				}
			}
		}
	}
	
	/**
	 * Export dialog for request 15: the answer goes under key 1 (path) and key 2 (whether to
	 * export). Cancelling at any point answers false and releases the caller.
	 */
	private void showExportDialog(final AppParams je_param, final AppParams app)
	{
		final FormDialog dialog = new FormDialog(readerHost.getMainFrame().getActivity());
		dialog.setTitleText(context.getResources().getString(R.string.formfiller_export_title));
		dialog.getInputView().setVisibility(View.VISIBLE);
		String fileName = AppFileUtil.getFileNameWithoutExt(docView.getDocument().getDocumentInfo().filePath);
		dialog.getInputView().setText(fileName + ".fdf");
		
		Editable txt = dialog.getInputView().getText();
		// Selects only the base name, so typing replaces it and keeps ".fdf"; for "report.fdf" the
		// selection spans 0 to 6.
		if(txt instanceof Spannable) Selection.setSelection((Spannable)txt, 0, fileName.length());
		CommonUtil.showSoftInput(dialog.getInputView());
		
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismissDialog();
				app.setValue(2, false);
				responseReady = true;
			}
		});
		
		dialog.setOnCancel(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dia)
			{
				app.setValue(2, false);
				responseReady = true;
				
			}
		});
		
		dialog.getOkButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismissDialog();
				
				final String fileName = dialog.getInputView().getText().toString();
				// Adds ".fdf" unless the name already ends with it, ignoring case: "Data.FDF" is
				// kept, "data" becomes "data.fdf". The file goes in the document's folder.
				if(fileName.toLowerCase().endsWith(".fdf"))
				{
					exportPath = AppFileUtil.getFileFolder(docView.getDocument().getDocumentInfo().filePath) + "/" +  fileName;
				}else
				{
					exportPath = AppFileUtil.getFileFolder(docView.getDocument().getDocumentInfo().filePath) + "/" +  fileName + ".fdf";
				}
				File file = new File(exportPath);
				if(file.exists())
				{
					final FormDialog dialog2 = new FormDialog(readerHost.getMainFrame().getActivity());
					
					dialog2.setTitleRes(R.string.fm_file_exist);
					dialog2.getPromptView().setText(R.string.fx_string_filereplace_warning);
					dialog2.getInputView().setVisibility(View.GONE);
					
					dialog2.showDialog();
					
					dialog2.getOkButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							app.setValue(1, exportPath);
							app.setValue(2, true);
							dialog2.dismissDialog();
							responseReady = true;
						}
					});
					
					// Declining to overwrite reopens the export dialog without answering, so the
					// caller keeps waiting.
					dialog2.getCancelButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog2.dismissDialog();
							showExportDialog(je_param, app);
						}
					});
					
					dialog2.setOnCancel(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dia)
						{
							// The check stops a late cancel from overwriting an answer already
							// given.
							if(!responseReady)
							{
								app.setValue(2, false);
								responseReady = true;
							}
						}
					});
				}else
				{
					// A new file name answers at once with the path and true.
					app.setValue(1, exportPath);
					app.setValue(2, true);
					responseReady = true;
				}
			}
		});
		
		dialog.showDialog();
	}

	/**
	 * Sends reset event 44 for the whole form with field type 0, then repaints the field boxes and
	 * notifies form event 2.
	 */
	public void resetForm()
	{
		final FF_ModifyUndoItem undoItem = new FF_ModifyUndoItem();
		FF_ResetFormEvent event3 = new FF_ResetFormEvent(undoItem, 0);
		
		event3.mType = 44;
		
		readerHost.getAnnotManager().sendEvent(2, getType(), event3, docView.getDocument(), new DM_Event.EventCallback(){
			public void onEventFinished(DM_Event event, boolean send, int param, DM_Page page)
			{
				FormFillerUtil.refreshFieldRects(event, page, docView);
				AppContext.getInstance().getEventManager().notifyFormEvent(2);
			}
		});
	}
	
	/**
	 * File browser starting at the SD path; the filter shows readable, non-hidden folders and
	 * ".fdf" files only.
	 */
	public void showImportDialog(final DM_Event.EventCallback callback)
	{
		final FileBrowserDialog dialog = new FileBrowserDialog(AppContext.getInstance().getRead().getMainFrame().getActivity(),AppFileUtil.getSDPath());
		dialog.setFileFilter(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				boolean enable = (!file.isHidden() && file.canRead() && ((file.isFile() && file.getName().toLowerCase().endsWith(".fdf")) || !file.isFile()));
				return enable;
			}
		});
		dialog.showDialog();
		dialog.setTitle(AppContext.getInstance().getContext().getResources().getString(R.string.formfiller_import_title));
		dialog.setButtons(5L);
		
		// The button with value 4 starts disabled.
		dialog.setButtonEnabled(false, 4L);
		dialog.setListener(new FileBrowserListener()
		{
			@Override
			public void onResult(long param)
			{
				// Result 4 imports the first selected file and reports success; result 1 closes
				// the browser and reports failure. The dismiss listener also reports failure.
				if(param == 4L)
				{
					List<FileItem> mSelectedFiles = dialog.getSelectedFiles();
					importFdfFile(mSelectedFiles.get(0).path);
					AppContext.getInstance().getEventManager().notifyFormEvent(3);
					dialog.dismiss();
					if(callback != null)
						callback.onEventFinished(null, true, 0, null);
				}else if(param == 1L)
				{
					dialog.dismiss();
					if(callback != null)
						callback.onEventFinished(null, false, 0, null);
				}
			}
			
			@Override
			public void onBackClick()
			{
				
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if(callback != null)
					callback.onEventFinished(null, false, 0, null);
			}
		});
	}
	
	/**
	 * Same naming flow as showExportDialog, but it exports directly with event 48 and answers no
	 * caller; on success it notifies form event 4.
	 */
	public void exportForm()
	{
		final FormDialog dialog = new FormDialog(readerHost.getMainFrame().getActivity());
		dialog.setTitleText(context.getResources().getString(R.string.formfiller_export_title));
		dialog.getInputView().setVisibility(View.VISIBLE);
		String fileName = AppFileUtil.getFileNameWithoutExt(docView.getDocument().getDocumentInfo().filePath);
		dialog.getInputView().setText(fileName + ".fdf");
		
		Editable txt = dialog.getInputView().getText();
		if(txt instanceof Spannable) Selection.setSelection((Spannable)txt, 0, fileName.length());
		CommonUtil.showSoftInput(dialog.getInputView());
		
		dialog.getCancelButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismissDialog();
			}
		});
		
		dialog.getOkButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismissDialog();
				final String fileName = dialog.getInputView().getText().toString();
				if(fileName.toLowerCase().endsWith(".fdf"))
				{
					exportPath = AppFileUtil.getFileFolder(docView.getDocument().getDocumentInfo().filePath) + "/" +  fileName;
				}else
				{
					exportPath = AppFileUtil.getFileFolder(docView.getDocument().getDocumentInfo().filePath) + "/" +  fileName + ".fdf";
				}
				File file = new File(exportPath);
				// An existing file needs confirmation; declining reopens this dialog so the user
				// can enter another name.
				if(file.exists())
				{
					final FormDialog dialog2 = new FormDialog(readerHost.getMainFrame().getActivity());
					
					dialog2.setTitleRes(R.string.fm_file_exist);
					dialog2.getPromptView().setText(R.string.fx_string_filereplace_warning);
					dialog2.getInputView().setVisibility(View.GONE);
					
					dialog2.showDialog();
					
					dialog2.getOkButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							FF_Event event = new FF_Event();
							event.mType = 48;
							event.mDatas = new AppParams();
							event.mDatas.setValue(1, exportPath);
							readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(),  new DM_Event.EventCallback(){
								public void onEventFinished(DM_Event event,  boolean success, int param, DM_Page page)
								{
									if(success)
									{
										AppContext.getInstance().getEventManager().notifyFormEvent(4);
									}
								}
							});
							dialog2.dismissDialog();
							responseReady = true;
						}
					});
					
					dialog2.getCancelButton().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog2.dismissDialog();
							exportForm();
						}
					});
					
				}else
				{
					FF_Event event = new FF_Event();
					event.mType = 48;
					event.mDatas = new AppParams();
					event.mDatas.setValue(1, exportPath);
					readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(),  new DM_Event.EventCallback(){
						public void onEventFinished(DM_Event event, boolean success, int param, DM_Page page)
						{
							if(!success)
							{
								// Only a new file that fails to export shows an error toast.
								AppContext.getInstance().getToastManager().show(context.getResources().getString(R.string.formfiller_export_error));
							}else{
								AppContext.getInstance().getEventManager().notifyFormEvent(4);
							}
						}
					});
				}
			}
		});
		
		dialog.showDialog();
	}
	
	/**
	 * Sends import event 47 with the FDF path under key 1; no callback is given, so completion is
	 * not reported here.
	 */
	public void importFdfFile(String filePath)
	{
		FF_Event event = new FF_Event();
		event.mType = 47;
		event.mDatas = new AppParams();
		event.mDatas.setValue(1, filePath);
		readerHost.getAnnotManager().sendEvent(2, getType(), event, docView.getDocument(),  null);
	}
	
	public void removeAnnot(DM_Annot annot, boolean selected, boolean dirty, DM_Event.EventCallback callback, AppParams params)
	{
	}

	/**
	 * Request 102: the URL under key 24 is the recipient, keys 25 to 28 give copy, blind copy,
	 * subject and body, and key 29 is the file to attach.
	 */
	private void submitFormData(AppParams je_param)
	{
		String url = (String)je_param.getValue(24);
		String mailCc = (String)je_param.getValue(25);
		String mailBcc = (String)je_param.getValue(26);
		String mailSubject = (String)je_param.getValue(27);
		String mailBody = (String)je_param.getValue(28);
		String filePath = (String)je_param.getValue(29);
		// A path ending in ".tmp" counts as a failed submission, and that file is deleted.
		if(!filePath.endsWith(".tmp"))
		{
			// The mail subject is built from the document's display name and replaces the subject
			// read from key 27.
			String mailTitle = "Data from " + docView.getDocument().getDisplayFileName();
			app.getShareHelper().shareEmailForResult(readerHost.getMainFrame().getActivity(), filePath, url, mailCc, mailBcc, mailTitle, mailBody, false, new ShareHelper.EmptyShareCallback(){
				@Override
				public void result(boolean success)
				{
					if (success)
					{
						AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_success", R.string.form_submit_success));
					} else
					{
						AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
					}
				}});
		}else{
			AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
			deleteFile(filePath);
		}
	}
	
	/**
	 * Parses an FTP target of the form //user:password@host:port/folder and uploads the file
	 * there. Anything not starting with "//" is dropped without a message. For example,
	 * "//u:p@host:2121/forms" gives user "u", password "p", host "host", port 2121 and folder
	 * "forms".
	 */
	private void uploadFormByFtp(AppParams je_param)
	{
		String url = (String)je_param.getValue(24);
		String filePath = (String)je_param.getValue(29);
		if(CommonUtil.isEmpty(url) || !url.startsWith("//"))
			return;
		
	
		url = url.substring(2);
		
		// Without an '@', the upload logs in as "anonymous" with an empty password on port 21.
		String userName = "anonymous";
		String password = "";
		String folder = "";
		String ip = "";
		int port = 21;
		if(url.lastIndexOf("@") != -1)
		{
			userName = url.substring(0, url.lastIndexOf("@"));
			
			if(userName.indexOf(":") != -1)
			{
				if(userName.indexOf(":")+1 < userName.length()){
					password = userName.substring(userName.indexOf(":")+1);
				}
				userName = userName.substring(0, userName.indexOf(":"));
			}
		}
		
		// The host part runs from after the last '@' to the first '/'; the rest is the folder.
		if(url.lastIndexOf("@") != -1)
		{
			ip = url.substring(url.lastIndexOf("@")+1);
			
			if(ip.indexOf("/") != -1)
			{
				String folder2 = ip.substring(0, ip.indexOf("/"));
				folder = ip.substring(ip.indexOf("/")+1);
				ip = folder2;
			}
		}else if(url.indexOf("/") != -1)
		{
			ip = url.substring(0, url.indexOf("/"));
			folder = url.substring(url.indexOf("/")+1);
		}else{
			ip = url;
		}
		
		// A port after ':' in the host replaces 21; if it cannot be parsed, 21 stays.
		if(ip.indexOf(":") != -1){
			if(ip.indexOf(":")+1 < ip.length()){
				String p = ip.substring(ip.indexOf(":")+1);
				try {
					port = Integer.parseInt(p);
				} catch (Exception e) {
					AppLogger.error("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				}
			}
			ip = ip.substring(0, ip.indexOf(":"));
		}
		
		// A ":port" at the end of the folder is also accepted, as in "//host/forms:2121"; there a
		// bad number resets the port to 21.
		if (!CommonUtil.isEmpty(folder) && folder.indexOf(":") != -1)
		{
			if (folder.indexOf(":") + 1 < folder.length())
			{
				String p = folder.substring(folder.indexOf(":") + 1);
				try
				{
					port = Integer.parseInt(p);
				} catch (Exception e)
				{
					AppLogger.error("Exception", "报错啦1！！！" + getClass() + e.getMessage());
					port = 21;
				}
			}
			folder = folder.substring(0, folder.indexOf(":"));
		}
		File file = new File(filePath);
		if(file.exists())
		{
			// ".tmp" files are never uploaded; they count as a failure and are deleted.
			if(!file.getName().endsWith(".tmp"))
			{
				FtpUploader.upload(ip, port, userName, password, file, folder, new FileTransfer.UploadCallback(){
					@Override
					public void onUploadResult(String result, long uploadSize, File file)
					{
						// Success or a connect or upload failure deletes the local file; any other
						// result string leaves it and shows no toast.
						if("FTP_UPLOAD_SUCCESS".equals(result)){
							AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_success", R.string.form_submit_success));
							deleteFile(filePath);
						}else if("FTP_UPLOAD_FAIL".equals(result) || "FTP_CONNECT_FAIL".equals(result)){
							AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
							deleteFile(filePath);
						}
					}
				});
			}else{
				AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
				deleteFile(filePath);
			}
		} else
		{
			AppContext.getInstance().getToastManager().show(
					AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
		}
	}
	
	private void uploadFormByHttp(AppParams je_param)
	{
		String url = (String)je_param.getValue(24);
		String filePath = (String)je_param.getValue(29);
		String https = "";
		if(!CommonUtil.isEmpty(url) && url.startsWith("//"))
			https = "http:" + url;
		else if(!CommonUtil.isEmpty(url) && !CommonUtil.isEmpty(filePath)){
			https = "http://" + url;
		} else
		{
			AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
			return;
		}
		
		File file = new File(filePath);
		if(file.exists())
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(file);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				AppContext.getInstance().getToastManager().show(
						AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
				return;
			}
			AppResult result = new AppResult();
			NetworkUtil.post(https, is, null, result);
			// Only a 404 result counts as failure; any other result shows success and deletes the
			// local file.
			if (Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(result.mResult))
			{
				AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
				return;
			}
			AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_success", R.string.form_submit_success));
			deleteFile(filePath);
		} else
		{
			AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
		}
	}
	
	/**
	 * Same flow as uploadFormByHttp with the https scheme.
	 */
	private void uploadFormByHttps(AppParams je_param)
	{
		String url = (String)je_param.getValue(24);
		String filePath = (String)je_param.getValue(29);
		String https = "";
		if(!CommonUtil.isEmpty(url) && url.startsWith("//"))
			https = "https:" + url;
		else if(!CommonUtil.isEmpty(url) && !CommonUtil.isEmpty(filePath)){
			https = "https://" + url;
		} else
		{
			AppContext.getInstance().getToastManager().show(
					AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
			return;
		}
		
		File file = new File(filePath);
		if(file.exists())
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(file);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
				return;
			}
			AppResult result = new AppResult();
			NetworkUtil.post(https, is, null, result);
			if (Integer.valueOf(HttpURLConnection.HTTP_NOT_FOUND).equals(result.mResult))
			{
				AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
				return;
			}
			AppContext.getInstance().getToastManager().show(AppResource.getStringByName("form_submit_success", R.string.form_submit_success));
			deleteFile(filePath);
		} else
		{
			AppContext.getInstance().getToastManager().show(
					AppResource.getStringByName("form_submit_failed", R.string.form_submit_failed));
		}
	}
	
	/**
	 * Deletes the file if it exists; empty paths are ignored.
	 */
	private void deleteFile(String filePath)
	{
		if(!CommonUtil.isEmpty(filePath))
		{
			File file = new File(filePath);
			if(file.exists())
			{
				file.delete();
			}
		}
	}
	
	/**
	 * Registers a listener that tears down the hidden input and the bar when selection moves from
	 * a text-input or navigable field to one that is not.
	 */
	public void initAnnotListener()
	{
		annotListener = new AnnotListener()
		{
			@Override
			public void onAnnotAdded(DM_Page page, DM_Annot annot, AppParams params)
			{
			}
			
			@Override
			public void onAnnotModified(DM_Page page, DM_Annot annot, AppParams params)
			{
			}
			
			@Override
			public void onAnnotRemoved(DM_Page page, DM_Annot annot, AppParams params)
			{
			}
			
			@Override
			public void onAnnotReplaced(DM_Annot lastAnnot, DM_Annot currAnnot)
			{
				// After a field lost selection, the next annotation that becomes current ends text
				// entry unless it is itself a text-input field.
				if(currAnnot != null)
				{
					if(isTextInputAnnot(unfocusedAnnot) && !isTextInputAnnot(currAnnot))
	                {

	                    if(scroller != null) scroller.removeCallbacks(scroller);
	                    scroller = null;
	                    CommonUtil.hideSoftInput(inputField);
	                    inputVisible = false;
	                    readerHost.getMainFrame().getRootLayout().removeView(inputField);
	                    unfocusedAnnot = null;
	                }
				}
				
				// In the same way, the bar is hidden when the newly current annotation is not a
				// navigable field.
				if(currAnnot != null)
				{
					if(isNavigableAnnot(focusedAnnot) && !isNavigableAnnot(currAnnot))
					{
						navigationBar.getBarView().setVisibility(View.INVISIBLE);
						navigationBar.getBarView().setPadding(0, 0, 0, 0);
						focusedAnnot = null;
					}
				}
				
				// A change to no selection records the annotation that left, for both checks
				// above.
				if(lastAnnot != null && currAnnot == null)
				{
					unfocusedAnnot = lastAnnot;
					focusedAnnot = lastAnnot;
				}
			}
			
		};
		
		AppContext.getInstance().getEventManager().addAnnotListener(annotListener);
	}
	
	/**
	 * True for field type 6 and for type 4 with custom text allowed: the fields that get the
	 * hidden input.
	 */
	private boolean isTextInputAnnot(DM_Annot annot)
	{
		if(annot == null)
			return false;
		else if(!(annot instanceof FF_Annot))
			return false;
		
		if(((FF_Annot)annot).getFieldType() == 6 
				|| (((FF_Annot)annot).getFieldType() == 4 && ((FF_Annot)annot).getAllowCustomText()))
			return true;
		else
			return false;
	}
	
	/**
	 * Every FF_Annot except field type 1 uses the navigation bar.
	 */
	private boolean isNavigableAnnot(DM_Annot annot)
	{
        return annot != null && (annot instanceof FF_Annot)
                && ((FF_Annot)annot).getFieldType() != 1;
	}
	
	/**
	 * Hides the bar, stops the repaint loop, removes the hidden input, drops any scroll offset and
	 * hides the keyboard.
	 */
	public void exitFormFilling()
	{
        navigationBar.getBarView().setVisibility(View.INVISIBLE);
		navigationBar.getBarView().setPadding(0, 0, 0, 0);
        if(scroller != null) scroller.removeCallbacks(scroller);
        scroller = null;
        inputVisible = false;
        if(inputField!=null) readerHost.getMainFrame().getRootLayout().removeView(inputField);
        resetScrollOffset();
        CommonUtil.hideSoftInput(inputField);
	}

	public void resetScrollOffset()
	{
		// The DocView is touched only when an offset is actually applied.
		if(scrollOffset != 0){
			scrollOffset = 0;
			docView.setBottomOffset(0);
		}
	}
	
	/**
	 * Walks backward from the current field through every page, wrapping from the first page to
	 * the last, and jumps to the first FF_Annot that is editable, visible and not of type 1 or 7.
	 */
	private  Runnable searchPrevRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Holds this FormFiller's lock so that a previous search and a next search cannot
			// interleave over the cursors, the flags and the latch they share.
			synchronized(FormFiller.this)
			{
			DM_Annot annot = docView.getDocument().getCurrentAnnot();
			if(annot == null || !(annot instanceof FF_Annot))
				return;
			
			currentPage = annot.getPage();
			
			final int pageIndex = currentPage.getPageIndex();
			backPageIndex = pageIndex;
			final int annotIndex = currentPage.getAnnotIndex(annot);
			backAnnotIndex = annotIndex;
			
			// Both flags are shared with the page callback, which sets foundAnnot and reads
			// wrapped.
			foundAnnot = false;
			wrapped = false;
			while(backPageIndex >= 0)
			{				
				// A fresh latch for each page; the worker thread waits below until the callback
				// has scanned the page.
				pageLatch = new CountDownLatch(1);
				
				//getPage call back
	            docView.getDocument().getPage(backPageIndex, new AsyncCallback<DM_Page, Void, Void>(){
	            		
	            		// Before wrapping, the start page is scanned from just before the current
	            		// field; every other page, and the start page after wrapping, from its
	            		// last annotation.
	            		@Override
	            		public void onResult(boolean success, DM_Page page, Void param2, Void param3)
	            		{
		            		//get anotIndex
		            		if(backPageIndex == pageIndex && !wrapped)
		            		{
		            			backAnnotIndex = annotIndex - 1;
		            		}else
		            		{
		            			backAnnotIndex = page.getAnnotCount() - 1;
		            		}
		            		
		            		
		    				currentPage = page;
		    				// Skips read-only, hidden and type 1 or 7 fields, as well as non-form
		    				// annotations.
		    				while(currentPage != null && backAnnotIndex >= 0)
		    				{
		    					DM_Annot annot = currentPage.getAnnot(backAnnotIndex);
		    					if(annot != null && annot instanceof FF_Annot)
		    					{
		    						if(((FF_Annot) annot).getReadOnly())
		    						{
		    							backAnnotIndex--;
		    							continue;
		    						}
		    						if(!((FF_Annot) annot).getVisible())
		    						{
		    							backAnnotIndex--;
		    							continue;
		    						}
		    						if(((FF_Annot)annot).getFieldType() == 1 ||((FF_Annot)annot).getFieldType() == 7)
		    						{
		    							backAnnotIndex--;
		    							continue;
		    						}

		    						// Focus moves on the main thread because it changes the view.
		    						foundAnnot = true;
		    						
		    						//show focus
		    						app.getThreadManager().getMainHandler().post(new Runnable(){

										@Override
										public void run()
										{
											// For field type 4, the select point is set just
											// inside the box's top-left corner, 5 units in from
											// each edge.
											if(((FF_Annot)annot).getFieldType() == 4)
											{

												RectF rect = annot.getBBox().toRectF();
												rect.left += 5.0F;
												rect.top -= 5.0F;
												dragOffset.set(rect.left, rect.top);
												
											}
											// Clearing the selection first makes the jump start a
											// fresh selection even when the target is already
											// current.
											docView.getDocument().setCurrentAnnot(null, true);
											docView.getDocument().jumpToAnnot(backPageIndex,annot.getNM());
										}
		    							
		    						});
		    						break;
		    					}
		    					backAnnotIndex--;
		    					
		    					
		    				}
		            		// Counting down whether or not a field was found releases the waiting
		            		// search thread.
		            		pageLatch.countDown();
		                }
	            		@Override
		            	public void setTag(long tag){}
	                }  );
				try 
				{
					// The callback may already have run, in which case the count is 0 and no wait
					// is needed.
					if(pageLatch.getCount() > 0)
						pageLatch.await();
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
	            
				
				if(foundAnnot)
				{
					return;
				}else
				{
					//search previous page
					backPageIndex--;
					// Past the first page the search wraps to the last page and marks the wrap.
					if(backPageIndex < 0)
					{
						//reach the top
						backPageIndex = docView.getDocument().getPageCount() - 1;
						wrapped = true;
					}
					continue;
				}
			}
			}
		}
	};
	
	/**
	 * Mirror of the backward search: it walks forward, scans the start page from just after the
	 * current field, and wraps from the last page to page 0.
	 */
	private  Runnable searchNextRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Shares the lock with the backward search, for the same shared state.
			synchronized(FormFiller.this)
			{
			DM_Annot annot = docView.getDocument().getCurrentAnnot();
			if(annot == null || !(annot instanceof FF_Annot))
				return;
			
			currentPage = annot.getPage();
			
			final int pageIndex = currentPage.getPageIndex();
			forwardPageIndex = pageIndex;
			final int annotIndex = currentPage.getAnnotIndex(annot);
			forwardAnnotIndex = annotIndex;
			
			foundAnnot = false;
			wrapped = false;
			while(forwardPageIndex < docView.getDocument().getPageCount())
			{				
				pageLatch = new CountDownLatch(1);
				
				//getPage call back
	            docView.getDocument().getPage(forwardPageIndex, new AsyncCallback<DM_Page, Void, Void>(){
	            		
	            		@Override
	            		public void onResult(boolean success, DM_Page page, Void param2, Void param3)
	            		{
		            		//get anotIndex
		            		if(forwardPageIndex == pageIndex && !wrapped)
		            		{
		            			// Before wrapping, the start page is scanned from just after the
		            			// current field; other pages start at index 0.
		            			forwardAnnotIndex = annotIndex + 1;
		            		}else
		            		{
		            			forwardAnnotIndex = 0;
		            		}
		            		
		    				currentPage = page;
		    				while(currentPage != null && forwardAnnotIndex < currentPage.getAnnotCount())
		    				{
		    					DM_Annot annot = currentPage.getAnnot(forwardAnnotIndex);
		    					if(annot != null && annot instanceof FF_Annot)
		    					{
		    						if(((FF_Annot) annot).getReadOnly())
		    						{
		    							forwardAnnotIndex++;
		    							continue;
		    						}
		    						if(!((FF_Annot) annot).getVisible())
		    						{
		    							forwardAnnotIndex++;
		    							continue;
		    						}
		    						if(((FF_Annot)annot).getFieldType() == 1 ||((FF_Annot)annot).getFieldType() == 7)
		    						{
		    							forwardAnnotIndex++;
		    							continue;
		    						}

		    						// The same skip rules as the backward search apply before a
		    						// field is accepted.
		    						foundAnnot = true;
		    						
		    						//show focus
		    						app.getThreadManager().getMainHandler().post(new Runnable(){

										@Override
										public void run()
										{
											if(((FF_Annot)annot).getFieldType() == 4)
											{

												RectF rect = annot.getBBox().toRectF();
												rect.left += 5.0F;
												rect.top -= 5.0F;
												dragOffset.set(rect.left, rect.top);
												
											}
											docView.getDocument().setCurrentAnnot(null, true);
											docView.getDocument().jumpToAnnot(forwardPageIndex,annot.getNM());
										}
		    							
		    						});
		    						break;
		    					}
		    					forwardAnnotIndex++;
		    					
		    					
		    				}
		            		// Releases the search thread once this page's scan is over.
		            		pageLatch.countDown();	

		                }
	            		@Override
		            	public void setTag(long tag){}
	                }  );
				try 
				{
					if(pageLatch.getCount() > 0)
						pageLatch.await();
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
	            
				
				if(foundAnnot)
				{
					return;
				}else
				{
					//search next page
					forwardPageIndex++;
					// Past the last page the search wraps to page 0 and marks the wrap.
					if(forwardPageIndex >= docView.getDocument().getPageCount())
					{
						forwardPageIndex = 0;
						wrapped = true;
					}
					continue;
				}
			}
			}
		}
	};
	/**
	 * Handler that reposts itself every 500 ms to repaint the field being edited. It stops when
	 * its page view is gone or when teardown code removes its callbacks.
	 */
	private class AutoScroller extends Handler implements Runnable
	{
		private DM_Annot annot;
		public AutoScroller(DM_Annot annot)
		{
			this.annot = annot;
		}
		
		public void setAnnot(DM_Annot annot)
		{
			this.annot = annot;
		}

		@Override
		public void run()
		{
			//refresh
			PageView pageView = docView.getPageView(annot.getPage().getPageIndex());
			// Without a page view nothing is reposted, which ends the loop.
			if(pageView != null)
			{
				RectF rect = PdfUtil.toRectF(annot.getBBox());
				pageView.convertPdfRectToPageViewRect(rect);
				pageView.refresh(PdfUtil.rectFToRect(rect), true, false, new DM_Event.EventCallback()
				{
					public void onEventFinished(DM_Event event, boolean success, int errorCode, DM_Page page)
					{
					}
				});
				// While the keyboard is down, meaning less than a fifth of the screen, the bar's
				// bottom padding is reset.
				if(FormFillerUtil.getKeyboardHeight() < app.getDisplay().getScreenHeight()/5 )
				{
					navigationBar.getBarView().setPadding(0, 0, 0, 0);
				}
				
				postDelayed(this, 500);
			}
		}
		
	}

	// ---- the reader's AnnotHandler, under the form filler's names ----

	@Override
	public String getAnnotType()
	{
		// The reader's AnnotHandler entry points below each forward to the matching method above.
		return getType();
	}

	@Override
	public boolean canHandle(DM_Annot annot)
	{
		return canSelect(annot);
	}

	@Override
	public DM_RectF getBounds(DM_Annot annot)
	{
		return getAnnotBBox(annot);
	}

	@Override
	public boolean hitTest(DM_Annot annot, PointF point)
	{
		return isHitAnnot(annot, point);
	}

	@Override
	public void setSelected(DM_Annot annot, boolean selected)
	{
		// Selecting maps to onAnnotSelected and deselecting to onAnnotDeselected; both are called
		// with isCurrentAnnot true.
		if (selected)
			onAnnotSelected(annot, true);
		else
			onAnnotDeselected(annot, true);
	}

	/**
	 * Focus changes need no handling here.
	 */
	@Override
	public void setFocused(DM_Annot annot, boolean focused)
	{
	}

	@Override
	public boolean onTouchAnnot(PageView pageView, MotionEvent event, int index, PointF point, DM_Annot annot)
	{
		// A null annotation is not consumed and never reaches onTouchEvent.
		return annot != null && onTouchEvent(pageView, event, index, point, annot);
	}

	@Override
	public boolean onTouchView(DocView docView, MotionEvent event, int index, PointF point)
	{
		return onDocTouchEvent(docView, event, index, point);
	}

	@Override
	public void drawAnnot(PageView pageView, Canvas canvas, DM_Annot annot)
	{
		onDrawOnPage(pageView, canvas, annot);
	}

	@Override
	public void onDrawView(DocView docView, Canvas canvas)
	{
		onDrawOnDoc(docView, canvas);
	}

	@Override
	public int handleEvent(int eventType, AppParams paramNormal, AppParams paramCallback)
	{
		// This blocks the calling thread until the request has been answered, as
		// handleEventFromJni does.
		return handleEventFromJni(eventType, paramNormal, paramCallback);
	}

	@Override
	public void onEvent(int eventType, AnnotData annotData, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal)
	{
		// addAnnot has an empty body, so this call has no effect.
		addAnnot(eventType, annotData, modify, invalidate, callback, paramNormal);
	}

	@Override
	public void onAnnotEvent(DM_Annot annot, AnnotData annotData, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal)
	{
		// modifyAnnot has an empty body, so this call has no effect.
		modifyAnnot(annot, annotData, modify, invalidate, callback, paramNormal);
	}

	@Override
	public void onAnnotAction(DM_Annot annot, boolean modify, boolean invalidate, DM_Event.EventCallback callback, AppParams paramNormal)
	{
		// removeAnnot has an empty body, so this call has no effect.
		removeAnnot(annot, modify, invalidate, callback, paramNormal);
	}
}
