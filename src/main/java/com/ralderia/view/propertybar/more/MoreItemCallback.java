package com.ralderia.view.propertybar.more;

import com.ralderia.app.AppContext;
import com.ralderia.doc.Tool;

/** An item of the reader's more bar: its type (also its tag) and what a click on it does. */
public interface MoreItemCallback {
    void onItemClick(int itemType);

    int getItemType();

    /** The item's tool, whose own label and icon the bar shows; null for an item that is no tool. */
    default Tool getTool() {
        return null;
    }

    /** The item of an annotation tool: a click makes the tool the current one. */
    static MoreItemCallback forTool(final Tool tool, final int itemType) {
        return new MoreItemCallback() {
            @Override
            public void onItemClick(int type) {
                AppContext.getInstance().getReaderManager().getToolManager().setCurrentTool(tool);
            }

            @Override
            public int getItemType() {
                return itemType;
            }

            @Override
            public Tool getTool() {
                return tool;
            }
        };
    }
}
