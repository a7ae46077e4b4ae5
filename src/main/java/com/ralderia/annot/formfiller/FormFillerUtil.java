/*
 * Static helpers for form widgets: they convert fixed PDF lengths to page-view pixels, grow a
 * widget's view rectangle for list-style and width-growing fields, and redraw the areas that an
 * undoable form event touched. refreshFieldRects and refreshFieldRectsByType read parallel lists
 * of rectangles and page indexes from the event's undo data, merge runs on the same page, pad them
 * by 5 pixels and ask each page view to invalidate and refresh. The remaining helpers compute an
 * anchor point, the soft keyboard height and a code-point test used for filtering input.
 */
package com.ralderia.annot.formfiller;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;

import java.util.ArrayList;
import java.util.List;

public class FormFillerUtil {

    /**
     * 转换到页坐标系
     */
    public static float toPageLength(PageView pageView, float length) {
        // A square is converted rather than a bare number so the page view's own scaling applies;
        // abs keeps the result non-negative even if the converted rect comes back inverted. At a
        // 2x view scale a length of 15 gives 30.
        RectF pageViewRect = new RectF(0.0f, 0.0f, length , length);
        pageView.convertPdfRectToPageViewRect(pageViewRect);
        return Math.abs(pageViewRect.width());
    }

    /**
     * 文本框选项增多时同时更新目标区域增加相关高度
     */
    public static void expandRectByItems(RectF formFieldRect, PageView pageView, DM_Annot annot) {
        // With font size 0 the height is one 15-unit step per item. Otherwise, 5 items at size 12
        // give 60, under 110, so 60 * 0.09 = 5.4 steps; above 110 it is capped at 10 steps, just
        // over the largest uncapped value of 110 * 0.09 = 9.9.
        double height;
        if (((FF_Annot) annot).getFontSize() == 0) {
            height = ((FF_Annot) annot).getItemsCount() * toPageLength(pageView, 15);
        } else {
            if (((FF_Annot) annot).getItemsCount() * ((FF_Annot) annot).getFontSize() > 110) {
                height = 10.0f * toPageLength(pageView, 15);
            }else {
                height = ((FF_Annot) annot).getItemsCount() * ((FF_Annot) annot).getFontSize() * 0.09 * toPageLength(pageView, 15);
            }
        }

        // Rotation picks which edge grows; when FormFiller.suppressRefresh is set the opposite
        // edge grows instead, and any rotation other than 0, 90, 180 or 270 grows the bottom.
        if (((FF_Annot) annot).getRotate() == 0 && !FormFiller.suppressRefresh) {
            formFieldRect.bottom += height;
        } else if (((FF_Annot) annot).getRotate() == 90 && !FormFiller.suppressRefresh){
            formFieldRect.right += height;
        } else if (((FF_Annot) annot).getRotate() == 180 && !FormFiller.suppressRefresh) {
            formFieldRect.top -= height;
        } else if (((FF_Annot) annot).getRotate() == 270 && !FormFiller.suppressRefresh) {
            formFieldRect.left -= height;
        } else if (((FF_Annot) annot).getRotate() == 0 && FormFiller.suppressRefresh) {
            formFieldRect.top -= height;
        } else if (((FF_Annot) annot).getRotate() == 90 && FormFiller.suppressRefresh) {
            formFieldRect.left -= height;
        } else if (((FF_Annot) annot).getRotate() == 180 && FormFiller.suppressRefresh) {
            formFieldRect.bottom += height;
        } else if (((FF_Annot) annot).getRotate() == 270 && FormFiller.suppressRefresh) {
            formFieldRect.right += height;
        } else {
            formFieldRect.bottom += height;
        }
    }

    /**
     * 按固定长度增加区域宽度
     */
    public static void expandRectWidth(RectF formFieldRect, PageView pageView, DM_Annot annot) {
        double width;
        // The rect always grows to the right by 15 PDF units converted to view pixels, whatever
        // the rotation.
        width = toPageLength(pageView, 15.0f);
        formFieldRect.right += width;
    }

    /**
     * 根据事件更新Form区域
     */
    public static void refreshFieldRects(DM_Event event, DM_Page page, DocView docView) {
        //刷新区域
        List<RectF> oldRects = (ArrayList<RectF>) event.mUndoItem.mDatas.getValue(8);
        // Slot 8 holds the rectangles and slot 10 the page index for each one, in the same order;
        // both are read from the event's undo data.
        List<Integer> pageIndexes = (ArrayList<Integer>) event.mUndoItem.mDatas.getValue(10);

        List<RectF> rects = new ArrayList<RectF>();
        List<Integer> indexes = new ArrayList<Integer>();

        if (oldRects == null) {
            return;
        }

        // Consecutive entries on the same page are unioned into one rect, while entries with page
        // index -1 are skipped. For pages [2, 2, 3, 2] this yields three rects: the union of the
        // first two on page 2, one on page 3, and one for the last entry on page 2.
        int tempIndex = -1;
        for (int i = 0; i < oldRects.size(); i++) {
            if (pageIndexes.get(i) != -1 && tempIndex != pageIndexes.get(i)) {
                PageView pageView = docView.getPageView(pageIndexes.get(i));
                if (pageView != null) {
                    // The undo data's own RectF objects are converted in place and stored, not
                    // copies, so afterwards they hold view coordinates.
                    pageView.convertPdfRectToPageViewRect(oldRects.get(i));
                    rects.add(oldRects.get(i));
                    indexes.add(pageIndexes.get(i));
                    tempIndex = pageIndexes.get(i);
                }
            } else if (pageIndexes.get(i) != -1 && tempIndex == pageIndexes.get(i)) {
                PageView pageView = docView.getPageView(pageIndexes.get(i));
                if (pageView != null) {
                    pageView.convertPdfRectToPageViewRect(oldRects.get(i));
                    rects.get(rects.size() - 1).union(oldRects.get(i));
                }
            }
        }

        for (int i = 0; i < rects.size(); i++) {
            PageView pageView = docView.getPageView(indexes.get(i));
            RectF oldRect = rects.get(i);
            if (pageView != null) {
                // A negative inset grows the rect by 5 pixels on every side so anti-aliased edges
                // are redrawn too.
                oldRect.inset(-5.0f, -5.0f);
                pageView.invalidateRect(PdfUtil.rectFToRect(oldRect));
                // The callback does nothing; the refresh is started without waiting for its
                // result.
                pageView.refresh(PdfUtil.rectFToRect(oldRect), true, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(DM_Event event, boolean success, int errorType, DM_Page page) {

                    }
                });
            }
        }
    }

    /**
     * 根据类型更新
     */
    public static void refreshFieldRectsByType(DM_Event event, DM_Page page, DocView docView, DM_Annot annot) {
        //刷新区域
        List<RectF> oldRects = (ArrayList<RectF>) event.mUndoItem.mDatas.getValue(8);
        List<Integer> pageIndexes = (ArrayList<Integer>) event.mUndoItem.mDatas.getValue(10);

        List<RectF> rects = new ArrayList<RectF>();
        List<Integer> indexes = new ArrayList<Integer>();

        if (oldRects == null) {
            return;
        }

        int tempIndex = -1;
        for (int i = 0; i < oldRects.size(); i++) {
            if (pageIndexes.get(i) != -1 && tempIndex != pageIndexes.get(i)) {
                PageView pageView = docView.getPageView(pageIndexes.get(i));
                if (pageView != null) {
                    pageView.convertPdfRectToPageViewRect(oldRects.get(i));
                    rects.add(oldRects.get(i));
                    indexes.add(pageIndexes.get(i));
                    tempIndex = pageIndexes.get(i);
                }
            } else if (pageIndexes.get(i) != -1 && tempIndex == pageIndexes.get(i)) {
                PageView pageView = docView.getPageView(pageIndexes.get(i));
                if (pageView != null) {
                    pageView.convertPdfRectToPageViewRect(oldRects.get(i));
                    rects.get(rects.size() - 1).union(oldRects.get(i));
                }
            }
        }

        for (int i = 0; i < rects.size(); i++) {
            PageView pageView = docView.getPageView(indexes.get(i));
            RectF oldRect = rects.get(i);
            if (pageView != null) {
                //特殊区域处理
                if (((FF_Annot) annot).getFieldType() == 4) {
                    expandRectByItems(oldRect, pageView, annot);
                }
                //特殊区域处理
                if (((FF_Annot) annot).getFieldType() == 6) {
                    expandRectWidth(oldRect, pageView, annot);
                }
                //定向更新
                oldRect.inset(-5.0f, -5.0f);
                pageView.invalidateRect(PdfUtil.rectFToRect(oldRect));
                pageView.refresh(PdfUtil.rectFToRect(oldRect), true, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEventFinished(DM_Event event, boolean success, int errorType, DM_Page page) {

                    }
                });
            }
        }
    }

    /** The form filler's name of refreshFieldRectsByType. */
    public static void handleEventResult(DM_Event event, DM_Page page, DocView docView, DM_Annot annot) {
        refreshFieldRectsByType(event, page, docView, annot);
    }

    /**
     * 获取绘制原点
     */
    public static PointF getAnchorPoint(DocView docView, PageView pageView, float formFullLeft, float formFullTop) {
        // The boolean results of isPointInside and isRectNearPage are ignored; the point and rect
        // are passed so the calls can update them. If neither call changes its argument, the
        // result is (0, 0).
        PointF zeroPointF = new PointF(formFullLeft, formFullTop);
        docView.isPointInside(pageView.getPageIndex(), zeroPointF);
        RectF originRectF = new RectF(0, 0, zeroPointF.x, zeroPointF.y);
        docView.isRectNearPage(pageView.getPageIndex(), originRectF);
        return new PointF(formFullLeft - originRectF.width(), formFullTop - originRectF.height());
    }

    /**
     * 获取软键盘高度
     */
    public static int getKeyboardHeight() {
        // Without an activity there is no window to measure, so 0 is returned.
        if (AppContext.getInstance().getReaderManager().getMainFrame().getActivity() == null) {
            return 0;
        }

        Rect r = new Rect();
        AppContext.getInstance().getReaderManager().getMainFrame().getContentView().getWindowVisibleDisplayFrame(r);
        int contentViewBottom = r.bottom;
        int screenHeight = AppContext.getInstance().getReaderManager().getMainFrame().getContentView().getRootView().getHeight();

        // Root view height minus the visible frame's height: with a 1920-pixel root and a visible
        // frame from 0 to 1100, the result is 820.
        int softKeyboardHeight = screenHeight - (contentViewBottom - r.top);
        return softKeyboardHeight;
    }

    /**
     * 重要判断emoji
     */
    public static boolean isEmojiCodePoint(int codePoint) {
        //Emoji 编码范围
        return codePoint == 0x0 || codePoint == 0x9 || codePoint == 0xA9 || codePoint == 0xAE || codePoint == 0x303D || codePoint == 0x3030
                || codePoint == 0x2B55 || codePoint == 0x2B1C || codePoint == 0x2B1B || codePoint == 0x2B50
                || (codePoint >= 0x1F0CF && codePoint <= 0x1F6B8) ||  codePoint == 0xD || codePoint == 0xDE0D
                || (codePoint >= 0x2100 && codePoint <= 0x27FF) || (codePoint >= 0x2B05 && codePoint <= 0x2B07) || (codePoint >= 0x2934 && codePoint <= 0x2935)
                || (codePoint >= 0x203C && codePoint <= 0x2049) || (codePoint >= 0x3297 && codePoint <= 0x3299)
                || (codePoint >= 0x1F600 && codePoint <= 0x1F64F) || (codePoint >= 0xDC00 && codePoint <= 0xE678);
    }
}
