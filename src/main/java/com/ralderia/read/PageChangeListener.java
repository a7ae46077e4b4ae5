package com.ralderia.read;

/** The reader's current page or display mode changed. */
public interface PageChangeListener {
    default void onPageChanged(int oldIndex, int curIndex) {
    }

    default void onModeChanged(int oldMode, int newMode) {
    }
}
