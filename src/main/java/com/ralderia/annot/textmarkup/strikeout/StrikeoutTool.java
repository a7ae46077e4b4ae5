package com.ralderia.annot.textmarkup.strikeout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.ralderia.annot.textmarkup.AbstractMarkupAnnot;
import com.ralderia.annot.textmarkup.TextSelector;
import com.ralderia.app.util.ActionLogger;
import com.ralderia.doc.PageView;
import com.ralderia.doc.Tool;
import com.ralderia.doc.model.AnnotTool;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.view.propertybar.PropertyBar;

import java.util.ArrayList;

/**
 * The strikeout tool: a finger drawn over text on a page selects it (from the character under the
 * finger's start to the one under its end), and when it lifts the selected text gets a strikeout
 * of the tool's colour and opacity.
 */
public class StrikeoutTool extends AnnotTool {
    private PropertyBar.PropertyChangeListener propertyChangeListener;
    private int alpha = 255;
    private final TextSelector selector = new TextSelector();
    private int pageIndex = -1;
    private int startIndex = -1;
    private final Paint paint = new Paint();

    public StrikeoutTool() {
        super("StrikeoutTool", "StrikeOut");
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected long getAnnotType() {
        return 11L;
    }

    public void setPropertyChangeListener(PropertyBar.PropertyChangeListener listener) {
        propertyChangeListener = listener;
    }

    /** An Android colour and an alpha (0-255). */
    public void setProperties(int color, int alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    /** Drops the selection being made. */
    public void reset() {
        selector.reset();
        pageIndex = -1;
        startIndex = -1;
    }

    public void release() {
        reset();
        releaseTool();
    }

    public void onPageChanged() {
    }

    /** A tool change that leaves this tool drops its selection. */
    public void onAnnotChanged(Tool oldTool, Tool newTool) {
        if (oldTool == this) {
            reset();
        }
    }

    @Override
    public boolean onTouchEvent(PageView pageView, MotionEvent event, int eventType, PointF point) {
        DM_Page page = pageView.getDMPage();
        if (page == null) {
            return false;
        }
        PointF pdfPoint = new PointF(point.x, point.y);
        pageView.convertPageViewPtToPdfPt(pdfPoint);
        int index = page.getTextPage().getCharIndexAtPoint(pdfPoint, 10, 10);
        switch (eventType) {
            case MotionEvent.ACTION_DOWN:
                reset();
                pageIndex = pageView.getPageIndex();
                startIndex = index;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pageIndex == pageView.getPageIndex() && startIndex >= 0 && index >= 0) {
                    select(page, index);
                    pageView.invalidate((android.graphics.Rect) null);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pageIndex == pageView.getPageIndex() && startIndex >= 0 && index >= 0) {
                    select(page, index);
                    addStrikeout(page);
                } else {
                    reset();
                }
                pageView.invalidate((android.graphics.Rect) null);
                return true;
            default:
                reset();
                return false;
        }
    }

    private void select(DM_Page page, int index) {
        int from = Math.min(startIndex, index);
        int to = Math.max(startIndex, index);
        // the lines from the first character's to the last one's, across the page
        RectF first = page.getTextPage().getCharInfo(from).mCharBox.toRectF();
        RectF last = page.getTextPage().getCharInfo(to).mCharBox.toRectF();
        selector.setRect(new RectF(-100000, Math.max(first.top, last.top), 100000, Math.min(first.bottom, last.bottom)));
        selector.selectRange(page, from, to);
        selector.setText(selector.buildSelectedText(page));
    }

    private void addStrikeout(final DM_Page page) {
        if (selector.getLineRects().isEmpty()) {
            reset();
            return;
        }
        final TextSelector selected = new TextSelector();
        selected.setRect(selector.getRect());
        selected.selectRange(page, selector.getStartIndex(), selector.getEndIndex());
        selected.setText(selector.getText());
        final String author = ActionLogger.getAuthor(docViewer.getDocument());
        final int index = page.getPageIndex();
        reset();
        page.addAnnot(new AbstractMarkupAnnot() {
            @Override
            public String getType() {
                return "StrikeOut";
            }

            @Override
            public TextSelector getTextSelector() {
                return selected;
            }

            @Override
            public int getPageIndex() {
                return index;
            }

            @Override
            public String getAuthor() {
                return author;
            }
        }, true, false, null, null);
    }

    @Override
    public void onDraw(PageView pageView, Canvas canvas) {
        if (pageView.getPageIndex() != pageIndex) {
            return;
        }
        paint.setColor(color);
        paint.setAlpha(80);
        for (RectF line : selector.getLineRects()) {
            RectF rect = new RectF(line);
            pageView.convertPdfRectToPageViewRect(rect);
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public String getDisplayName() {
        return "Strikeout";
    }

    @Override
    public ArrayList<Integer> getDisplayIcons() {
        return null;
    }
}
