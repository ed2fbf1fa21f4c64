/*
 * Writes a new maximum heap size, in megabytes, into four places: the vmParams server property,
 * config/wrapper.conf, run.bat and run.sh. For each one the text is read, the old size is replaced
 * using a regular expression, and the text is written back. modifyMaxMemoryTo runs these steps in
 * that order, and each step reports its own result. Failures are only logged. The paths are
 * relative, so they resolve against the working directory of the process.
 */
package com.velronia.sradef.servlet.helper;

import config.ServerProperties;

import app.server.AppException;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import util.FileUtils;

public class MaxMemModifier
{
    /**
     * The result is always true, whatever the steps report, so failures show up only in the log.
     * The results of both script updates are ignored.
     */
    public boolean modifyMaxMemoryTo(int newSize)
    {
        // First update the config properties
        if(!updateConfig(newSize))
        {
            LoggingFW.log(40000, 
                          this, 
                          "Unable to save VMParams in Xeams.xml file");
        }
        
        if(!updateWrapperConf(newSize))
        {
            LoggingFW.log(40000, 
                          this, 
                          "Unable to save wrapper.conf file for memory update");
        }
        
        // Now update the run scripts
        updateBatchFiles("run.bat", newSize);
        updateBatchFiles("run.sh",  newSize);
        
        return true;
    }
    
    /**
     * If the file is missing, this returns false and changes nothing. Only text of the form -Xmx,
     * one to five digits, then m is replaced, and every match is replaced. For example, -Xmx512m
     * with newSize 2048 becomes -Xmx2048m, while -Xmx2g and -Xmx123456m do not match and stay as
     * they are.
     */
    private boolean updateBatchFiles(String fileName, int newSize)
    {
        try
        {
            File file = new File(fileName);
            if(!file.exists())
            {
                LoggingFW.log(20000, 
                              this, 
                              "File " + fileName + " not found");
                return false;
            }
            
            String wrapperConf =  FileUtils.readFile(file);
            wrapperConf = wrapperConf.replaceAll("-Xmx[0-9]{1,5}m", 
                                                 "-Xmx" + newSize + "m");
            FileUtils.writeFile(file, wrapperConf);
            return true;
        }
        catch(FileNotFoundException ex)
        {
            LoggingFW.log(30000, 
                          this, 
                          "wrapper.conf file not found in the config directory");
            return false;
        }
        catch(IOException ex)
        {
            LoggingFW.log(40000, 
                          this,
                          ex.getMessage(),
                          ex);
            return false;
        }
    }
    
    /**
     * save() runs even when setString threw, and its result is what this method returns.
     */
    private boolean updateConfig(int newSize)
    {
       String vmParams = 
            ServerProperties.getInstance().getValue("vmParams");
       vmParams = vmParams.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m");
       LoggingFW.log(20000, 
                     this, 
                     "Changing VM Params to " + vmParams);
       try
       {
          ServerProperties.getInstance().setString("vmParams", vmParams);
       }
       catch(AppException ex)
       {
           LoggingFW.log(40000, 
                     this, 
                     ex.getMessage(),
                     ex);
       }
       return ServerProperties.getInstance().save();
    }
    
    private boolean updateWrapperConf(int newSize)
    {
        try
        {
            String wrapperConf =  
                FileUtils.readFile("config/wrapper.conf");
            File backupConf = 
                new File("config/wrapper.backup");
            // The backup is written only if none exists yet. It therefore keeps the contents from
            // before the first change, and later calls leave it alone.
            if( ! backupConf.exists() )
            {
                FileUtils.writeFile(backupConf, wrapperConf);
            }
            
            wrapperConf = wrapperConf.replaceAll("wrapper.java.maxmemory=[0-9]{1,5}", 
                                                 "wrapper.java.maxmemory=" + newSize);
            FileUtils.writeFile(new File("config/wrapper.conf"), wrapperConf);

            return true;
        }
        catch(FileNotFoundException ex)
        {
            LoggingFW.log(30000, 
                          this, 
                          "wrapper.conf file not found in the config directory");
            return false;
        }
        catch(IOException ex)
        {
            LoggingFW.log(40000, 
                          this,
                          ex.getMessage(),
                          ex);
            return false;
        }
    }
}
