package com.ralderia.module.sharedreview;

import android.graphics.PointF;

import com.ralderia.annot.ink.IA_Annot;
import com.ralderia.annot.polygon.PLG_Annot;
import com.ralderia.annot.text.TA_Annot;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.account.AccountManager;

import java.util.ArrayList;

/**
 * Turns a page's annotation into its review form (an XFDF element's values) and reads the values
 * of that form back: rects "left,bottom,right,top", points "x,y", point lists, flags by name, and
 * the font and colour of a free text's style ("font: Helvetica 12pt;color:#FF0000") or rich text
 * style ("font-size:12pt;color:#000000;font-family:Arial").
 */
public class AnnotConverter {
    /** A note's icon names, by its icon type (1-7). */
    private static final String[] NOTE_ICONS = { "Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert" };
    private static final String[] FLAG_NAMES = { "invisible", "hidden", "print", "nozoom", "norotate", "noview",
            "readonly", "locked", "togglenoview", "lockedcontents" };

    /** The annotation's review form; the operation (1 add, 2 change) does not change it. */
    public AnnotData toAnnotData(DM_Annot annot, int operation) {
        AnnotData data = new AnnotData();
        String type = annot.getType();
        data.type = type.startsWith("FreeText") ? "freetext" : type.toLowerCase();
        data.userId = CommonUtil.isEmpty(annot.getCuserId()) ? AccountManager.getInstance().getUserId() : annot.getCuserId();
        data.page = String.valueOf(annot.getPage().getPageIndex());
        data.name = annot.getNM();
        String rgb = Integer.toHexString(PdfUtil.swapRedBlue(annot.getColor()) & 0xFFFFFF | 0x1000000).substring(1);
        data.color = "#" + rgb.toUpperCase();
        data.modifiedDate = annot.getModifiedDate();
        data.creationDate = annot.getCreationDate();
        data.flags = flagsToString(annot.getFlags());
        data.rect = rectToString(annot.getBBox());
        data.title = annot.getAuthor();
        data.opacity = String.valueOf(annot.getOpacity() / 255f);
        data.subject = annot.getSubject();
        data.contents = annot.getContents() == null ? "" : annot.getContents();
        data.inReplyTo = annot.getReplyTo();
        data.replyType = annot.getReplyType() == null ? null : annot.getReplyType().toLowerCase();
        data.intent = annot.getIntent();
        if (annot.getBorderStyle() != null) {
            data.style = "D".equals(annot.getBorderStyle()) ? "dash" : "solid";
        }
        if (annot.getLineWidth() > 0) {
            data.width = String.valueOf(annot.getLineWidth());
        }
        if (annot instanceof TA_Annot) {
            int icon = ((TA_Annot) annot).getIconType();
            data.icon = icon >= 1 && icon <= NOTE_ICONS.length ? NOTE_ICONS[icon - 1] : "Comment";
        }
        if (annot instanceof IA_Annot && ((IA_Annot) annot).getInkList() != null) {
            data.inkList = new ArrayList<String>();
            for (ArrayList<PointF> stroke : ((IA_Annot) annot).getInkList()) {
                StringBuilder gesture = new StringBuilder();
                for (PointF pt : stroke) {
                    gesture.append(gesture.length() > 0 ? ";" : "").append(pt.x).append(',').append(pt.y);
                }
                data.inkList.add(gesture.toString());
            }
        }
        if (annot instanceof PLG_Annot) {
            StringBuilder vertices = new StringBuilder();
            for (PointF pt : ((PLG_Annot) annot).getVertices()) {
                vertices.append(vertices.length() > 0 ? ";" : "").append(pt.x).append(',').append(pt.y);
            }
            data.vertices = vertices.toString();
        }
        if ("PolyLine".equals(type)) {
            // the annotation keeps the style of its end only; a drawn polyline has none at either end
            String end = ((PLG_Annot) annot).getEndArrowStyle();
            data.head = "None";
            data.tail = end == null ? "None" : end;
        }
        return data;
    }

    static String rectToString(DM_RectF rect) {
        if (rect == null) {
            return null;
        }
        return rect.left + "," + rect.bottom + "," + rect.right + "," + rect.top;
    }

    static String flagsToString(int flags) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < FLAG_NAMES.length; i++) {
            if ((flags & (1 << i)) != 0) {
                names.append(names.length() > 0 ? "," : "").append(FLAG_NAMES[i]);
            }
        }
        return names.toString();
    }

    /** The flags named in the text ("print,nozoom"); a number is taken as it is. */
    public int parseFlags(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        if (text.matches("\\d+")) {
            return Integer.parseInt(text);
        }
        int flags = 0;
        for (String name : text.split(",")) {
            for (int i = 0; i < FLAG_NAMES.length; i++) {
                if (FLAG_NAMES[i].equalsIgnoreCase(name.trim())) {
                    flags |= 1 << i;
                }
            }
        }
        return flags;
    }

    private static float[] numbers(String text) {
        if (text == null || text.trim().length() == 0) {
            return new float[0];
        }
        String[] parts = text.trim().split("[,;\\s]+");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }

    public DM_RectF parseRect(String text) {
        float[] v = numbers(text);
        return new DM_RectF(v[0], v[3], v[2], v[1]);
    }

    public PointF parsePoint(String text) {
        float[] v = numbers(text);
        return new PointF(v[0], v[1]);
    }

    private static ArrayList<PointF> points(String text) {
        float[] v = numbers(text);
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (int i = 0; i + 1 < v.length; i += 2) {
            points.add(new PointF(v[i], v[i + 1]));
        }
        return points;
    }

    public ArrayList<PointF> parseVertices(String text) {
        return points(text);
    }

    public ArrayList<PointF> parseQuadPoints(String text) {
        return points(text);
    }

    public ArrayList<ArrayList<PointF>> parseInkList(ArrayList<String> gestures) {
        ArrayList<ArrayList<PointF>> strokes = new ArrayList<ArrayList<PointF>>();
        for (String gesture : gestures) {
            strokes.add(points(gesture));
        }
        return strokes;
    }

    public ArrayList<Float> parseDashes(String text) {
        ArrayList<Float> dashes = new ArrayList<Float>();
        for (float v : numbers(text)) {
            dashes.add(v);
        }
        return dashes;
    }

    /** The value of the style's property (up to ';'), "" when it has none. */
    private static String property(String style, String name) {
        if (style == null) {
            return "";
        }
        for (String part : style.split(";")) {
            int colon = part.indexOf(':');
            if (colon > 0 && part.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return part.substring(colon + 1).trim();
            }
        }
        return "";
    }

    public String getColorFromRichText(String style) {
        return property(style, "color");
    }

    public String getFontNameFromRichText(String style) {
        return property(style, "font-family");
    }

    public String getFontSizeFromRichText(String style) {
        return property(style, "font-size").replace("pt", "");
    }

    public String getColorFromStyle(String style) {
        return property(style, "color");
    }

    /** "font: Helvetica 12pt": the name is all but the last word. */
    public String getFontNameFromStyle(String style) {
        String font = property(style, "font");
        int space = font.lastIndexOf(' ');
        return space > 0 ? font.substring(0, space) : font;
    }

    public String getFontSizeFromStyle(String style) {
        String font = property(style, "font");
        return font.substring(font.lastIndexOf(' ') + 1).replace("pt", "");
    }
}
