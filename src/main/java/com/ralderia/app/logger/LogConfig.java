package com.ralderia.app.logger;

/**
 * Logging settings: the switch that AppLogger and FileLogger check first, and a sink's minimum
 * level.
 */
public class LogConfig
{
    private static boolean logEnabled = true;

    private final AppLoggerLevel minLevel;

    public LogConfig(AppLoggerLevel minLevel)
    {
        this.minLevel = minLevel;
    }

    public static boolean isLogEnabled()
    {
        return logEnabled;
    }

    public AppLoggerLevel getMinLevel()
    {
        return minLevel;
    }
}
