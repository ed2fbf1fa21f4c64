package com.velronia.commons.util.logging;

/**
 * An interface for viewers to display PerformanceInfo.
 *
 * @see com.velronia.commons.util.logging.PerformanceInfo
 * @see com.velronia.commons.util.logging.PerformanceRecordAppender
 */
public interface RecordViewer
{
    /**
     * Display the individual PerformanceInfo.
     * @param info Represents one set of start time., end time, type, etc. of a transaction.
     */
    void display(PerformanceInfo info);
}
