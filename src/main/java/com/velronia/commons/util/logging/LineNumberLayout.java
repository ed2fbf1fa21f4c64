package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Based on a Stack Trace, identify the calling method's name, as well as the line number, and
 * put them in place of the first "$L" in the formatted output.
 */
public class LineNumberLayout extends PatternLayout
{
    public LineNumberLayout(String pattern)
    {
        super(pattern);
    }

    public LineNumberLayout()
    {
        super();
    }

    /*
     * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
     */
    public String format(LoggingEvent loggingEvent)
    {
        String result = super.format(loggingEvent);

        String cPattern = this.getConversionPattern();

        int lineIndex = cPattern.indexOf("$L");
        if(lineIndex > 0)
        {
        	int neededIndex = -1;

        	Throwable stack = new Throwable();
        	stack.fillInStackTrace();
            StackTraceElement stElement[] = stack.getStackTrace();
            // Scanning from the outermost frame stops at the outermost LoggingFW frame, so nested
            // LoggingFW calls still resolve to code outside it.
            for(int i = stElement.length-1; i>=0; i--)
            {
                if(stElement[i].getClassName().equals("com.velronia.commons.util.logging.LoggingFW"))
                {
                    neededIndex = i;
                    break;
                }
            }

            if(neededIndex > 0) // Found it. The next index has our info.
            {
    	        StringBuffer lBuf = new StringBuffer(100);
    	       	// The frame one step outward is the method that called LoggingFW, giving text such
    	       	// as "run(Line: 42)".
    	       	lBuf.append(stElement[neededIndex+1].getMethodName()).append("(Line: ");
    	        lBuf.append(stElement[neededIndex+1].getLineNumber()).append(")");

    	        // replaceFirst reads '$' in the replacement as a group reference, so such text
    	        // could throw instead of appearing literally.
    	        if(lBuf.toString().indexOf("$") == -1) // Only replace if the text holds no '$'
    	        	result = result.replaceFirst("\\$L",lBuf.toString());
            }
        }

        return(result);
    }
}
