package com.ralderia.app;

/** A part of the program that AppMain loads and AppContext finds by its name. */
public interface AppModule {
    String getName();

    boolean loadModule();

    boolean unloadModule();
}
