/*
 * Static logging front end: each public method first checks LogConfig.isLogEnabled() and does
 * nothing when it is false, returning 0 where it returns an int. Otherwise it hands the tag, level
 * and message to the shared LogSink delegate. The delegate filters and records the entry, then
 * calls back into the protected log overload, which writes to Android logcat through
 * android.util.Log. logStart and logEnd send fixed "Start" and "End" messages through logInfo, so
 * the sink can add the class and method they were called from.
 */
package com.ralderia.app.logger;

import android.util.Log;

public class AppLogger
{
    /**
     * Bound once, when the class is first used; fetching it builds the DefaultLogger singleton at
     * that point.
     */
    private static LogSink delegate = DefaultLogger.getInstance();

    public static void logStart(String tag)
    {
        if ( !LogConfig.isLogEnabled() )
            return;

        delegate.logInfo(tag, null, "Start");
    }

    public static void logEnd(String tag)
    {
        if ( !LogConfig.isLogEnabled() )
            return;

        delegate.logInfo(tag, null, "End");
    }

    public static int info(String tag, String message)
    {
        if ( !LogConfig.isLogEnabled() )
            return 0;

        return delegate.log(tag, null, AppLoggerLevel.Info, message);
    }

    
    public static int warn(String tag, String message)
    {
        if ( !LogConfig.isLogEnabled() )
            return 0;

        return delegate.log(tag, null, AppLoggerLevel.Warn, message);
    }

    public static int debug(String tag, String message)
    {
        if ( !LogConfig.isLogEnabled() )
            return 0;

        return delegate.log(tag, null, AppLoggerLevel.Debug, message);
    }

    public static int log(String tag, String message)
    {
        // Plain log messages are recorded at Debug level.
        return debug(tag, message);
    }

    public static int error(String tag, String message)
    {
        if ( !LogConfig.isLogEnabled() )
            return 0;

        return delegate.log(tag, null, AppLoggerLevel.Error, message);
    }

    protected static int log(String tag, AppLoggerLevel level, Throwable exception, String message)
    {
        // Null tags and tags longer than 23 characters are dropped with result 0, before any Log
        // call is made.
        if ( null == tag || tag.length() > 23 )
            return 0;

        int result = 0;

        switch ( level )
        {
        case Verbose:

            // isLoggable returns true for every tag and level, so each case only chooses the Log
            // method and whether to pass the throwable.
            if ( isLoggable(tag, Log.VERBOSE) )
                result = exception == null ? Log.v(tag, message) : Log.v(tag, message, exception);

            break;
        case Info:

            if ( isLoggable(tag, Log.INFO) )
                result = exception == null ? Log.i(tag, message) : Log.i(tag, message, exception);

            break;
        case Debug:
            if ( isLoggable(tag, Log.DEBUG) )
                result = exception == null ? Log.d(tag, message) : Log.d(tag, message, exception);

            break;
        case Warn:
            if ( isLoggable(tag, Log.WARN) )
                result = exception == null ? Log.w(tag, message) : Log.w(tag, message, exception);

            break;
        case Error:
            if ( isLoggable(tag, Log.ERROR) )
                result = exception == null ? Log.e(tag, message) : Log.e(tag, message, exception);

            break;
        case Assert:
            if ( isLoggable(tag, Log.ASSERT) )
                result = exception == null ? Log.wtf(tag, message) : Log.wtf(tag, message, exception);

            break;
        default:
            break;
        }

        return result;
    }

    private static boolean isLoggable(String tag, int level)
    {
        return true;
    }
}
