package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A layout that writes the event date followed by the PerformanceInfo summary.
 *
 * @see com.velronia.commons.util.logging.PerformanceInfo
 */
public class PerformanceLayout extends PatternLayout
{
    /**
     * Added by hand because the "%d" pattern ends without a newline.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Uses a pattern that only prints the date.
     */
    public PerformanceLayout()
    {
        super("%d");
    }

    public String format(LoggingEvent lEvent)
    {
        String result = super.format(lEvent);
        // Other messages still get the date prefix and their rendered text, so one appender can
        // take mixed events.
        if(!(lEvent.getMessage() instanceof PerformanceInfo)) // Not a performance log
        {
            return result + " " + lEvent.getRenderedMessage()+lineSeparator;
        }

        PerformanceInfo anInfo = (PerformanceInfo) lEvent.getMessage();
        return result + " - [PERFORMANCE] " + anInfo.getSummary()+lineSeparator;
    }
}
