package com.ralderia.view.panel;

import android.view.View;

/**
 * A tab of the reader's panel (annotations, outline, attachments...): its icon, the bar shown
 * above its content, its content and its type. onActivated runs when it becomes the shown tab,
 * onDeactivated when another one does or the panel closes.
 */
public class PanelTab implements ViewEvent {
    private final int icon;
    private final View topBar;
    private final View content;
    private final int type;
    boolean selected;

    public PanelTab(int icon, View topBar, View content, int type) {
        this.icon = icon;
        this.topBar = topBar;
        this.content = content;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public View getTopBar() {
        return topBar;
    }

    public View getContentView() {
        return content;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void onActivated() {
    }

    public void onDeactivated() {
    }
}
