/*
 * Part of the stand-in for the native PDF engine behind DN_Core (see ShadowDN_Core): the text of one
 * page as the engine hands it out, read with PDFBox's text stripper. One string of the page's text
 * (words split by ' ', lines by '\n') and, for each of its characters, a box in PDF page space
 * (x to the right, y up, top > bottom). getContentText, searchPage and loadPage (the page's
 * DM_TextPage) all use this one string, so a character index means the same in each.
 */
package com.ralderia.doc.nativ;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

class PageText {
    final StringBuilder text = new StringBuilder();
    /** {left, top, right, bottom} in PDF page space, one per character of text. */
    final ArrayList<float[]> boxes = new ArrayList<float[]>();

    static PageText read(PDDocument doc, int pageIndex) throws IOException {
        PageText pageText = new PageText();
        PDPage page = doc.getPage(pageIndex);
        PDRectangle crop = page.getCropBox();
        Stripper stripper = new Stripper(pageText, crop.getLowerLeftX(), crop.getLowerLeftY());
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        // On a turned page, the stripper's content-order line detection splits words; reading by
        // position keeps them whole.
        stripper.setSortByPosition(page.getRotation() != 0);
        stripper.setLineSeparator("\n");
        stripper.setWordSeparator(" ");
        stripper.setPageStart("");
        stripper.setPageEnd("");
        stripper.setParagraphStart("");
        stripper.setParagraphEnd("");
        stripper.setArticleStart("");
        stripper.setArticleEnd("");
        stripper.writeText(doc, Writer.nullWriter());
        pageText.fillSeparatorBoxes();
        return pageText;
    }

    /**
     * Separators have no glyph: a space spans the gap between its neighbours on the line, a line
     * break is an empty box at the end of the line before it.
     */
    private void fillSeparatorBoxes() {
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i) != null) {
                continue;
            }
            float[] prev = i > 0 ? boxes.get(i - 1) : null;
            float[] next = null;
            for (int j = i + 1; j < boxes.size() && next == null; j++) {
                next = boxes.get(j);
            }
            if (prev == null && next == null) {
                boxes.set(i, new float[] { 0, 0, 0, 0 });
            } else if (prev == null) {
                boxes.set(i, new float[] { next[0], next[1], next[0], next[3] });
            } else if (text.charAt(i) == ' ' && next != null && next[0] >= prev[2]) {
                boxes.set(i, new float[] { prev[2], prev[1], next[0], prev[3] });
            } else {
                boxes.set(i, new float[] { prev[2], prev[1], prev[2], prev[3] });
            }
        }
    }

    private static class Stripper extends PDFTextStripper {
        private final PageText out;
        private final float cropX;
        private final float cropY;

        Stripper(PageText out, float cropX, float cropY) {
            this.out = out;
            this.cropX = cropX;
            this.cropY = cropY;
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            // Each character takes the box of the glyph it came from; when normalising changed the
            // count (ligatures, for example) the characters are spread over the glyphs.
            int total = 0;
            for (TextPosition p : positions) {
                total += p.getUnicode().length();
            }
            int glyph = 0;
            int used = 0;
            for (int i = 0; i < string.length(); i++) {
                TextPosition p;
                if (total == string.length()) {
                    while (used >= positions.get(glyph).getUnicode().length()) {
                        glyph++;
                        used = 0;
                    }
                    p = positions.get(glyph);
                    used++;
                } else {
                    p = positions.get(Math.min(positions.size() - 1, i * positions.size() / string.length()));
                }
                out.text.append(string.charAt(i));
                out.boxes.add(box(p));
            }
        }

        @Override
        protected void writeWordSeparator() {
            out.text.append(' ');
            out.boxes.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            out.text.append('\n');
            out.boxes.add(null);
        }

        /**
         * The glyph's box from its text rendering matrix (which the stripper gives relative to the
         * crop box): along the baseline by its width, up by its height, down by the font's descent.
         */
        private float[] box(TextPosition p) {
            Matrix m = p.getTextMatrix();
            float ox = m.getTranslateX() + cropX;
            float oy = m.getTranslateY() + cropY;
            float dx = m.getScaleX();
            float dy = m.getShearY();
            float ux = m.getShearX();
            float uy = m.getScaleY();
            float dl = (float) Math.hypot(dx, dy);
            float ul = (float) Math.hypot(ux, uy);
            if (dl == 0 || ul == 0) {
                return new float[] { ox, oy, ox, oy };
            }
            dx /= dl;
            dy /= dl;
            ux /= ul;
            uy /= ul;
            float w = p.getWidthDirAdj();
            float h = p.getHeightDir();
            float descent = 0;
            PDFontDescriptor fd = p.getFont() != null ? p.getFont().getFontDescriptor() : null;
            if (fd != null) {
                descent = Math.abs(fd.getDescent()) / 1000f * ul;
            }
            float[] xs = new float[4];
            float[] ys = new float[4];
            float[][] corners = { { 0, -descent }, { w, -descent }, { 0, h }, { w, h } };
            for (int i = 0; i < 4; i++) {
                xs[i] = ox + dx * corners[i][0] + ux * corners[i][1];
                ys[i] = oy + dy * corners[i][0] + uy * corners[i][1];
            }
            float left = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
            float right = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
            float bottom = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
            float top = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
            return new float[] { left, top, right, bottom };
        }
    }
}
