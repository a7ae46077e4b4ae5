/*
 * Implements a text-selection tool for a PDF page view that selects a word or text run when text
 * is tapped and lets the user drag two handles to resize the selection. Taps on empty page areas
 * open a small menu for notes, signatures and plug-in items. The shared TextSelector holds the
 * selected range and line rectangles in PDF coordinates, and onTouchEvent fills it. The PageView
 * onDraw paints the selection from it, and the menu callbacks read it to copy, speak or turn the
 * range into markup annotations. Redraws always cover the union of the old and new selection
 * bounds, which lastRect tracks, so stale highlight pixels are repainted.
 */
package com.ralderia.module.textselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.MotionEvent;

import com.foxit.mobile.pdf.lite.R;
import com.ralderia.annot.textmarkup.AbstractMarkupAnnot;
import com.ralderia.annot.textmarkup.TextSelector;
import com.ralderia.app.AppContext;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.OnResultListener;
import com.ralderia.app.listener.AnnotChangeListener;
import com.ralderia.app.listener.AnnotListener;
import com.ralderia.app.listener.AppEventDispatcher;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.module.signature.SignatureTool;
import com.ralderia.read.ReaderManager;
import com.ralderia.read.common.TtsComponent;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

public class TextSelectTool implements Tool{
	/**
	 * A plug-in menu entry whose itemId is added to both the selection menu and the empty-area
	 * menu, with a handler that runs when the entry is chosen.
	 */
	public static class ToolItem
	{
		public int itemId;
		public ItemHandler handler;
	}
	public interface ItemHandler{
		/**
		 * Receives the chosen id, the page view that opened the menu, and a point in page view
		 * coordinates.
		 */
		public void onItemSelected(int itemId, PageView pageView, PointF point);
	}

	/**
	 * Page that owns the current selection or pending menu; menu callbacks read it after the tap,
	 * so it must stay valid until they finish.
	 */
	public int pageIndex;
	private int pageWidth;
	private int pageHeight;
	/**
	 * Point of the last empty-area tap in PDF coordinates, used later to place notes, signatures
	 * and plug-in items.
	 */
	private PointF anchorPoint;
	/**
	 * Anchor for the property bar in display view coordinates.
	 */
	private RectF selectionBounds;
	/**
	 * Plug-in entries; each one is appended to both menus by buildMenuItems.
	 */
	ArrayList<ToolItem> extraItems = new ArrayList<ToolItem>();

	public void addItem(ToolItem item)
	{
		// ToolItem does not override equals, so this only rejects the same instance being added
		// twice.
		if (extraItems.indexOf(item) < 0)
			extraItems.add(item);
	}

	public void removeItem(ToolItem item)
	{
		extraItems.remove(item);
	}

	@Override
	public String getName() {
		return "TextSelectTool";
	}

	/**
	 * Characters that end a word in expandWordBounds; they include the quoted symbols but no
	 * letters or digits, so digits stay inside a word.
	 */
	int punctuationChars[] = {0, 0x0a, 0x0d, 0x20, '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/', ':', ';', '<', '=', '>','?', '@'};
	/**
	 * Characters consulted while scanning text objects in expandTextObjectBounds.
	 */
	int whitespaceChars[] = {0, 0x0a, 0x0d, 0x20};
	/**
	 * Which selection handle the current drag moves: 1 for start, 2 for end, 0 for none, as set by
	 * hitTestHandle.
	 */
	private int dragHandle = 0;
	/**
	 * Touch start and the rectangle from it to the latest move point, both in page view
	 * coordinates.
	 */
	private Point touchOrigin = new Point();
	private RectF touchRect = new RectF();
	/**
	 * Accumulates every touch rectangle of a handle drag; it is emptied whenever the selection is
	 * reset.
	 */
	private RectF selectionUnion = new RectF();

	/**
	 * Runs after a note or markup annotation has been added and only then resets the selection,
	 * because the markup annotations read textSelection while they are created.
	 */
	private DM_Event.EventCallback annotAddListener = new DM_Event.EventCallback() {
		@Override
		public void onEventFinished(DM_Event event, boolean flag, int error, DM_Page viewObj) {
			textSelection.reset();
			selectionUnion.setEmpty();
		}
	};

	private AppContext app = AppContext.getInstance();
	private DocView docManager = app.getReadManager().getDocView();
	private Context context = app.getApplicationContext();
	private ReaderManager readManager = app.getReadManager();
	/**
	 * Single selection shared by drawing, hit testing and every annotation created from a
	 * selection.
	 */
	protected final TextSelector textSelection = new TextSelector();

	/**
	 * Non-null only while the empty-area menu is open; it is cleared when a selection menu is
	 * shown, and onDraw(DocView) uses it to pick the menu anchor.
	 */
	private PointF pendingPoint = null;
	/**
	 * Reused for both the selection fill and the handle lines; onDraw sets its color before each
	 * use.
	 */
	private Paint blendPaint = new Paint();
	/**
	 * Selection bounds in page view coordinates as last invalidated, merged with new bounds so the
	 * next redraw also erases the old area.
	 */
	public RectF lastRect;
	/**
	 * Scratch rectangle reused by mergeWithLastRect; the rectangle it returns may be this field,
	 * so a caller must use it before the next call.
	 */
	private RectF mergeRect;
	public Bitmap handleBitmap;

	public PropertyBar propertyBar;
	/**
	 * Menu ids for a text selection and for an empty-area tap, rebuilt by buildMenuItems before
	 * each menu is shown.
	 */
	private ArrayList<Integer> selectMenuIds;
	private ArrayList<Integer> annotMenuIds;
	public boolean hasSelection;
	public boolean isAnnotPending;

	private AnnotListener docListener;
	private AnnotChangeListener viewListener;

	/**
	 * Sets up drawing resources and registers two listeners that close the menu or clear the
	 * selection when annotations are replaced or the tool changes.
	 */
	public TextSelectTool()
	{
		blendPaint.setAntiAlias(true);
		// MULTIPLY blending darkens the page under the selection but keeps the text beneath it
		// readable.
		blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		lastRect = new RectF();
		mergeRect = new RectF();
		handleBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable._30500_rv_textselect_handler);
		propertyBar = readManager.getMainFrame().getPropertyBar();
		selectMenuIds = new ArrayList<Integer>();
		annotMenuIds = new ArrayList<Integer>();
		hasSelection = false;
		isAnnotPending = false;

		docListener = new AnnotListener()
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
            public void onAnnotReplaced(DM_Annot oldAnnot, DM_Annot newAnnot)
            {
                // A replaced annotation while the empty-area menu is open re-shows the bar at the
                // stored anchor.
                if (newAnnot != null && isAnnotPending)
                {
                    isAnnotPending = false;
                    propertyBar.dismiss();
                    propertyBar.show(selectionBounds);
                }

                // With a selection active, the selection is cleared and the union of its bounds
                // and lastRect is repainted, with room for the handles, before the bar is shown
                // again.
                if (newAnnot != null && hasSelection)
                {
                    if (hasSelection)
                    {
                        RectF selRect = new RectF(textSelection.getUnionRect());
                        textSelection.reset();
                        selectionUnion.setEmpty();
                        PageView g = docManager.getPage(pageIndex);
                        if (g != null)
                        {
                        	g.convertPdfRectToPageViewRect(selRect);
                        	RectF mergeRect = mergeWithLastRect(selRect, lastRect);
                        	Rect outRect = new Rect();
                        	mergeRect.roundOut(outRect);
                        	expandForHandles(outRect);
                        	g.invalidate(outRect);
                            hasSelection = false;
                            propertyBar.dismiss();
                            propertyBar.show(selectionBounds);
                        }
                    }
                }
            }
        };

        AppEventDispatcher eventListener = AppContext.getInstance().getEventManager();
        viewListener = new AnnotChangeListener()
            {
                @Override
                public void onDocChange(Tool oldTool, Tool newTool) {
                    // Any switch to a new tool closes the pending menu and drops the selection so
                    // nothing stays drawn on the page.
                    if (newTool != null && isAnnotPending)
                    {
                        propertyBar.dismiss();
                        isAnnotPending = false;
                    }

                    if (newTool != null && hasSelection)
                    {
                        if (hasSelection)
                        {
                            RectF selRect = new RectF(textSelection.getUnionRect());
                            textSelection.reset();
                            selectionUnion.setEmpty();
                            PageView g = readManager.getDocView().getPage(pageIndex);
                            if (g != null)
                                g.convertPdfRectToPageViewRect(selRect);
                            RectF mergeRect = mergeWithLastRect(selRect, lastRect);
                            Rect rtTemp = new Rect();
                            mergeRect.roundOut(rtTemp);
                            // expand rect to include some space around the bitmap
                            rtTemp.top -= handleBitmap.getHeight();
                            rtTemp.bottom += handleBitmap.getHeight();
                            rtTemp.left -= handleBitmap.getWidth()/2;
                            rtTemp.right += handleBitmap.getWidth()/2;
                            if (g != null)
                                g.invalidate(rtTemp);
                            hasSelection = false;
                            propertyBar.dismiss();
                        }
                    }
                }
            };
        eventListener.addDocChangeListener(viewListener);
        AppContext.getInstance().getEventManager().addAnnotListener(docListener);
	}

	@Override
	public void onActivate() {
	}

	/**
	 * Drops the selection and repaints its area; the bar is dismissed and hasSelection is reset
	 * only when the page view is still available.
	 */
	@Override
	public void onDeactivate() {
		RectF selRect = new RectF(textSelection.getUnionRect());
		textSelection.reset();
		selectionUnion.setEmpty();
		PageView g = docManager.getPage(pageIndex);
		if (g != null)
		{
			g.convertPdfRectToPageViewRect(selRect);
			RectF mergeRect = mergeWithLastRect(selRect, lastRect);
			Rect rtTemp = new Rect();
			mergeRect.roundOut(rtTemp);
			expandForHandles(rtTemp);
			g.invalidate(rtTemp);
			propertyBar.dismiss();
			hasSelection = false;
		}
	}

	/**
	 * Unregisters the annotation listener added in the constructor.
	 */
	public void detachListeners()
	{
        AppContext.getInstance().getEventManager().removeAnnotListener(docListener);
	}

	/**
	 * Rebuilds both menus from the document's permissions and the registered annotation handlers.
	 * An empty selection menu makes a tap on text go unconsumed, and plug-in items are appended
	 * last to both lists.
	 */
	public void buildMenuItems()
	{
		selectMenuIds.clear();
		annotMenuIds.clear();
		if (docManager.getDocument().canCopy())
			selectMenuIds.add(1);

		// Ids 7 to 10 appear only when a handler for Highlight, Underline, StrikeOut or Squiggly
		// is registered, matching the annotation types the selection menu callback creates for
		// them.
		if (docManager.getDocument().canAddAnnot() && readManager.getToolManager().getAnnotHandlerByType("Highlight") != null)
			selectMenuIds.add(7);
		if (docManager.getDocument().canAddAnnot() && readManager.getToolManager().getAnnotHandlerByType("Underline") != null)
			selectMenuIds.add(8);
		if (docManager.getDocument().canAddAnnot() && readManager.getToolManager().getAnnotHandlerByType("StrikeOut") != null)
			selectMenuIds.add(9);
		if (docManager.getDocument().canAddAnnot() && readManager.getToolManager().getAnnotHandlerByType("Squiggly") != null)
			selectMenuIds.add(10);

		// Id 17 needs copy permission, both numeric state checks, and a loaded TTS module that
		// reports it is available.
		if (docManager.getDocument().canCopy() && docManager.getDocument().getFileDescriptor().page != 3 && readManager.getState() != 8 && AppContext.getInstance().getModuleByName("Foxit_TTS") != null && ((TtsComponent)AppContext.getInstance().getModuleByName("Foxit_TTS")).isAvailable())
			selectMenuIds.add(17);
		if (docManager.getDocument().canAddAnnot() && readManager.getToolManager().getAnnotHandlerByType("Text") != null && docManager.getDocument().getFileDescriptor().page != 3)
			annotMenuIds.add(11);

		if (docManager.getDocument().canAddAnnot() && !docManager.getDocument().isShareReviewFile() && docManager.getDocument().getFileDescriptor().page != 3)
			annotMenuIds.add(12);

		for (int i = 0; i<extraItems.size(); i++)
		{
			selectMenuIds.add(extraItems.get(i).itemId);
			annotMenuIds.add(extraItems.get(i).itemId);
		}
	}

	/**
	 * Finds the word around nCharIndex by scanning both ways until a punctuationChars entry or the
	 * end of the text page. For example, with "the cat." and a tap on 'a' (index 5), the backward
	 * scan stops at the space (3) and the start becomes 4. The forward scan stops at '.' (7) and
	 * the end becomes 6, so "cat" is selected.
	 */
	private void expandWordBounds(PageView g, TextSelector s, int nCharIndex)
	{
		int i;
		s.setStartIndex(nCharIndex);
		s.setEndIndex(nCharIndex);

		while (s.getStartIndex() >= 0)
		{
			DM_TextPage.CharInfo charInfo = 
				g.getDMPage().getTextPage().getCharInfo(s.getStartIndex());
			// No character here means the text page has no more text before this index, so the
			// previous index becomes the start.
			if (charInfo == null)
			{
				s.setStartIndex(s.getStartIndex()+1);
				break;
			}
			
			for (i = 0; i < punctuationChars.length; i++)
			{
				if (punctuationChars[i] == charInfo.mUnicode)
					break;
			}
			if (i != punctuationChars.length)
			{
				s.setStartIndex(s.getStartIndex()+1);
				break;
			}
			s.setStartIndex(s.getStartIndex()-1);
		}
		// The loop ends at -1 when the text starts with a word character, so the start is clamped
		// to the first character.
		if (s.getStartIndex() < 0)
			s.setStartIndex(0);

		DM_TextPage.CharInfo charInfo;
		// This loop has no index bound and relies on getCharInfo returning null past the last
		// character.
		for (;;)
		{
			charInfo = 
				g.getDMPage().getTextPage().getCharInfo(s.getEndIndex());
			if (charInfo == null)
			{
				s.setEndIndex(s.getEndIndex()-1);
				break;
			}

			for (i = 0; i < punctuationChars.length; i++)
			{
				if (punctuationChars[i] == charInfo.mUnicode)
				break;
			}
			if (i != punctuationChars.length)
			{
				s.setEndIndex(s.getEndIndex()-1);
				break;
			}
			s.setEndIndex(s.getEndIndex()+1);
		}
	}

	/**
	 * Widens the range around a non-letter character using text object identity. nCharIndex must
	 * address an existing character, because its text object is read without a null check.
	 */
	private void expandTextObjectBounds(PageView g, TextSelector s, int nCharIndex)
	{
		int i;
		s.setStartIndex(nCharIndex);
		s.setEndIndex(nCharIndex);
		// The scans start one character away on each side of the tapped character.
		s.setStartIndex(s.getStartIndex()-1);
		s.setEndIndex(s.getEndIndex()+1);

		long objAddr = g.getDMPage().getTextPage().getCharInfo(nCharIndex).mTextObject.mAddr;
		while (s.getStartIndex() >= 0)
		{
			DM_TextPage.CharInfo charInfo = 
				g.getDMPage().getTextPage().getCharInfo(s.getStartIndex());

			if (charInfo == null)
			{
				s.setStartIndex(s.getStartIndex()+1);
				break;
			}
			// Characters with a zero text object address are stepped over. At the first character
			// with a nonzero address the scan stops, keeping that index if it shares the tapped
			// character's object and falling back to nCharIndex otherwise.
			if (charInfo.mTextObject.mAddr != 0)
			{
				boolean exitLoop = false;
				for (i = 0; i < whitespaceChars.length; i++)
				{
					if (charInfo.mTextObject.mAddr != objAddr)
					{
						s.setStartIndex(nCharIndex);
						exitLoop = true;
						break;
					}
					if (whitespaceChars[i] == charInfo.mUnicode)
						continue;
				}
				if (i == whitespaceChars.length || exitLoop)
					break;
			}
			s.setStartIndex(s.getStartIndex()-1);
		}
		// If the scan runs off the front of the page, the start is clamped to 0.
		if (s.getStartIndex() < 0)
			s.setStartIndex(0);

		// Same rule going forward: a null character pulls the end back by one, and a different
		// text object resets the end to nCharIndex.
		while (s.getEndIndex() >= 0)
		{
			DM_TextPage.CharInfo charInfo = 
				g.getDMPage().getTextPage().getCharInfo(s.getEndIndex());
			
			if (charInfo == null)
			{
				s.setEndIndex(s.getEndIndex()-1);
				break;
			}
			if (charInfo.mTextObject.mAddr != 0)
			{
				boolean exitLoop = false;
				for (i = 0; i < whitespaceChars.length; i++)
				{
					if (charInfo.mTextObject.mAddr != objAddr)
					{
						s.setEndIndex(nCharIndex);
						exitLoop = true;
						break;
					}
					if (whitespaceChars[i] == charInfo.mUnicode)
					continue;
				}
				if (i == whitespaceChars.length || exitLoop)
					break;
			}
			s.setEndIndex(s.getEndIndex()+1);
		}
	}

	/**
	 * Returns true when the event was consumed. Taps first close an open menu or selection. A tap
	 * on text selects a word or run, and a tap elsewhere opens the empty-area menu. Handle drags
	 * resize the selection, and when the gesture ends the selection menu is shown again.
	 */
	@Override
	public boolean onTouchEvent(PageView g, MotionEvent event, int eventAction, PointF point)
	{
		boolean bRBD = true;
		switch (eventAction)
		{
		// Action 100 only dismisses: it closes the pending menu or clears the selection, and
		// returns false when neither exists.
		case 100:
			if (isAnnotPending)
			{
				propertyBar.dismiss();
				isAnnotPending = false;
				break;
			}
			if (hasSelection)
			{
				PageView pageView = AppContext.getInstance().getReadManager().getDocView().getPage(pageIndex);
				RectF selRect = new RectF(textSelection.getUnionRect());
				textSelection.reset();
				selectionUnion.setEmpty();
				if (pageView != null)
					pageView.convertPdfRectToPageViewRect(selRect);
				RectF mergeRect = mergeWithLastRect(selRect, lastRect);
				Rect rtTemp = new Rect();
				mergeRect.roundOut(rtTemp);
				expandForHandles(rtTemp);
				if (pageView != null)
					pageView.invalidate(rtTemp);
				hasSelection = false;
				propertyBar.dismiss();
				break;
			}
			bRBD = false;
			break;
		case 101:
			// A tap while an annotation is focused only unfocuses it and reports the event as not
			// consumed.
			if (docManager.getDocument().getCurrentAnnot() != null) {
				docManager.getDocument().setCurrentAnnot(null, true);
				return false;
			}
			// A tap that closes an open menu or selection is consumed and does not start a new
			// selection.
			if (isAnnotPending)
			{
				propertyBar.dismiss();
				isAnnotPending = false;
				break;
			}

			if (hasSelection)
			{
				RectF selRect = new RectF(textSelection.getUnionRect());
				textSelection.reset();
				selectionUnion.setEmpty();
				g.convertPdfRectToPageViewRect(selRect);
				RectF mergeRect = mergeWithLastRect(selRect, lastRect);
				Rect rtTemp = new Rect();
				mergeRect.roundOut(rtTemp);
				expandForHandles(rtTemp);
				g.invalidate(rtTemp);
				hasSelection = false;
				propertyBar.dismiss();
				break;
			}

			if (propertyBar.isShowing())
				propertyBar.dismiss();

			pageIndex = g.getPageIndex();

			// select text
			PointF pause = new PointF(point.x, point.y);
			g.convertPageViewPtToPdfPt(pause);

			// Hit tests in PDF coordinates with a 20 by 20 tolerance; -1 means no character is
			// near the tap.
			int nCharIndex = g.getDMPage().getTextPage().getCharIndexAtPoint(pause, 20.0f, 20.0f);
			// An empty-area tap opens the note, signature and plug-in menu only if the document
			// allows adding annotations or modifying contents.
			if (nCharIndex == -1 && ((docManager.getDocument().canAddAnnot() ||  docManager.getDocument().canModifyContents())))
			{
				isAnnotPending = true;
				pendingPoint = new PointF(point.x, point.y);
				anchorPoint = new PointF(pendingPoint.x, pendingPoint.y);
				g.convertPageViewPtToPdfPt(anchorPoint);
				// Anchors the bar on a 1x1 rectangle at the tap point.
				selectionBounds = new RectF(point.x, point.y,
						point.x + 1, point.y + 1);
				g.convertPageViewRectToDisplayViewRect(selectionBounds);
				buildMenuItems();
				propertyBar.setItems(annotMenuIds);
				propertyBar.show(selectionBounds);
				propertyBar.setPropertyBarListener(new PropertyBar.PropertyBarListener() {
					@Override
					public void onItemClick(final int property) {
						// The note is created only after the author name prompt answers; the menu
						// closes at once, so anchorPoint and pageIndex must still describe this
						// tap when the callback runs.
						if (property == 11) {
							ActionLogger.requestAuthorName(readManager.getMainFrame().getAttachedActivity(),
								readManager.getDocView().getDocument(),
								new ActionLogger.TextCallback() {
									@Override
									public void onResult(String text) {
										docManager.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>(){
											@Override
											public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
												PointF point = new PointF(anchorPoint.x, anchorPoint.y);
												TextAnnotation note = new TextAnnotation(point, pageIndex);
												page.addAnnot(note, true, false, annotAddListener, null);
											}
										});
									}
								});
							isAnnotPending = false;
							propertyBar.dismiss();
							pendingPoint = null;
						} else if (property == 12) {
							SignatureTool signTool = (SignatureTool) readManager.getToolManager().getToolByName("SignatureTool");
							readManager.getToolManager().setCurrentTool(signTool);
							isAnnotPending = false;
							propertyBar.dismiss();
							pendingPoint = null;
							PointF point = new PointF(anchorPoint.x, anchorPoint.y);
							// The anchor is stored in PDF coordinates and converted back to page
							// view coordinates for the signature tool.
							docManager.getPage(pageIndex).convertPdfPtToPageViewPt(point);

							signTool.addSignature(pageIndex, point, true);
						} else {
							for (int i=0; i<extraItems.size(); i++)
							{
								if (property == extraItems.get(i).itemId)
								{
									PointF itemPoint = new PointF(anchorPoint.x, anchorPoint.y);
									docManager.getPage(pageIndex).convertPdfPtToPageViewPt(itemPoint);
									extraItems.get(i).handler.onItemSelected(property, g, itemPoint);
									isAnnotPending = false;
									propertyBar.dismiss();
									pendingPoint = null;
									break;
								}
							}
						}
					}
				});
				break;
			}
			if (nCharIndex != -1) {
				DM_TextPage.CharInfo charInfo = g.getDMPage().getTextPage().getCharInfo(nCharIndex);
				if (nCharIndex >= 0) {
					// select word
					buildMenuItems();
					// With no selection actions available, the tap is not consumed and no
					// selection is made.
					if (selectMenuIds.size() == 0)
					{
						bRBD = false;
						break;
					}

					// Only ASCII letters use word expansion; any other character expands by text
					// object.
					if ((charInfo.mUnicode >= 'A' && charInfo.mUnicode <= 'Z')
							|| ((charInfo.mUnicode >= 'a' && charInfo.mUnicode <= 'z')))
						expandWordBounds(g, textSelection, nCharIndex);
					else
						expandTextObjectBounds(g, textSelection, nCharIndex);

					// The selection rectangle comes from touchRect as left by the latest drag,
					// converted to PDF coordinates.
					RectF dmTouchRect = new RectF(touchRect);
					g.convertPageViewRectToPdfRect(dmTouchRect);
					textSelection.setRect(dmTouchRect);
					textSelection.selectRange(g.getDMPage(), textSelection.getStartIndex(), textSelection.getEndIndex());
					updateSelectionRect(g, textSelection);
					hasSelection = true;
				} else
					hasSelection = false;
				// A range that produces no line rectangles counts as no selection, so no menu or
				// handles appear.
				if (textSelection.getLineRects().size() == 0)
					hasSelection = false;

				if (hasSelection) {
					selectionBounds = new RectF(textSelection.getUnionRect());
					g.convertPdfRectToPageViewRect(selectionBounds);
					// add a margin around the selection
					selectionBounds.inset(-10f, -10f);
					g.convertPageViewRectToDisplayViewRect(selectionBounds);
					propertyBar.setItems(selectMenuIds);
					pendingPoint = null;
					propertyBar.show(selectionBounds);
					propertyBar.setPropertyBarListener(new PropertyBar.PropertyBarListener() {
						@Override
						public void onItemClick(final int property) {

							// copy text
							if (property == 1) {
								// Copies through the legacy android.text.ClipboardManager, then
								// clears the selection and repaints its area.
								ClipboardManager clipBoard = (ClipboardManager) context
										.getSystemService(Context.CLIPBOARD_SERVICE);
								clipBoard.setText(textSelection.buildSelectedText(g.getDMPage()));
								ActionLogger.notifyTextCopied(context);

								// redraw old region and selecting region
								RectF selRect = new RectF(
										textSelection.getUnionRect());
								textSelection.reset();
								selectionUnion.setEmpty();
								docManager.getPage(pageIndex).convertPdfRectToPageViewRect(selRect);
								RectF mergeRect = mergeWithLastRect(selRect, lastRect);
								Rect rtTemp = new Rect();
								mergeRect.roundOut(rtTemp);
								expandForHandles(rtTemp);
								docManager.getPage(pageIndex).invalidate(rtTemp);
								hasSelection = false;
								propertyBar.dismiss();
								// After copying, a pages-moved event is sent for one page starting
								// at pageIndex.
								AppContext
										.getInstance()
										.getEventManager()
										.notifyDocumentPagesMoved(
												docManager.getDocument(), pageIndex, 1);
							} else {
								// Every other action waits for the author name prompt. The menu
								// flag is cleared right after this call, but textSelection keeps
								// its range until annotAddListener resets it.
								ActionLogger.requestAuthorName(readManager.getMainFrame().getAttachedActivity(),
									readManager.getDocView().getDocument(),
									new ActionLogger.TextCallback() {
										@Override
										public void onResult(String text) {

											if (property == 7) {
												docManager.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>(){
													@Override
													public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
														// Each markup annotation returns the shared
														// textSelection from getTextSelector, so it uses
														// whatever range the selection holds when addAnnot
														// reads it; only the highlight also stores the
														// selected text.
														AbstractMarkupAnnot highlight = new AbstractMarkupAnnot()
														{
															@Override
															public String getType() {
																return "Highlight";
															}
															@Override
															public TextSelector getTextSelector() {
																textSelection.setText(textSelection.buildSelectedText(page));
																return textSelection;
															}
															@Override
															public int getPageIndex() {
																return pageIndex;
															}
															@Override
															public String getAuthor() {
																return ActionLogger.getAuthor(docManager.getDocument());
															}
														};
														page.addAnnot(highlight, true, false, annotAddListener, null);
													}
												});
											} else if (property == 8){
												docManager.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>(){
													@Override
													public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
														AbstractMarkupAnnot underline = new AbstractMarkupAnnot()
														{
															@Override
															public String getType() {
																return "Underline";
															}
															@Override
															public TextSelector getTextSelector() {
																return textSelection;
															}
															@Override
															public int getPageIndex() {
																return pageIndex;
															}
															@Override
															public String getAuthor() {
																return ActionLogger.getAuthor(docManager.getDocument());
															}
														};
														page.addAnnot(underline, true, false, annotAddListener, null);
													}
												});
											} else if (property == 9) {
												docManager.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>(){
													@Override
													public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
														AbstractMarkupAnnot strikeout = new AbstractMarkupAnnot()
														{
															@Override
															public String getType() {
																return "StrikeOut";
															}
															@Override
															public TextSelector getTextSelector() {
																return textSelection;
															}
															@Override
															public int getPageIndex() {
																return pageIndex;
															}
															@Override
															public String getAuthor() {
																return ActionLogger.getAuthor(docManager.getDocument());
															}
															
															@Override
															public String getSubject()
															{
																return "";
															}
														};
														page.addAnnot(strikeout, true, false, annotAddListener, null);
													}
												});
											} else if (property == 10) {
												docManager.getDocument().getPage(pageIndex, new OnResultListener<DM_Page, Void, Void>(){
													@Override
													public void onResult(boolean success, DM_Page page, Void param1, Void param2) {
														AbstractMarkupAnnot squiggly = new AbstractMarkupAnnot()
														{
															@Override
															public String getType() {
																return "Squiggly";
															}
															@Override
															public TextSelector getTextSelector() {
																return textSelection;
															}
															@Override
															public int getPageIndex() {
																return pageIndex;
															}
															@Override
															public String getAuthor() {
																return ActionLogger.getAuthor(docManager.getDocument());
															}
														};
														page.addAnnot(squiggly, true, false, annotAddListener, null);
													}
												});
											} else if(property == 17){
												// Speaks the selected text only when the module
												// really is a TtsComponent and the text is not
												// empty; the selection is cleared either way.
												String selectedText = textSelection.buildSelectedText(g.getDMPage());
												AppModule module = AppContext.getInstance().getModuleByName("Foxit_TTS");
												if (module instanceof TtsComponent
														&& !CommonUtil.isEmpty(selectedText)) {
													TtsComponent tts = (TtsComponent) module;
													tts.speak(selectedText);
												}
												// redraw old region and selecting region
												RectF selRect = new RectF(
														textSelection
																.getUnionRect());
												textSelection.reset();
												selectionUnion.setEmpty();
												docManager.getPage(pageIndex)
														.convertPdfRectToPageViewRect(selRect);
												RectF mergeRect = mergeWithLastRect(selRect, lastRect);
												Rect rtTemp = new Rect();
												mergeRect.roundOut(rtTemp);
												expandForHandles(rtTemp);
												docManager.getPage(pageIndex).invalidate(rtTemp);
												hasSelection = false;
												propertyBar.dismiss();
											} else {
												for (int i=0; i<extraItems.size(); i++)
												{
													if (property == extraItems.get(i).itemId)
													{
														// A plug-in item opened from the empty-area menu is
														// placed at the tap anchor; otherwise it is placed
														// at the bottom-right corner of the selection.
														if (pendingPoint != null) {
															PointF itemPoint = new PointF(anchorPoint.x, anchorPoint.y);
															docManager.getPage(pageIndex).convertPdfPtToPageViewPt(itemPoint);
															extraItems.get(i).handler.onItemSelected(property, g, itemPoint);
															isAnnotPending = false;
															propertyBar.dismiss();
															pendingPoint = null;
														} else {
															RectF dmselectionUnion = textSelection.getUnionRect();
															PointF itemPoint = new PointF(dmselectionUnion.right, dmselectionUnion.bottom);
															docManager.getPage(pageIndex).convertPdfPtToPageViewPt(itemPoint);
															extraItems.get(i).handler.onItemSelected(property, g, itemPoint);
															// redraw old region and selecting region
															RectF selRect = new RectF(
																	textSelection.getUnionRect());
															textSelection.reset();
															selectionUnion.setEmpty();
															docManager.getPage(pageIndex).convertPdfRectToPageViewRect(selRect);
															RectF mergeRect = mergeWithLastRect(selRect, lastRect);
															Rect rtTemp = new Rect();
															mergeRect.roundOut(rtTemp);
															expandForHandles(rtTemp);
															docManager.getPage(pageIndex).invalidate(rtTemp);
															hasSelection = false;
															propertyBar.dismiss();
														}
														break;
													}
												}
											}
										}
									});

								// Runs as soon as the prompt is requested, before any annotation
								// exists, so the selection is hidden while its range stays in
								// textSelection for the callback.
								hasSelection = false;
								propertyBar.dismiss();
							}
						}
					});
				}
			}
			break;
		case 1:
		// Actions 1 and 3 re-show the selection menu at the updated bounds after a drag; this case
		// never consumes the event.
		case 3:
			if (hasSelection)
			{
				selectMenuIds.clear();
				buildMenuItems();
				if (selectMenuIds.size() == 0)
				{
					bRBD = false;
					break;
				}
				propertyBar.setItems(selectMenuIds);
				selectionBounds = new RectF(textSelection.getUnionRect());
				g.convertPdfRectToPageViewRect(selectionBounds);
				// add a margin around the selection
				selectionBounds.inset(-10f, -10f);
				g.convertPageViewRectToDisplayViewRect(selectionBounds);
				propertyBar.show(selectionBounds);
				bRBD = false;
			}
			else
			{
				bRBD = false;
			}
			break;
		// Action 0 records the page size and touch origin; the event is consumed only if it lands
		// on a selection handle, which then starts a handle drag.
		case 0:
			pageWidth = g.getWidth();
			pageHeight = g.getHeight();
			setTouchOrigin((int) point.x, (int) point.y);
			dragHandle = hitTestHandle(g, point);
			if (dragHandle == 0)
				bRBD = false;
			break;
		case 2:
			// Updates touchRect and hides the menu for the whole move, even when no handle is
			// being dragged.
			updateTouchRect((int) point.x, (int) point.y);
			propertyBar.dismiss();
			if (dragHandle != 0)
			{
				// Converts the caller's point in place to PDF coordinates.
				g.convertPageViewPtToPdfPt(point);
				extendSelectionToPoint(g, point, textSelection);
				selectionUnion.union(touchRect);
				RectF dmselectionUnion = new RectF(selectionUnion);
				g.convertPageViewRectToPdfRect(dmselectionUnion);
				textSelection.setRect(dmselectionUnion);
				textSelection.selectRange(g.getDMPage(), textSelection.getStartIndex(), textSelection.getEndIndex());
				updateSelectionRect(g, textSelection);
			} else
			{
				bRBD = false;
			}
			break;
		default:
			bRBD = false;
		break;
		}
		return bRBD;
	}
	
	/**
	 * The right and bottom of touchRect stay at 0 until the first updateTouchRect call replaces
	 * them.
	 */
	private void setTouchOrigin(int x, int y)
	{
		touchOrigin.x = x;
		touchOrigin.y = y;
		touchRect.set(x, y, 0, 0);
	}

	/**
	 * Clamps the move point to the page and builds a normalized rectangle from the origin to it.
	 * For example, origin (50,50) and point (30,80) give (30,50,50,80). When a coordinate equals
	 * the origin, more than one branch runs, but they all set the same rectangle.
	 */
	private void updateTouchRect(int x, int y)
	{
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x > pageWidth)
			x = pageWidth;
		if (y > pageHeight)
			y = pageHeight;
		if (x >= touchOrigin.x && y >= touchOrigin.y)
			touchRect.set(touchOrigin.x, touchOrigin.y, x, y);
		if (x >= touchOrigin.x && y <= touchOrigin.y)
			touchRect.set(touchOrigin.x, y, x, touchOrigin.y);
		if (x <= touchOrigin.x && y >= touchOrigin.y)
			touchRect.set(x, touchOrigin.y, touchOrigin.x, y);
		if (x <= touchOrigin.x && y <= touchOrigin.y)
			touchRect.set(x, y, touchOrigin.x, touchOrigin.y);
	}

	// blends the color with white according to alpha, result is opaque
	private int withAlpha(int c, int alpha)
	{
		float cr, cg, cb;
		float a;
		
		c |= 0xff000000;
		a = alpha / 255.0f;
		cr = (c&0x00ff0000)>>16;
		cr = a*cr + (1-a)*255.0f;
		cg = (c&0x0000ff00)>>8;
		cg = a*cg + (1-a)*255.0f;
		cb = (c&0x000000ff);
		cb = a*cb + (1-a)*255.0f;
		c &= 0xff000000;
		c |= (int)cr << 16;
		c |= (int)cg << 8;
		c |= (int)cb;
		return c;
	}

	/**
	 * Paints only on the page that owns the selection: the line rectangles, then the two handles
	 * and edge lines at the same positions hitTestHandle tests.
	 */
	@Override
	public void onDraw(PageView g, Canvas canvas) {
		if (pageIndex != g.getPageIndex() || textSelection == null)
			return;

		int selectColor = 0x73C1E1;
		blendPaint.setColor(withAlpha(selectColor, 150));
		Rect clipRect = canvas.getClipBounds();
		for (RectF lineRect : textSelection.getLineRects())
		{
			RectF dmlineRect = new RectF(lineRect);
			g.convertPdfRectToPageViewRect(dmlineRect);
			Rect temp = new Rect();
			dmlineRect.round(temp);
			// Line rectangles outside the canvas clip are skipped; intersect also trims the ones
			// that are drawn to the clip.
			if (temp.intersect(clipRect))
			{
				canvas.save();
				canvas.drawRect(temp, blendPaint);
				canvas.restore();
			}
		}

		if (textSelection.getLineRects().size() > 0)
		{
			RectF mLineRectFirst = new RectF(textSelection.getLineRects().get(0));
			RectF mLineRectEnd = new RectF(textSelection.getLineRects().get(textSelection.getLineRects().size()-1));
			g.convertPdfRectToPageViewRect(mLineRectFirst);
			g.convertPdfRectToPageViewRect(mLineRectEnd);
			// The start handle sits above-left of the first line and the end handle below-right of
			// the last line.
			canvas.drawBitmap(handleBitmap, mLineRectFirst.left - handleBitmap.getWidth(),
						  mLineRectFirst.top - handleBitmap.getHeight(), null);
			canvas.drawBitmap(handleBitmap, mLineRectEnd.right, mLineRectEnd.bottom, null);
			blendPaint.setARGB(255, 76, 121, 164);
			canvas.drawLine(mLineRectFirst.left, mLineRectFirst.top-1, mLineRectFirst.left, mLineRectFirst.bottom+1, blendPaint);
			canvas.drawLine(mLineRectEnd.right, mLineRectEnd.top-1, mLineRectEnd.right, mLineRectEnd.bottom+1, blendPaint);
		}
		else {
			// With nothing selected and an annotation focused under an active handler, the
			// selection bar is closed.
			if (AppContext.getInstance().getReadManager().getDocView().getDocument().getCurrentAnnot() != null && AppContext.getInstance().getReadManager().getToolManager().getCurrentAnnotHandler() != null) {
				propertyBar.dismiss();
			}
		}
	}

	/**
	 * Moves one end of the selection to the character nearest point, given in PDF coordinates. The
	 * 1000 by 1000 tolerance snaps far-off points to text. The start never passes the end and the
	 * end never passes the start, so the handles cannot cross. Returns true when a character was
	 * found.
	 */
	private boolean extendSelectionToPoint(PageView g, PointF point,TextSelector selector)
	{
		boolean bRBD = false;
		if (selector == null || pageIndex != g.getPageIndex())
			return bRBD;
		int charIndex = g.getDMPage().getTextPage().getCharIndexAtPoint(point, 1000.0f, 1000.0f);
		if (charIndex >= 0)
		{
			if (dragHandle == 1)
			{
				if (charIndex <= selector.getEndIndex())
					selector.setStartIndex(charIndex);
			} else if (dragHandle == 2)
			{
				if (charIndex >= selector.getStartIndex())
				selector.setEndIndex(charIndex);
			}
			bRBD = true;
		}
		return bRBD;
	}

	/**
	 * Repaints the union of the new bounds and lastRect, with room for the handles, then remembers
	 * the new bounds. The region comes from textSelection, and selector is only checked for null.
	 */
	private void updateSelectionRect(PageView g, TextSelector selector)
	{
		if (selector == null)
			return;

		RectF selRect = new RectF();
		selRect.set(textSelection.getUnionRect());
		g.convertPdfRectToPageViewRect(selRect);
		RectF mergeRect = mergeWithLastRect(selRect, lastRect);
		Rect rtTemp = new Rect();
		mergeRect.roundOut(rtTemp);
		// expand rect to include some space around the bitmap
		expandForHandles(rtTemp);
		g.invalidate(rtTemp);
		lastRect.set(selRect);
	}

	/**
	 * Chooses the redraw area by counting corners of rcNow that match rcLast. For rcNow
	 * (0,0,100,20) and rcLast (0,0,80,20), the left corners match, count is 2, and the result is
	 * the union (0,0,100,20). When all four corners match, only rcNow is returned, and an empty
	 * rcLast returns rcNow itself.
	 */
	public RectF mergeWithLastRect(RectF rcNow, RectF rcLast)
	{
		int count = 0;

		if (!rcLast.isEmpty())
		{
			if (rcNow.left == rcLast.left && rcNow.top == rcLast.top)
				count++;
			if (rcNow.right == rcLast.right && rcNow.top == rcLast.top)
				count++;
			if (rcNow.left == rcLast.left && rcNow.bottom == rcLast.bottom)
				count++;
			if (rcNow.right == rcLast.right && rcNow.bottom == rcLast.bottom)
				count++;
			mergeRect.set(rcNow);
			if (count == 2)
			{
				// The union contains rcLast, so intersecting it with rcLast and unioning again
				// leaves the union.
				mergeRect.union(rcLast);
				RectF rectTmp = new RectF();
				rectTmp.set(mergeRect);
				mergeRect.intersect(rcLast);
				rectTmp.union(mergeRect);
				return rectTmp;
			}
			else if (count == 3 || count == 4)
			{
				return mergeRect;
			} else
			{
				mergeRect.union(rcLast);
				return mergeRect;
			}
		}
		return rcNow;
	}

	// returns 1 for the start handle, 2 for the end handle, 0 for none
	private int hitTestHandle(PageView g, PointF point)
	{
		if (textSelection != null && textSelection.getLineRects().size() > 0)
		{
			// Each handle's hit box is its bitmap rectangle grown by 10 pixels on every side; the
			// start handle is tested first, so it wins where the boxes overlap.
			float tolerance = 10;
			RectF mLineRectFirst = new RectF(textSelection.getLineRects().get(0));
			RectF mLineRectEnd = new RectF(textSelection.getLineRects().get(textSelection.getLineRects().size()-1));
			g.convertPdfRectToPageViewRect(mLineRectFirst);
			g.convertPdfRectToPageViewRect(mLineRectEnd);
			RectF bitmapRectStart = new RectF(mLineRectFirst.left - handleBitmap.getWidth(),
											  mLineRectFirst.top - handleBitmap.getHeight(),
											  mLineRectFirst.left,
											  mLineRectFirst.top);
			RectF bitmapRectStop = new RectF(mLineRectEnd.right,
											 mLineRectEnd.bottom,
											 mLineRectEnd.right + handleBitmap.getWidth(),
											 mLineRectEnd.bottom + handleBitmap.getHeight());
			bitmapRectStart.inset(-tolerance, -tolerance);
			bitmapRectStop.inset(-tolerance, -tolerance);
			if (mLineRectFirst != null && bitmapRectStart.contains(point.x, point.y))
			{
				return 1;
			} else if (mLineRectEnd != null && bitmapRectStop.contains(point.x, point.y))
				return 2;
		}
		return 0;
	}

	/**
	 * Example with a 40 wide, 60 high handle: (100,100,200,150) becomes (80,40,220,210), then the
	 * 20 pixel margin gives (60,20,240,230).
	 */
	public void expandForHandles(Rect rect)
	{
		rect.top -= handleBitmap.getHeight();
		rect.bottom += handleBitmap.getHeight();
		rect.left -= handleBitmap.getWidth()/2;
		rect.right += handleBitmap.getWidth()/2;
		rect.inset(-20, -20);
	}

	// closes the pending menu and clears the selection on the current page
	public void clearSelection()
	{
		// Closes the empty-area menu if it is open.
		if (isAnnotPending)
		{
			propertyBar.dismiss();
			isAnnotPending = false;
		}
		if (hasSelection)
		{
			RectF selRect = new RectF(textSelection.getUnionRect());
			textSelection.reset();
			selectionUnion.setEmpty();
			// Repaints the page the doc view currently shows, not necessarily the page stored in
			// pageIndex.
			PageView pageView = AppContext.getInstance().getReadManager().getDocView().getPage(AppContext.getInstance().getReadManager().getDocView().getCurrentPageIndex());
			if (pageView != null)
			{
				pageView.convertPdfRectToPageViewRect(selRect);
				RectF mergeRect = mergeWithLastRect(selRect, lastRect);
				Rect rtTemp = new Rect();
				mergeRect.roundOut(rtTemp);
				expandForHandles(rtTemp);
				pageView.invalidate(rtTemp);
			}
			hasSelection = false;
			propertyBar.dismiss();
		}
	}

	@Override
	public boolean onTouchEvent(DocView g, MotionEvent event, int eventAction,
			PointF point2) {
		return false;
	}

	/**
	 * Moves the property bar on each doc view draw so it follows scrolling and zooming. It uses
	 * the same anchor rule as when the bar was shown: the 1x1 tap rectangle or the selection
	 * bounds grown by 10 pixels.
	 */
	@Override
	public void onDraw(DocView g, Canvas canvas) {
		PageView pageView = g.getPage(pageIndex);
		if (pageView == null)
			return;
		if (hasSelection || isAnnotPending) {
			RectF bounds;
			if (pendingPoint != null) {
				PointF temp = new PointF(anchorPoint.x, anchorPoint.y);
				pageView.convertPdfPtToPageViewPt(temp);
				bounds = new RectF(temp.x, temp.y,
						temp.x + 1, temp.y + 1);
			} else {
				bounds = new RectF(textSelection.getUnionRect());
				pageView.convertPdfRectToPageViewRect(bounds);
				// add a margin around the selection
				bounds.inset(-10f, -10f);
			}
			g.convertPageViewRectToDocViewRect(pageView.getPageIndex(), bounds);
			propertyBar.update(bounds);
		}
	}

	/**
	 * Handles no native events and always returns 0.
	 */
	@Override
	public int handleEventFromJni(int type, AppParams arg1, AppParams arg2) {
		return 0;
	}

	@Override
	public String getDisplayName() {
		return null;
	}

	@Override
	public ArrayList<Integer> getDisplayIcons() {
		return null;
	}
}
