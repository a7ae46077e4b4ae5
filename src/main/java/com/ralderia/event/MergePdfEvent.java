package com.ralderia.event;

/** Posted on the EventBus to ask the local files module to merge PDFs in its current folder. */
public class MergePdfEvent {
}
