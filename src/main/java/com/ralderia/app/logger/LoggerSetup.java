package com.ralderia.app.logger;

/**
 * Sets up logging once: entries are redirected to the log file that FileLogger keeps, the level
 * written first and the message after it.
 */
public class LoggerSetup
{
    public static void init()
    {
        LogWriterProvider.setWriter(new LogWriter()
        {
            @Override
            public void write(AppLoggerLevel level, String message)
            {
                FileLogger.writeLog(level.name(), message);
            }
        });
    }
}
