package com.ralderia.app.logger;

/**
 * Where AppLogger sends its entries. Both methods return the value logcat returned, or 0 when
 * nothing was written.
 */
interface LogSink
{
    int log(String tag, Throwable exception, AppLoggerLevel level, String message);

    /**
     * Logs at Info level, adding the calling class and method to the message.
     */
    int logInfo(String tag, Throwable exception, String message);
}
