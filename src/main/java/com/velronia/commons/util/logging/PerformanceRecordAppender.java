package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A Log4J Appender that parses comma delimited performance records and sends them to a RecordViewer.
 *
 * @see com.velronia.commons.util.logging.PerformanceInfo
 * @see com.velronia.commons.util.logging.RecordViewer
 */
public class PerformanceRecordAppender extends AppenderSkeleton
{
    /**
     * The viewer that displays the performance details
     */
    RecordViewer viewer;

    public PerformanceRecordAppender(RecordViewer viewer)
    {
        this.viewer = viewer;
    }

    protected void append(LoggingEvent loggingEvent)
    {
        viewer.display(parseRecord(loggingEvent.getRenderedMessage()));
    }

    /**
     * Columns used: 0 identifier, 1 start, 2 end, 4 transaction id, 5 and 6 constructor values, 8
     * server. Fewer than seven commas, or a non-numeric column 1, 2, 5 or 6, throws
     * NumberFormatException.
     */
    private PerformanceInfo parseRecord(String recordStr)
    {
        String[] tempResult = new String[10]; // at most 10 leading columns; the rest stays in tempBuf
        StringBuffer tempBuf = new StringBuffer(512);
        int curIndex = 0;
        for(int i=0; i<recordStr.length(); i++)
        {
            // After ten columns are filled, further commas stay in the trailing text, so the
            // details may contain commas.
            if(recordStr.charAt(i) == ',' && curIndex < 10)
            {
                tempResult[curIndex] = tempBuf.toString().trim();
                curIndex++;
                tempBuf.setLength(0);
            } else tempBuf.append(recordStr.charAt(i));   
        }
        
        PerformanceInfo sentInfo = new PerformanceInfo(Integer.parseInt(tempResult[5]), Long.parseLong(tempResult[6]));
        sentInfo.setServerIdentifier(tempResult[8]);
        // The text after the last split comma, not a numbered column, becomes details and
        // description.
        sentInfo.setDetails(tempBuf.toString().trim());
        sentInfo.setServerName(tempResult[8]);
        sentInfo.setDescription(tempBuf.toString().trim());
        sentInfo.setIdentifier(tempResult[0]);
        sentInfo.setTransactionId(tempResult[4]);
        sentInfo.setStartTime(Long.parseLong(tempResult[1]));
        sentInfo.setEndTime(Long.parseLong(tempResult[2]));
        return sentInfo;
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
