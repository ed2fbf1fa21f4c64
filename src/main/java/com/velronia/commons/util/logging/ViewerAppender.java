package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import util.FileUtils;

/**
 * A Log4J Appender for GUI views. Each logging event is added to the LogViewer.
 *
 * @see com.velronia.commons.util.logging.LogViewer
 */
public class ViewerAppender extends AppenderSkeleton
{
    /**
     * The viewer that displays the log entries
     */
    private LogViewer viewer;

    /**
     * Constructor. Entries are passed to the given viewer.
     */
    public ViewerAppender(LogViewer viewer)
    {
        // The viewer is called on the logging thread; LogViewer asks GUI implementors to be
        // thread-safe.
        this.viewer = viewer;
    }

    protected void append(LoggingEvent lEvent)
    {
        // Any failure building or adding the entry, such as a null message, is dropped so the
        // logging call continues.
        try {
            this.viewer.addEntry(
                lEvent.getLevel().toString()+": "+
                FileUtils.formatTime(lEvent.timeStamp)+" - "+
                lEvent.getMessage().toString(), lEvent.getLoggerName(), lEvent.getLevel().toInt());
        } catch (Exception e) {
            
        }
    }

    /*
     * No need for layout
     * @see org.apache.log4j.Appender#requiresLayout()
     */
    public boolean requiresLayout()
    {
        return false;
    }

    /*
     * Nothing to do here
     * @see org.apache.log4j.Appender#close()
     */
    public void close()
    {
        // Nothing to do
    }
}
