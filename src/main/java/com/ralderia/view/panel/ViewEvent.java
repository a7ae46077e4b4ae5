package com.ralderia.view.panel;

/** A tab of the reader's panel: its type (its place among the tabs) and whether it is the selected one. */
public interface ViewEvent {
    int getType();

    boolean isSelected();
}
