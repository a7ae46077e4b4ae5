/*
 * Default LogSink: it checks each entry against a minimum level, writes it to the LogWriter from
 * LogWriterProvider, then echoes it to logcat through AppLogger's protected log overload. logInfo
 * also reads the current thread's stack and appends the class and method of a frame further up the
 * call chain. The holder class builds a single instance lazily, and the constructor sets up the
 * config before it runs LoggerSetup.init().
 */
package com.ralderia.app.logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The default logger.
 */
class DefaultLogger implements LogSink
{
    private LogConfig config;
    private AppLoggerLevel minLevel;

    private DefaultLogger()
    {
        this.initConfig();

        LoggerSetup.init();
    }

    public static LogSink getInstance()
    {
        return DefaultLogger.InstanceHolder.INSTANCE;
    }

    private void initConfig()
    {
        minLevel = AppLoggerLevel.Verbose;
        // The minimum level is fixed at Verbose here. log and logInfo compare enum ordinals
        // against it, so an entry passes when its level's ordinal is at least Verbose's.
        config = new LogConfig(minLevel);
    }

    @Override
    public int log(String tag, Throwable exception, AppLoggerLevel level, String message)
    {
        if ( config.getMinLevel().ordinal() <= level.ordinal() )
            return this.dispatch(tag, exception, level, message);
        else
            return 0;
    }

    private int dispatch(String tag, Throwable exception, AppLoggerLevel level, String message)
    {
        // Redirect logs
        LogWriter writer = LogWriterProvider.getWriter();
        if ( exception == null )
        {
            writer.write(level, message);
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Message: " + message + "\n");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            exception.printStackTrace(new PrintStream(outputStream));

            // This value stays if the UTF-8 conversion throws, so the written entry still has a
            // StackTrace line.
            String info = "Unavailable";
            try
            {
                info = outputStream.toString("UTF-8");
            }
            catch (Exception e)
            {
            }

            sb.append("StackTrace: " + info + "\n");
            writer.write(level, sb.toString());
        }

        // Display in logcat.
        return AppLogger.log(tag, level, exception, tag + ": " + message);
    }

    /**
     * @see LogSink#logInfo(String, Throwable, String)
     */
    @Override
    public int logInfo(String tag, Throwable exception, String message)
    {
        if ( config.getMinLevel().ordinal() <= AppLoggerLevel.Info.ordinal() )
        {
            // Log stack information.
            Thread thread = Thread.currentThread();
            // Frame 4 is read at a fixed depth. It names the intended origin only when this method
            // is reached through the same number of wrapper calls as from AppLogger.logStart or
            // logEnd. If the stack is too shallow, the method returns 0 and logs nothing.
            if ( thread != null && thread.getStackTrace().length > 4 )
            {
                StackTraceElement element = thread.getStackTrace()[4];
                if ( element != null )
                {
                    StringBuilder sb = new StringBuilder();

                    if ( message != null )
                        sb.append(message).append(" ");

                    sb.append("from class:").append(element.getClassName() + " ").append("from method:").append(element.getMethodName() + " ");

                    return dispatch(tag, exception, AppLoggerLevel.Info, sb.toString());
                }
            }
        }

        return 0;
    }

    private static class InstanceHolder
    {
        private static final DefaultLogger INSTANCE = new DefaultLogger();
    }
}
