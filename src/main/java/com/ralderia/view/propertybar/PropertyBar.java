package com.ralderia.view.propertybar;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The reader's floating bar near a selection or a tool button. It shows either menu items (each
 * reported by id to the PropertyBarListener) or the properties of a tool or annotation (colour 1,
 * opacity 2, line width 4, icon type 64; a custom colour is reported as 128) whose changes go to
 * the PropertyChangeListener. Rects are in the document view's coordinates.
 */
public interface PropertyBar {
    /** The colours offered, as Android colours. */
    int[] COLORS = { 0xFFFF9F40, 0xFFFFFF00, 0xFF00CC00, 0xFF1A9FFF, 0xFFFF0000, 0xFF993399, 0xFF000000, 0xFFFFFFFF };
    /** The opacities offered, in percent. */
    int[] OPACITIES = { 25, 50, 75, 100 };

    long PROPERTY_COLOR = 1L;
    long PROPERTY_OPACITY = 2L;
    long PROPERTY_LINEWIDTH = 4L;
    long PROPERTY_ICONTYPE = 64L;
    long PROPERTY_CUSTOMCOLOR = 128L;

    interface PropertyChangeListener {
        void onValueChanged(long property, int value);

        void onValueChanged(long property, float value);

        void onValueChanged(long property, String value);
    }

    interface PropertyBarListener {
        void onItemClick(int id);
    }

    void setItems(ArrayList<Integer> itemIds);

    /** The text of a menu item whose id has no string of its own (a plug-in's pin kind). */
    void setItemText(int id, String text);

    void setMenuItems(ArrayList<Integer> itemIds);

    void setListener(PropertyBarListener listener);

    void setPropertyBarListener(PropertyBarListener listener);

    void setPropertyChangeListener(PropertyChangeListener listener);

    void setColors(int[] colors);

    /** The value shown for a property. */
    void setProperty(long property, int value);

    /** The properties shown: the bits of PROPERTY_*. */
    void setProperties(long properties);

    void setArrowVisible(boolean visible);

    void show(RectF rect);

    void show(RectF rect, boolean showArrow);

    void update(RectF rect);

    boolean isShowing();

    void setVisible(boolean visible);

    void dismiss();

    /** Shown at the rect, placed within a page of the given size. */
    default void show(RectF rect, float pageWidth, float pageHeight, boolean showArrow) {
        show(rect, showArrow);
    }

    default void update(RectF rect, float pageWidth, float pageHeight, boolean showArrow) {
        update(rect);
    }

    default void setPropertyFlags(long properties) {
        setProperties(properties);
    }
}
