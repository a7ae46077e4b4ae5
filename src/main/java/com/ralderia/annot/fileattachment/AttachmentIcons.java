/*
 * Builds android.graphics.Path outlines for four attachment icon styles, each scaled to fit
 * whatever RectF the caller passes. getIconPath maps an icon type from 0 to 3 to one builder and
 * returns null for any other type. Each builder derives width and height from the rect and places
 * every point at rect.left, top, right or bottom plus or minus a fixed fraction of those, so the
 * same shape appears at any size and position. The builders share no state and return a fresh Path
 * on each call, made only of moveTo, lineTo and cubicTo; closed outlines return to their start
 * point explicitly rather than through close().
 */
package com.ralderia.annot.fileattachment;

import android.graphics.Path;
import android.graphics.RectF;

public class AttachmentIcons {
    /**
     * Callers must handle a null result, because types outside 0 to 3 fall through the default
     * branch and return the initial null. A rect with right < left or bottom < top gives a
     * negative width or height, which mirrors the shape rather than failing.
     */
    public static Path getIconPath(int aIconType, RectF rect) {
        Path path = null;
        switch (aIconType) {
            case 0:
                path = buildDocumentIcon(rect);
                break;
            case 1:
                path = buildPaperclipIcon(rect);
                break;
            case 2:
                path = buildPushPinIcon(rect);
                break;
            case 3:
                path = buildListIcon(rect);
                break;
            default:
                break;
        }
        return path;
    }

    /**
     * Draws four separate closed bars. Each is 0.2 of the width wide, with 0.025-width gaps (x
     * spans 0.05–0.25, 0.275–0.475, 0.5–0.7 and 0.725–0.925), and all end 0.08 of the height above
     * the bottom. For a 100 x 100 rect at the origin the bar tops sit at y = 15, 45, 5 and 35, so
     * the four bars differ in height.
     */
    public static Path buildDocumentIcon(RectF rect) {
        Path path = new Path();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        path.moveTo(rect.left + width * 0.05f, rect.top + width * 0.15f);
        path.lineTo(rect.left + width * 0.25f, rect.top + height * 0.15f);
        path.lineTo(rect.left + width * 0.25f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.05f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.05f, rect.top + width * 0.15f);
        path.moveTo(rect.left + width * 0.275f, rect.top + width * 0.45f);
        path.lineTo(rect.left + width * 0.475f, rect.top + width * 0.45f);
        path.lineTo(rect.left + width * 0.475f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.275f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.275f, rect.top + width * 0.45f);
        path.moveTo(rect.left + width * 0.5f, rect.top + height * 0.05f);
        path.lineTo(rect.left + width * 0.7f, rect.top + height * 0.05f);
        path.lineTo(rect.left + width * 0.7f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.5f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.5f, rect.top + height * 0.05f);
        path.moveTo(rect.left + width * 0.725f, rect.top + width * 0.35f);
        path.lineTo(rect.left + width * 0.925f, rect.top + width * 0.35f);
        path.lineTo(rect.left + width * 0.925f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.725f, rect.bottom - height * 0.08f);
        path.lineTo(rect.left + width * 0.725f, rect.top + width * 0.35f);
        return path;
    }

    /**
     * Traces one continuous outline of parallel vertical strokes joined by U-turns. Each cubicTo
     * puts both control points at the same vertical offset past its endpoints, which bows the
     * curve outward by three quarters of that offset. The outline starts at (left + w/60, top +
     * 0.25h), and the final curve returns to that same point.
     */
    public static Path buildPaperclipIcon(RectF rect) {
        Path path = new Path();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        path.moveTo(rect.left + width / 60, rect.top + height * 0.25f);
        path.lineTo(rect.left + width / 60, rect.bottom - height * 0.25f);
        // Bottom turn of the outermost stroke pair. For width 60 the control offset is 57 × 0.35 =
        // 19.95, so the curve dips about 15 units below bottom − 0.25h.
        path.cubicTo(rect.left + width / 60, rect.bottom - height * 0.25f + 57.0f * width / 60.0f * 0.35f,
                rect.right - width / 30.0f, rect.bottom - height * 0.25f + 57.0f * width / 60.0f * 0.35f,
                rect.right - width / 30.0f, rect.bottom - height * 0.25f);
        path.lineTo(rect.right - width / 30.0f, rect.top + height * 0.33f);
        // Top turns subtract their offset, so they bulge toward rect.top. This one spans 0.12 of
        // the width, the stroke spacing used between neighbouring strokes throughout.
        path.cubicTo(rect.right - width / 30.0f, rect.top + height * 0.33f - height / 15.0f * 0.5f, rect.right - width
                / 30.0f - width * 0.12f, rect.top + height * 0.33f - height / 15.0f * 0.5f, rect.right - width / 30.0f - width
                * 0.12f, rect.top + height * 0.33f);
        path.lineTo(rect.right - width / 30.0f - width * 0.12f, rect.bottom - height * 0.2f);
        path.cubicTo(rect.right - width / 30.0f - width * 0.12f, rect.bottom - height * 0.2f + (57.0f * width / 60.0f - 0.24f * width)
                * 0.25f, rect.left + width / 60 + width * 0.12f, rect.bottom - height * 0.2f + (57.0f * width / 60.0f - 0.24f * width)
                * 0.25f, rect.left + width / 60 + width * 0.12f, rect.bottom - height * 0.2f);
        path.lineTo(rect.left + width / 60 + width * 0.12f, rect.top + height * 0.2f);
        path.cubicTo(rect.left + width / 60 + width * 0.12f, rect.top + height * 0.2f - (11.0f * width / 12.0f - 0.36f * width)
                * 0.25f, rect.right - width / 15.0f - 0.24f * width, rect.top + height * 0.2f - (11.0f * width / 12.0f - 0.36f * width)
                * 0.25f, rect.right - width / 15.0f - 0.24f * width, rect.top + height * 0.2f);
        path.lineTo(rect.right - width / 15.0f - 0.24f * width, rect.bottom - height * 0.25f);
        path.cubicTo(rect.right - width / 15.0f - 0.24f * width, rect.bottom - height * 0.25f + (14.0f * width / 15.0f - 0.53f * width)
                * 0.25f, rect.left + 0.29f * width, rect.bottom - height * 0.25f + (14.0f * width / 15.0f - 0.53f * width)
                * 0.25f, rect.left + 0.29f * width, rect.bottom - height * 0.25f);
        path.lineTo(rect.left + 0.29f * width, rect.top + height * 0.33f);
        path.cubicTo(rect.left + 0.29f * width, rect.top + height * 0.33f - width * 0.12f * 0.35f, rect.left + 0.17f * width,
                rect.top + height * 0.33f - width * 0.12f * 0.35f, rect.left + 0.17f * width, rect.top + height * 0.33f);
        path.lineTo(rect.left + 0.17f * width, rect.bottom - height * 0.3f);
        path.cubicTo(rect.left + 0.17f * width, rect.bottom - height * 0.3f + 0.6433333f * width * 0.35f,
                rect.right - width / 15.0f - width * 0.12f, rect.bottom - height * 0.3f + 0.6433333f * width
                        * 0.35f, rect.right - width / 15.0f - width * 0.12f, rect.bottom - height * 0.3f);
        path.lineTo(rect.right - width / 15.0f - width * 0.12f, rect.top + height * 0.25f);
        // The closing curve bends toward rect.top and lands back on the starting point, which
        // shuts the outline without close().
        path.cubicTo(rect.right - width / 15.0f - width * 0.12f, rect.top + height * 0.25f - 0.35f * width
                * 0.7966667f, rect.left + width / 60, rect.top + height * 0.25f - 0.35f * width
                * 0.7966667f, rect.left + width / 60, rect.top + height * 0.25f);
        return path;
    }

    /**
     * Made of three subpaths. The first is a trapezoid top, 0.25w–0.75w wide at 0.1h and narrowing
     * to 0.4w–0.6w at 0.23h, with a neck running down to 0.5h. The second is a base that flares
     * from the neck out to 0.15w–0.85w at 0.65h. The third is a single centre line from 0.65h down
     * to 0.1h above the bottom.
     */
    public static Path buildPushPinIcon(RectF rect) {
        Path path = new Path();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        path.moveTo(rect.left + width * 0.25f, rect.top + height * 0.1f);
        path.lineTo(rect.left + width * 0.4f, rect.top + height * 0.23f);
        path.lineTo(rect.left + width * 0.4f, rect.top + height * 0.5f);
        // Small arc across the bottom of the neck. Its control offset of 0.04 × width lifts the
        // middle by 0.03 × width, for example 3 units on a 100-wide rect.
        path.cubicTo(rect.left + width * 0.4f, rect.top + height * 0.5f - 0.04f * width, rect.left + width * 0.6f, rect.top
                + height * 0.5f - 0.04f * width, rect.left + width * 0.6f, rect.top + height * 0.5f);
        path.lineTo(rect.left + width * 0.6f, rect.top + height * 0.23f);
        path.lineTo(rect.right - width * 0.25f, rect.top + height * 0.1f);
        path.lineTo(rect.left + width * 0.25f, rect.top + height * 0.1f);
        // Re-traces the first slanted edge and then draws the crossbar at 0.23h, which separates
        // the wide top from the neck.
        path.lineTo(rect.left + width * 0.4f, rect.top + height * 0.23f);
        path.lineTo(rect.left + width * 0.6f, rect.top + height * 0.23f);
        path.moveTo(rect.left + width * 0.4f, rect.top + height * 0.5f);
        path.cubicTo(rect.left + width * 0.4f - 0.25f * width * 0.4f, rect.top + height * 0.5f, rect.left + width * 0.15f,
                rect.top + height * 0.65f - 0.15f * height * 0.4f, rect.left + width * 0.15f, rect.top + height * 0.65f);
        path.lineTo(rect.right - width * 0.15f, rect.top + height * 0.65f);
        path.cubicTo(rect.right - width * 0.15f, rect.top + height * 0.65f - 0.15f * height * 0.4f, rect.left + width * 0.6f
                + 0.25f * width * 0.4f, rect.top + height * 0.5f, rect.left + width * 0.6f, rect.top + height * 0.5f);
        // Repeats the neck arc in reverse, so this second subpath ends back at its start point
        // (0.4w, 0.5h).
        path.cubicTo(rect.left + width * 0.6f, rect.top + height * 0.5f - 0.04f * width, rect.left + width * 0.4f, rect.top
                + height * 0.5f - 0.04f * width, rect.left + width * 0.4f, rect.top + height * 0.5f);
        path.moveTo(rect.left + width * 0.5f, rect.top + height * 0.65f);
        path.lineTo(rect.left + width * 0.5f, rect.bottom - height * 0.1f);
        return path;
    }

    /**
     * The first subpath outlines a page spanning 0.1 to 0.9 of the width and height, with its
     * top-left corner cut diagonally from (0.4w, 0.1h) to (0.1w, 0.5h). The last three subpaths
     * are separate horizontal lines from 0.4w to 0.8w at 0.3h, 0.5h and 0.7h. For a 100 x 100 rect
     * at the origin those lines run from x = 40 to 80 at y = 30, 50 and 70.
     */
    public static Path buildListIcon(RectF rect) {
        Path path = new Path();
        float width = rect.right - rect.left;
        float height = rect.bottom - rect.top;
        path.moveTo(rect.left + width * 0.4f, rect.top + height * 0.1f);
        path.lineTo(rect.left + width * 0.1f, rect.top + height * 0.5f);
        path.lineTo(rect.left + width * 0.1f, rect.bottom - height * 0.1f);
        path.lineTo(rect.right - width * 0.1f, rect.bottom - height * 0.1f);
        path.lineTo(rect.right - width * 0.1f, rect.top + height * 0.1f);
        path.lineTo(rect.left + width * 0.4f, rect.top + height * 0.1f);
        path.moveTo(rect.left + width * 0.4f, rect.top + height * 0.3f);
        path.lineTo(rect.right - width * 0.2f, rect.top + height * 0.3f);
        path.moveTo(rect.left + width * 0.4f, rect.top + height * 0.5f);
        path.lineTo(rect.right - width * 0.2f, rect.top + height * 0.5f);
        path.moveTo(rect.left + width * 0.4f, rect.top + height * 0.7f);
        path.lineTo(rect.right - width * 0.2f, height * 0.7f + rect.top);
        return path;
    }
}
