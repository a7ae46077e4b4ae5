package com.ralderia.event;

/** Receives the home screen's UI events; the home screen keeps the one it is given. */
public interface UiEventListener {
}
