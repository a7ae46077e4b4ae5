package com.ralderia.read.common;

/** The module that reads text aloud, when the app has one. */
public interface TtsComponent {
    boolean isAvailable();

    void speak(String text);
}
