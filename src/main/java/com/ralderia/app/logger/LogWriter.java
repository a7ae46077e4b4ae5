package com.ralderia.app.logger;

/**
 * Receives every entry that DefaultLogger lets through, before it goes to logcat.
 */
public interface LogWriter
{
    void write(AppLoggerLevel level, String message);
}
