package com.ralderia.app.logger;

/**
 * Holds the writer that log entries are redirected to. LoggerSetup installs it.
 */
public class LogWriterProvider
{
    private static LogWriter writer;

    public static LogWriter getWriter()
    {
        return writer;
    }

    static void setWriter(LogWriter logWriter)
    {
        writer = logWriter;
    }
}
