/*
 * Places watermark text boxes on a frame that stands for an A4 page, converts between frame pixels
 * and the item's own units, and expands $...$ placeholder tokens in watermark text. setPageSize
 * must run first, because it fills bounds, pageScale, unitScale and maxLayoutWidth, which
 * layoutWatermark, fitFontSize, savePosition and the unit conversions read. layoutWatermark turns
 * an item's position code, offsets and font size into a box, optionally fits the font to the
 * frame, and then realigns rotated boxes. savePosition does the reverse, turning the current box
 * back into offsets. The paint, layout, rotation matrix and corner arrays are shared fields that
 * each method rebuilds, and applyOffset relies on the matrix that rotateCorners left behind.
 */
package com.ralderia.security.rms.watermark;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.security.rms.template.DateUtil;

import java.util.Date;

public class WatermarkRenderer {
    private final int alignLeft = 0x00000000;
    private final int alignCenter = 0x00000001;
    private final int alignRight = 0x00000002;
    private final float pageHeightCm = 29.7F;
    private final float pageWidthCm = 21.0F;
    /**
     * Inches in one point, 1/72; updateScale multiplies it by the display dpi.
     */
    private final float inchesPerPoint = 0.013888889F;
    /**
     * Page pixels per frame pixel. It is set by updateScale and used there to derive unitScale.
     */
    private float pageScale = 1.0F;
    /**
     * Frame pixels per point, set by updateScale. Offsets read from an item are multiplied by it,
     * and offsets written back are divided by it.
     */
    private float unitScale = 1.0F;
    /**
     * Null until setPageSize takes a non-zero size; layoutWatermark, savePosition and fitFontSize
     * read it.
     */
    private Rect bounds;
    private TextPaint paint = new TextPaint();
    private DynamicLayout layout;
    /**
     * Width handed to DynamicLayout in layoutWatermark, so text wraps only once it is wider than
     * the frame's diagonal.
     */
    private int maxLayoutWidth;
    private Matrix rotationMatrix = new Matrix();
    /**
     * Stored as x,y pairs in the order left-top, right-top, right-bottom, left-bottom; filled by
     * rotateCorners and shifted by applyOffset.
     */
    private float[] corners = new float[8];// Four corners of box
    /**
     * Corners of an origin-based box turned by rotateBounds, read only by fitFontSize.
     */
    private float[] rotatedCorners = new float[8];// Four corners after rotate


    // -----------------------------------------------------------------------------
    // Public Methods


    public boolean isRenderable(WatermarkItem wm) {
        // An item counts as renderable only when its raw text has no placeholder tokens and its
        // scale percent is 0, the value for which fitFontSize changes nothing.
        return wm != null && !hasPlaceholder(wm.getText()) && wm.getScalePercent() == 0;
    }

    /**
     * Returns the text ready to draw. Null or empty text gives an empty string, and text with no
     * token and no encoded CR LF comes back as is. Otherwise encoded line breaks and tab-newline
     * pairs become plain newlines. User and content tokens take values from the app's RMS user
     * info, with fixed fallback text when those values are empty. Date and time tokens are filled
     * from a single Date, so they all describe the same moment.
     */
    public static String expandPlaceholders(String text) {
        if (CommonUtil.isEmpty(text)) {
            return "";
        }
        // Text whose only change would be a tab-newline pair also returns here, so that pair is
        // kept.
        if (!hasPlaceholder(text) && !text.contains("&#x0D;&#x0A;")) {
            return text;
        }

        if (text.contains("&#x0D;&#x0A;")) {
            text = text.replace("&#x0D;&#x0A;", "\n");
        }
        if (text.contains("\t\n")) {
            text = text.replace("\t\n", "\n");
        }
        // $AUTHOR$ is not a substring of $AUTHOR_EMAIL$, so replacing it first leaves the longer
        // token intact; the same holds for $CURRENTUSER$.
        if (text.contains("$AUTHOR$")) {
            String author = AppContext.getInstance().getRmsUserInfo().getAuthorEmail();
            if (CommonUtil.isEmpty(author)) {
                author = "author_email@domain.com";
            }
            text = text.replace("$AUTHOR$", author);
        }
        if (text.contains("$AUTHOR_EMAIL$")) {
            String authorEmail = AppContext.getInstance().getRmsUserInfo().getAuthorEmail();
            if (CommonUtil.isEmpty(authorEmail)) {
                authorEmail = "author_email@domain.com";
            }
            text = text.replace("$AUTHOR_EMAIL$", authorEmail);
        }
        if (text.contains("$CURRENTUSER$")) {
            String currentUser = AppContext.getInstance().getRmsUserInfo().getUserEmail();
            if (CommonUtil.isEmpty(currentUser)) {
                currentUser = "user_email@domain.com";
            }
            text = text.replace("$CURRENTUSER$", currentUser);
        }
        if (text.contains("$CURRENTUSER_EMAIL$")) {
            String currentUserEmail = AppContext.getInstance().getRmsUserInfo().getUserEmail();
            if (CommonUtil.isEmpty(currentUserEmail)) {
                currentUserEmail = "user_email@domain.com";
            }
            text = text.replace("$CURRENTUSER_EMAIL$", currentUserEmail);
        }
        if (text.contains("$CONTENTID$")) {
            String contentId = AppContext.getInstance().getRmsUserInfo().getContentId();
            if (CommonUtil.isEmpty(contentId)) {
                contentId = "Content Id";
            }
            text = text.replace("$CONTENTID$", contentId);
        }
        // Unlike the other tokens, the document title has no fallback text.
        if (text.contains("$DOCUMENTTITLE$")) {
            text = text.replace("$DOCUMENTTITLE$", AppContext.getInstance().getReader().getDocumentManager()
                    .getCurrentDocument().getDisplayFileName());
        }
        Date date = new Date();
        if (text.contains("$DATE$")) {
            text = text.replace("$DATE$", DateUtil.formatDate(date));
        }
        if (text.contains("$YEAR$")) {
            text = text.replace("$YEAR$", DateUtil.formatYear(date));
        }
        if (text.contains("$MONTH$")) {
            text = text.replace("$MONTH$", DateUtil.formatMonth(date));
        }
        if (text.contains("$DAY$")) {
            text = text.replace("$DAY$", DateUtil.formatDay(date));
        }
        if (text.contains("$TIME$")) {
            text = text.replace("$TIME$", DateUtil.formatTime(date));
        }
        if (text.contains("$HOUR$")) {
            text = text.replace("$HOUR$", DateUtil.formatHour(date));
        }
        if (text.contains("$MINUTE$")) {
            text = text.replace("$MINUTE$", DateUtil.formatMinute(date));
        }
        if (text.contains("$SECOND$")) {
            text = text.replace("$SECOND$", DateUtil.formatSecond(date));
        }

        return text;
    }

    /**
     * True as soon as any token that expandPlaceholders replaces occurs; null or empty text has
     * none.
     */
    public static boolean hasPlaceholder(String text) {
        if (CommonUtil.isEmpty(text)) {
            return false;
        }
        if (text.contains("$AUTHOR$")) {
            return true;
        }

        if (text.contains("$AUTHOR_EMAIL$")) {
            return true;
        }

        if (text.contains("$CONTENTID$")) {
            return true;
        }

        if (text.contains("$CURRENTUSER$")) {
            return true;
        }

        if (text.contains("$CURRENTUSER_EMAIL$")) {
            return true;
        }

        if (text.contains("$DATE$")) {
            return true;
        }

        if (text.contains("$DAY$")) {
            return true;
        }

        if (text.contains("$DOCUMENTTITLE$")) {
            return true;
        }

        if (text.contains("$HOUR$")) {
            return true;
        }

        if (text.contains("$MINUTE$")) {
            return true;
        }

        if (text.contains("$SECOND$")) {
            return true;
        }

        if (text.contains("$TIME$")) {
            return true;
        }

        if (text.contains("$YEAR$")) {
            return true;
        }

        if (text.contains("$MONTH$")) {
            return true;
        }

        return false;
    }

    public void setPageSize(int pageWidth, int pageHeight, SizeCallback l) {
        // Zero sizes are ignored; the callback fires on every size taken.
        if (pageWidth == 0 || pageHeight == 0) {
            return;
        }

        updateScale(pageWidth, pageHeight);

        bounds = new Rect(0, 0, pageWidth, pageHeight);
        // The frame diagonal is the longest line that fits inside the frame; a 640 by 880 frame
        // gives sqrt(409600 + 774400) = 1088.
        maxLayoutWidth = (int) Math.sqrt(Math.pow(bounds.width(), 2) + Math.pow(bounds.height(), 2));

        // A frame whose diagonal is under 100 pixels still gets a layout width of 100.
        if (maxLayoutWidth < 100) {
            maxLayoutWidth = 100;
        }

        if (l != null) {
            l.onReady();
        }
    }

    /**
     * Inverse of layoutWatermark: reads the item's current box and writes back horizontal and
     * vertical offsets in the item's unit, measured from the anchor that its position code
     * selects. A rotated box is measured by the axis-aligned extent of its corners after
     * rotateCorners turns them about the stored center. setPageSize must have run, since the
     * anchors use bounds and the unit conversion uses unitScale.
     */
    public void savePosition(WatermarkItem wm) {
        float left, right, top, bottom;

        // Box Bounds
        if (wm.getRotation() % 360 == 0) {
            left = wm.getBounds().left;
            top = wm.getBounds().top;
            right = wm.getBounds().right;
            bottom = wm.getBounds().bottom;
        } else {
            // Rotated Bounds
            rotateCorners(wm);

            left = Math.min(corners[0],
                    Math.min(Math.min(corners[2],
                            corners[4]),
                            corners[6]));
            top = Math.min(corners[1],
                    Math.min(Math.min(corners[3],
                            corners[5]),
                            corners[7]));
            right = Math.max(corners[0],
                    Math.max(Math.max(corners[2],
                            corners[4]),
                            corners[6]));
            bottom = Math.max(corners[1],
                    Math.max(Math.max(corners[3],
                            corners[5]),
                            corners[7]));
        }

        // The position code packs column and row as 3 * column + row. For example, 5 is the center
        // column (5 / 3 = 1) and the bottom row (5 % 3 = 2).
        int horizontalOffset = wm.getPosition() / 3;
        int verticalOffset = wm.getPosition() % 3;

        // The difference between edges after modified
        float xOffset;
        float yOffset;

        // Translate each edge
        switch (horizontalOffset) {
            case 0:
                xOffset = left - (0);
                break;
            case 1:
                // Half the width is taken in floats, as in layoutWatermark.
                xOffset = (left + right) / 2 - bounds.width() / 2.0F;
                break;
            case 2:
                // A right-anchored offset is the gap to the frame's right edge, so it grows as the
                // box moves left.
                xOffset = bounds.width() - right;
                break;
            default:
                xOffset = 0;
                break;
        }

        switch (verticalOffset) {
            case 0:
                yOffset = top - (0);
                break;
            case 1:
                // Positive when the box center is above the frame center, matching the -1 factor
                // that layoutWatermark uses for this row.
                yOffset = ((bounds.height() / 2.0F) - (top + bottom) / 2);
                break;
            case 2:
                yOffset = bounds.height() - bottom;
                break;
            default:
                yOffset = 0;
                break;
        }

        // convertFromPoints first divides by unitScale, so these pixel gaps become points and then
        // the item's unit. For example, 77.76 px at unitScale 1.08 is 72 points, or 1.0 inch.
        xOffset = convertFromPoints(wm.getUnitType(), xOffset);
        yOffset = convertFromPoints(wm.getUnitType(), yOffset);

        // Rounds to two decimals: 1.23456 becomes 123.456, rounds to 123 and ends as 1.23.
        xOffset = Math.round(xOffset * 100) / (float) 100;
        yOffset = Math.round(yOffset * 100) / (float) 100;

        wm.setHorizontalOffset(xOffset);
        wm.setVerticalOffset(yOffset);
    }

    /**
     * Measures the item's display text wrapped at the given rect's width. The first layout finds
     * the widest wrapped line, and a second layout at exactly that width gives the height. The
     * rect keeps its left and top and takes that width and height.
     */
    public RectF measureText(WatermarkItem wm, RectF expectBounds) {
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setTextSize(wm.getFontSize());
        applyTypeface(paint, wm.getFontName());

        // Make a layout to calc maxLineWidth
        layout = new DynamicLayout(wm.getDisplayText(),
                paint,
                (int) Math.ceil(expectBounds.width()),
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);

        float maxLineWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
        }

        // Remake
        layout = new DynamicLayout(wm.getDisplayText(),
                paint,
                (int) Math.ceil(maxLineWidth),
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);

        // The given rect is updated in place and returned
        expectBounds.set(expectBounds.left, expectBounds.top,
                expectBounds.left + maxLineWidth,
                expectBounds.top + layout.getHeight());
        return expectBounds;
    }

    /**
     * Turns soft wraps at the item's current box width into hard newlines in its raw text, so
     * those breaks stay at any later layout width. Text containing placeholder tokens is left
     * unchanged.
     */
    public void wrapText(WatermarkItem wm) {
        String text = wm.getText();
        if (hasPlaceholder(text)) {
            return;
        }

        // Lay out the text at the current box width
        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(wm.getFontSize());
        applyTypeface(paint, wm.getFontName());
        layout = new DynamicLayout(wm.getDisplayText(),
                paint,
                (int) Math.ceil(wm.getBounds().width()),
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);

        // Insert a line break at every soft wrap
        StringBuilder wrapped = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = wm.getText().subSequence(start, end).toString();

            // A line that already ends in a hard break, and the last line, are copied as is, so no
            // newline is doubled or added at the end.
            if (line.endsWith("\n") || line.endsWith("\r\n") || i == layout.getLineCount() - 1) {
                wrapped.append(line);
            } else {
                wrapped.append(line).append("\n");
            }
        }

        // Update
        wm.setText(wrapped.toString());
    }

    /**
     * Computes the item's box in frame pixels. fitFontSize may first replace the font size; the
     * text is then laid out no wider than maxLayoutWidth and measured by its widest line and its
     * height. The position code picks an anchor inside the frame. The stored offset, converted to
     * points and scaled by unitScale, is added with a sign that points positive offsets inward
     * from the right column and bottom row. Example: in a frame 640 wide, text 200 wide in the
     * center column starts at 220, and a 1 inch offset at unitScale 1.08 adds 77.76, so left is
     * 297.76.
     */
    public void layoutWatermark(WatermarkItem wm) {
        // Calculate layout and bounds
        int horizontalOffset = wm.getPosition() / 3;
        int verticalOffset = wm.getPosition() % 3;

        RectF textBounds = new RectF();

        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        fitFontSize(wm, wm.getScalePercent(), maxLayoutWidth);

        paint.setTextSize(wm.getFontSize());
        applyTypeface(paint, wm.getFontName());

        layout = new DynamicLayout(wm.getDisplayText(),
                paint,
                maxLayoutWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);

        float maxLineWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
        }

        textBounds.set(0, 0, maxLineWidth, layout.getHeight());

        // The difference between edges after modified
        float xOffset;
        float yOffset;

        float xAxisFactor = 1;
        float yAxisFactor = 1;

        // Translate each edge
        switch (horizontalOffset) {
            case 0:
                xOffset = 0;
                xAxisFactor = 1;
                break;
            case 1:
                xOffset = bounds.width() / 2.0F - textBounds.width() / 2;
                xAxisFactor = 1;
                break;
            case 2:
                xOffset = bounds.width() - textBounds.width();
                xAxisFactor = -1;
                break;
            default:
                xOffset = 0;
                xAxisFactor = 1;
                break;
        }

        float left = xAxisFactor * convertToPoints(wm.getUnitType(), wm.getHorizontalOffset()) * unitScale + xOffset;

        // A vertically centered box moves up for a positive offset
        switch (verticalOffset) {
            case 0:
                yOffset = 0;
                yAxisFactor = 1;
                break;
            case 1:
                yOffset = bounds.height() / 2.0F - textBounds.height() / 2;
                yAxisFactor = -1;
                break;
            case 2:
                yOffset = bounds.height() - textBounds.height();
                yAxisFactor = -1;
                break;
            default:
                yOffset = xOffset;
                yAxisFactor = xAxisFactor;
                break;
        }

        float top = yAxisFactor * convertToPoints(wm.getUnitType(), wm.getVerticalOffset()) * unitScale + yOffset;

        RectF watermarkBounds = new RectF(left,
                top,
                left + textBounds.width(),
                top + textBounds.height());

        wm.setBounds(watermarkBounds);
        // The center is taken from the unrotated box; rotateCorners turns the corners about this
        // point, so it must be set before alignRotatedBounds runs.
        wm.setCenter(wm.getBounds().centerX(), wm.getBounds().centerY());

        // Recalculate bounds for rotating
        alignRotatedBounds(wm);
    }

    /**
     * Copies color, opacity, font name, bold and italic from the options; font size, text and
     * placement are left as they are.
     */
    public void copyStyle(WatermarkItem wm, WatermarkOptions option) {
        wm.setTextColor(option.getTextColor());
        wm.setOpacity(option.getOpacity());
        wm.setFontName(option.getFontName());
        wm.setBold(option.isBold());
        wm.setItalic(option.isItalic());
    }

    /**
     * Maps a font name to one of three system families. The exact names Courier, Helvetica and
     * Times are checked first, then names containing them in that order, and sans serif is used
     * for empty or other names. The style is always NORMAL, so bold and italic are not applied
     * here.
     */
    public void applyTypeface(Paint paint, String fontName) {
        if (CommonUtil.isEmpty(fontName)) {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        } else if ("Courier".equals(fontName)) {
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        } else if ("Helvetica".equals(fontName)) {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        } else if ("Times".equals(fontName)) {
            paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        } else if (fontName.contains("Courier")) {
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        } else if (fontName.contains("Helvetica")) {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        } else if (fontName.contains("Times")) {
            paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
        } else {
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
    }

    /**
     * Sets the font size so the text, laid out on about one line, spans scale percent of the frame
     * width; scale 0 leaves the size alone. The line count times the widest line at expectWidth
     * estimates the single-line width, and a second layout at that width gives the actual widest
     * line. For a rotated item, the horizontal extent after rotateBounds is used instead. Example:
     * font 20, actual width 400, frame 640 and scale 50 give 20 / 400 * 640 * 0.5 = 16.
     */
    public void fitFontSize(WatermarkItem wm, int scale, int expectWidth) {
        if (scale == 0) {
            return;
        }

        paint.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setTextSize(wm.getFontSize());
        applyTypeface(paint, wm.getFontName());

        // Make a layout to calc maxLineWidth
        layout = new DynamicLayout(wm.getDisplayText(),
                paint,
                expectWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true);

        float maxLineWidth = 0;
        int lineCount = layout.getLineCount();
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
        }

        // Expect layout
        int singleLineWidth = (int) Math.ceil(lineCount * maxLineWidth);

        // Make a new one to measure new width
        layout = new DynamicLayout(wm.getDisplayText(), paint, singleLineWidth, Layout.Alignment.ALIGN_NORMAL,
                1, 0, true);
        float actualWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            actualWidth = Math.max(actualWidth, layout.getLineWidth(i));
        }

        // Only the x values of the rotated corners are compared, since the fit is against the
        // frame width.
        if (wm.getRotation() % 360 != 0) {
            rotateBounds(wm.getRotation(), actualWidth, layout.getHeight());

            float min = rotatedCorners[0];
            float max = rotatedCorners[2];
            for (int i = 0; i < rotatedCorners.length; i += 2) {
                min = Math.min(min, rotatedCorners[i]);
                max = Math.max(max, rotatedCorners[i]);
            }
            actualWidth = Math.abs(max - min);
        }

        float ratio = wm.getFontSize() / actualWidth * bounds.width() * (scale / (float) 100);
        wm.setFontSize(ratio);
    }

    /**
     * Multiplies by unitScale, taking a length in points to frame pixels; layoutWatermark applies
     * the same factor to offsets.
     */
    public float scaleToPoints(float value) {
        return unitScale * value;
    }

    /**
     * Called when setPageSize takes a non-zero size.
     */
    interface SizeCallback {
        void onReady();
    }

    /**
     * Null until setPageSize takes a non-zero size.
     */
    public Rect getBounds() {
        return bounds;
    }

    // -----------------------------------------------------------------------------
    // Private Methods

    private void alignRotatedBounds(WatermarkItem wm) {
        if (wm.getRotation() % 360 == 0) {
            return;
        }

        // Rotate and mapping
        rotateCorners(wm);

        // The difference between edges after modified
        float xOffset = 0.0F;
        float yOffset = 0.0F;

        int horizontalOffset = wm.getPosition() / 3;
        int verticalOffset = wm.getPosition() % 3;

        switch (horizontalOffset) {
            case 0:
                xOffset = 0.0F;
                float min = corners[0];
                for (int i = 0; i < corners.length; i += 2) {
                    min = Math.min(min, corners[i]);
                }
                // Subtracting the leftmost rotated x brings the outline's left edge to 0 before
                // the offset is added.
                xOffset -= min;
                xOffset += convertToPoints(wm.getUnitType(), wm.getHorizontalOffset()) * unitScale;
                break;

            case 1:
                break;

            case 2:
                xOffset = 0.0F;
                float max = corners[0];
                for (int i = 0; i < corners.length; i += 2) {
                    max = Math.max(max, corners[i]);
                }
                xOffset = bounds.width() - max;
                xOffset -= convertToPoints(wm.getUnitType(), wm.getHorizontalOffset()) * unitScale;
                break;

            default:
                break;
        }

        switch (verticalOffset) {
            case 0:
                yOffset = 0.0F;
                float min = corners[1];
                for (int i = 1; i < corners.length; i += 2) {
                    min = Math.min(min, corners[i]);
                }
                yOffset -= min;
                yOffset += convertToPoints(wm.getUnitType(), wm.getVerticalOffset()) * unitScale;
                break;

            case 1:
                // Same as rotated
                break;

            case 2:
                yOffset = 0.0F;
                float max = corners[1];
                for (int i = 1; i < corners.length; i += 2) {
                    max = Math.max(max, corners[i]);
                }
                yOffset = bounds.height() - max;
                yOffset -= convertToPoints(wm.getUnitType(), wm.getVerticalOffset()) * unitScale;
                break;

            default:
                break;
        }

        applyOffset(wm, xOffset, yOffset);
    }

    /**
     * Shifts the rotated corners, then maps them back through the inverse of the rotation that
     * rotateCorners built, which must still be in rotationMatrix. The result is the unrotated box,
     * moved so that its rotated outline lands where alignRotatedBounds asked. The item's center is
     * not updated here.
     */
    private void applyOffset(WatermarkItem wm, float xOffset, float yOffset) {
        for (int i = 0; i < corners.length; i += 2) {
            corners[i] = corners[i] + xOffset;
        }
        for (int i = 1; i < corners.length; i += 2) {
            corners[i] = corners[i] + yOffset;
        }

        // Inverts in place, so the matrix holds the inverse after this call; rotateCorners and
        // rotateBounds both reset it before use.
        rotationMatrix.invert(rotationMatrix);
        rotationMatrix.mapPoints(corners);

        // Align bounds after modifying
        wm.getBounds().set(corners[0],
                corners[1],
                corners[2],
                corners[5]);
    }

    /**
     * Fills corners from the item's box and turns them by the negative of its rotation about the
     * stored center.
     */
    private void rotateCorners(WatermarkItem wm) {
        rotationMatrix.reset();
        rotationMatrix.setRotate(-wm.getRotation(), wm.getCenter().x, wm.getCenter().y);

        // Reflect each corner
        corners[0] = wm.getBounds().left;
        corners[1] = wm.getBounds().top;

        corners[2] = wm.getBounds().right;
        corners[3] = wm.getBounds().top;

        corners[4] = wm.getBounds().right;
        corners[5] = wm.getBounds().bottom;

        corners[6] = wm.getBounds().left;
        corners[7] = wm.getBounds().bottom;

        rotationMatrix.mapPoints(corners);
    }

    /**
     * Turns a width by height box with its top-left at the origin by the given degrees about its
     * own center, writing the results to rotatedCorners; fitFontSize uses only its extent.
     */
    private void rotateBounds(int degrees, float width, float height) {
        rotationMatrix.reset();
        rotationMatrix.setRotate(degrees, width / 2, height / 2);

        // Reflect each corner
        rotatedCorners[0] = 0;
        rotatedCorners[1] = 0;
        rotatedCorners[2] = width;
        rotatedCorners[3] = 0;
        rotatedCorners[4] = width;
        rotatedCorners[5] = height;
        rotatedCorners[6] = 0;
        rotatedCorners[7] = height;

        rotationMatrix.mapPoints(rotatedCorners);
    }

    private float inchesToPoints(float value) {
        // 1 Point = (1/72) Inches
        return 72.0F * value;
    }

    private float pointsToInches(float value) {
        // 1 Points = (1/72) Inches
        return value / 72.0F;
    }

    private float cmToPoints(float value) {
        // 2.54cm = 1 Inch
        return (value / 2.54F) * 72.0F;
    }

    private float pointsToCm(float value) {
        // 2.54cm = 1 Inch
        return 2.54F * value / 72.0F;
    }

    private float mmToPoints(float value) {
        // 25.4mm = 1 Inch
        return (value / 25.4F) * 72.0F;
    }

    /**
     * 25.4 mm per inch and 72 points per inch, so 25.4 points is about 8.96 mm.
     */
    private float pointsToMm(float value) {
        return 25.4F * value / 72.0F;
    }

    private float picasToPoints(float value) {
        // 1 Picas = 12 Points
        return value * 12.0F;
    }

    /**
     * 12 points per pica, so 24 points is 2 picas.
     */
    private float pointsToPicas(float value) {
        return value / 12.0F;
    }

    /**
     * Derives pageScale and unitScale from the display dpi and the frame size, treating the frame
     * as an A4 page seen at that dpi.
     */
    private void updateScale(int frameWidth, int frameHeight) {
        // Page Size (A4)
        float pagePointsHeight = (float) (11.692913686196635 * AppContext.getInstance().getDisplay().getDpi());
        float pagePointsWidth = (float) (8.26771653543307 * AppContext.getInstance().getDisplay().getDpi());

        // Scale Rate
        float deviceScale = AppContext.getInstance().getDisplay().getDpi();
        // pageScale is the smaller page-to-frame ratio, so the whole page fits the frame. For a
        // 640 by 880 frame at 160 dpi, the ratios are about 2.13 (height) and 2.07 (width), so it
        // is 2.07.
        pageScale = Math.min(pagePointsHeight / (float) frameHeight,
                pagePointsWidth / (float) frameWidth);
        // unitScale turns points into frame pixels as dpi / 72 / pageScale. That is about 1.08 at
        // 160 dpi with pageScale 2.07.
        unitScale = inchesPerPoint * deviceScale / pageScale;
    }

    // Unit types: 0 inch, 2 cm, 3 mm, 4 pica; other types are returned unchanged
    private float convertToPoints(int type, float src) {
        // The result is in points; callers multiply it by unitScale to reach frame pixels.
        float result = src;

        switch (type) {
            case 0:
                result = inchesToPoints(src);
                break;

            case 2:
                result = cmToPoints(src);
                break;

            case 3:
                result = mmToPoints(src);
                break;

            case 4:
                result = picasToPoints(src);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Inverse of convertToPoints followed by unitScale: divides frame pixels by unitScale to get
     * points, then converts to the unit. Unknown types stay in points.
     */
    private float convertFromPoints(int type, float src) {
        float result = src / unitScale;

        switch (type) {
            case 0:
                result = pointsToInches(result);
                break;

            case 2:
                result = pointsToCm(result);
                break;

            case 3:
                result = pointsToMm(result);
                break;

            case 4:
                result = pointsToPicas(result);
                break;

            default:
                break;
        }

        return result;
    }
}
