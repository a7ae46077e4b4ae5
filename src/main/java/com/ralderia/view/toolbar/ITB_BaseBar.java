package com.ralderia.view.toolbar;

import com.ralderia.view.toolbar.imp.ToolbarButton;

/**
 * A toolbar: buttons are added to its left (or top) group, its centre, or its right (or bottom)
 * group.
 */
public interface ITB_BaseBar {
    enum TB_Position {
        Position_LT,
        Position_CENTER,
        Position_RB
    }

    void addItem(ToolbarButton item, TB_Position position);

    void removeItem(ToolbarButton item);
}
