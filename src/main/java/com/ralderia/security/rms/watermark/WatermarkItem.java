package com.ralderia.security.rms.watermark;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * One text of a watermark (a TextMarkup of its XML): the text, which may hold dynamic fields
 * ($DATE$, $CURRENTUSER$, ...), its font, colour, opacity, rotation and scale, the pages it is on,
 * and its place: one of 9 positions (column * 3 + row; 0 left/top, 1 centre, 2 right/bottom) with
 * offsets in a unit (0 inch, 1 point, 2 cm, 3 mm, 4 pica). Its box on the page, as laid out, is in
 * the page view's pixels.
 */
public class WatermarkItem {
    String name = "";
    private String text = "";
    private String fontName = "";
    private float fontSize = 24;
    boolean underline;
    private boolean bold;
    private boolean italic;
    private int color = Color.BLACK;
    int align;
    private int rotation;
    private int opacity = 100;
    private int scale;
    int pageFrom = 1;
    int pageTo = 1;
    int pageRangeType;
    int pageSubset;
    private int position;
    private int unitType = 1;
    private float horizontalOffset;
    private float verticalOffset;
    private final RectF bounds = new RectF();
    private final PointF center = new PointF();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text as written, dynamic fields and all. */
    public String getContent() {
        return text;
    }

    /** The text as shown: dynamic fields filled in. */
    public CharSequence getDisplayText() {
        return WatermarkRenderer.expandPlaceholders(text);
    }

    public String getFontName() {
        return fontName;
    }

    public String getFont() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getTextSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public int getColor() {
        return color;
    }

    public void setTextColor(int color) {
        this.color = color;
    }

    /** The opacity in percent (100 opaque). */
    public int getTransparency() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getRotation() {
        return rotation;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** The text's width in percent of the page's; 0 keeps the font size. */
    public int getScalePercent() {
        return scale;
    }

    public int getMaxSize() {
        return scale;
    }

    void setScalePercent(int scale) {
        this.scale = scale;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getUnitType() {
        return unitType;
    }

    void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public float getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(float offset) {
        horizontalOffset = offset;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(float offset) {
        verticalOffset = offset;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF rect) {
        bounds.set(rect);
    }

    public RectF getRect() {
        return bounds;
    }

    public void setRect(RectF rect) {
        bounds.set(rect);
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    boolean isBold() {
        return bold;
    }

    boolean isItalic() {
        return italic;
    }
}
