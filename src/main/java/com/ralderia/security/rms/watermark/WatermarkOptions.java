package com.ralderia.security.rms.watermark;

/**
 * The style and pages chosen for the watermark being edited: its text colour, opacity, font, bold
 * and italic, and its pages: range type 0 with subset 0 all, 1 even, 2 odd pages; range type 2
 * the typed range (such as "1-3,5").
 */
public class WatermarkOptions {
    private int rangeType;
    private int pageSubset;
    private String pageRange = "";
    private int textColor = 0xFF000000;
    private int opacity = 100;
    private String fontName = "";
    private boolean bold;
    private boolean italic;

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public int getPageSubset() {
        return pageSubset;
    }

    public void setPageSubset(int pageSubset) {
        this.pageSubset = pageSubset;
    }

    public String getPageRange() {
        return pageRange;
    }

    public void setPageRange(String pageRange) {
        this.pageRange = pageRange;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getOpacity() {
        return opacity;
    }

    public String getFontName() {
        return fontName;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }
}
