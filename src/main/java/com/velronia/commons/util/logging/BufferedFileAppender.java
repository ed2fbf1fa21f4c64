package com.velronia.commons.util.logging;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

import util.FileUtils;

/**
 * Retains the contents in a buffer and when called upon, saves the contents to a file
 */
public class BufferedFileAppender extends AppenderSkeleton 
{
    private Layout layout; 
    private File   file;
    StringBuffer   buffer = new StringBuffer(); // Discarded once it grows beyond 20 MB
    
    /**
     * Inserts the current time in milliseconds before the extension of the filename
     * @param layout
     * @param filename
     */
    public BufferedFileAppender(Layout layout, String filename)
    {
        super();
        this.layout = layout;
        
        // A name with no dot, or only a leading dot, is kept unchanged; "app.log" becomes
        // "app_<millis>.log".
        int lastDot = filename.lastIndexOf('.');
        if(lastDot > 0) {
            String modifiedFileName = filename.substring(0, lastDot)+"_"+System.currentTimeMillis()+filename.substring(lastDot);
            this.file = new File(modifiedFileName);
        } else this.file = new File(filename);
    }
    
    public void close()
    {
        flush();
    }
    
    public void flush()
    {
        // Swapping in a fresh buffer before writing lets later events collect apart from the text
        // being saved.
        StringBuffer oldBuffer = buffer;
        buffer = new StringBuffer();
        FileUtils.writeFile(this.file, oldBuffer.toString(), "UTF-8");
    }

    public boolean requiresLayout() 
    {
        return false;
    }

    protected void append(LoggingEvent le)
    {
        // The limit counts characters, not bytes: 20*1024*1024 = 20,971,520.
        if(buffer.length() > 20*1024*1024l) buffer = new StringBuffer();
        
        buffer.append(this.layout.format(le));
    }
}
