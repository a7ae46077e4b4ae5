package com.ralderia.app.logger;

/**
 * Log levels, declared from least to most severe: DefaultLogger compares ordinals.
 */
public enum AppLoggerLevel
{
    Verbose,
    Debug,
    Info,
    Warn,
    Error,
    Assert
}
