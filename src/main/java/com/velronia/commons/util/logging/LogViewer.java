package com.velronia.commons.util.logging;

/**
 * An interface for viewers to display Log4J categories.
 *
 * @see com.velronia.commons.util.logging.ViewerAppender
 */
public interface LogViewer
{
    /**
     * Display the individual log message.
     * <br>GUI implementors must ensure this is thread-safe.
     * @param msg Message to be displayed.
     * @param category The name of the log category.
     * @param priority The integer value of the log level.
     */
    void addEntry(String msg, String category, int priority);
}
