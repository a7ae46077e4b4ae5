package com.ralderia.security.rms.watermark;

import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

/**
 * The watermark's layout on the page being edited (a WatermarkRenderer), which of its texts may be
 * resized (not those with dynamic fields, whose shown length changes), and the shown text of texts
 * with dynamic fields, kept until they change.
 */
class WatermarkManager extends WatermarkRenderer {
    private final Map<WatermarkItem, CharSequence> shownTexts = new HashMap<WatermarkItem, CharSequence>();


    /** The page, in the page view's pixels, from (0, 0). */
    Rect getPageRect() {
        return getBounds();
    }

    boolean isEditable(WatermarkItem item) {
        return !hasPlaceholder(item.getText());
    }

    /** The rect moved back onto the page where it goes over an edge. */
    RectF adjustRect(WatermarkItem item, RectF rect) {
        Rect page = getPageRect();
        float dx = Math.max(0, page.left - rect.left) - Math.max(0, rect.right - page.right);
        float dy = Math.max(0, page.top - rect.top) - Math.max(0, rect.bottom - page.bottom);
        rect.offset(dx, dy);
        return rect;
    }

    void clearCache(WatermarkItem item) {
        shownTexts.remove(item);
    }

    void updateCache(WatermarkItem item) {
        shownTexts.put(item, item.getDisplayText());
    }

    /** The text as shown: for one with dynamic fields, as filled in when last cached. */
    CharSequence shownText(WatermarkItem item) {
        CharSequence text = shownTexts.get(item);
        return text != null ? text : item.getDisplayText();
    }

    void applyFont(TextPaint paint, String font) {
        applyTypeface(paint, font);
    }
}
