package com.ralderia.event;

/** Posted on the EventBus once the speech data files are in place on the storage. */
public class SpeechDataReadyEvent {
}
