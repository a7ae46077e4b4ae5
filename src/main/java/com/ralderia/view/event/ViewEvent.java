package com.ralderia.view.event;

/** An event of the reader's views, sent to DocumentListener2.onViewEvent. */
public class ViewEvent {
}
