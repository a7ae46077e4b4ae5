package com.ralderia.annot.text;

import android.graphics.Path;
import android.graphics.RectF;

/** The outlines of the note icons (types 1-7, see TA_Annot) drawn in a rect. */
public class TextIconUtil {
    private static final String[] ICON_NAMES = { "Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert" };

    /** The PDF name of the icon type (1-7); "Note" for none given. */
    public static String getIconName(int type) {
        return type >= 1 && type <= ICON_NAMES.length ? ICON_NAMES[type - 1] : "Note";
    }

    public static Path getIconPath(int type, RectF rect) {
        Path path = new Path();
        float l = rect.left, t = rect.top, w = rect.width(), h = rect.height();
        switch (type) {
            case 1: // Comment: a speech bubble
                path.addRoundRect(new RectF(l + w * 0.1f, t + h * 0.1f, l + w * 0.9f, t + h * 0.7f), w * 0.1f, h * 0.1f, Path.Direction.CW);
                path.moveTo(l + w * 0.3f, t + h * 0.7f);
                path.lineTo(l + w * 0.25f, t + h * 0.9f);
                path.lineTo(l + w * 0.5f, t + h * 0.7f);
                break;
            case 2: // Key: a ring and a shaft
                path.addCircle(l + w * 0.3f, t + h * 0.5f, w * 0.18f, Path.Direction.CW);
                path.addRect(l + w * 0.48f, t + h * 0.45f, l + w * 0.9f, t + h * 0.55f, Path.Direction.CW);
                path.addRect(l + w * 0.75f, t + h * 0.55f, l + w * 0.82f, t + h * 0.7f, Path.Direction.CW);
                break;
            case 3: // Note: a sheet with a folded corner
                path.moveTo(l + w * 0.2f, t + h * 0.1f);
                path.lineTo(l + w * 0.65f, t + h * 0.1f);
                path.lineTo(l + w * 0.8f, t + h * 0.25f);
                path.lineTo(l + w * 0.8f, t + h * 0.9f);
                path.lineTo(l + w * 0.2f, t + h * 0.9f);
                path.close();
                break;
            case 4: // Help: a circle
                path.addCircle(l + w * 0.5f, t + h * 0.5f, Math.min(w, h) * 0.4f, Path.Direction.CW);
                break;
            case 5: // NewParagraph: a triangle
                path.moveTo(l + w * 0.5f, t + h * 0.1f);
                path.lineTo(l + w * 0.9f, t + h * 0.9f);
                path.lineTo(l + w * 0.1f, t + h * 0.9f);
                path.close();
                break;
            case 6: // Paragraph: a pilcrow-like block
                path.addCircle(l + w * 0.4f, t + h * 0.35f, w * 0.2f, Path.Direction.CW);
                path.addRect(l + w * 0.55f, t + h * 0.15f, l + w * 0.65f, t + h * 0.9f, Path.Direction.CW);
                path.addRect(l + w * 0.72f, t + h * 0.15f, l + w * 0.82f, t + h * 0.9f, Path.Direction.CW);
                break;
            default: // Insert: a caret
                path.moveTo(l + w * 0.1f, t + h * 0.9f);
                path.lineTo(l + w * 0.5f, t + h * 0.1f);
                path.lineTo(l + w * 0.9f, t + h * 0.9f);
                path.close();
                break;
        }
        return path;
    }
}
