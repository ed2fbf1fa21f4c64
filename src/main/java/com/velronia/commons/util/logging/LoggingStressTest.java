package com.velronia.commons.util.logging;

/**
 * Stress tests the logging framework by logging from several threads at once.
 */
public class LoggingStressTest 
{
    int threadCount;
    int iterations;
    int counter = 0;
    
    public LoggingStressTest(int threadCount, int iterations)
    {
        this.threadCount = threadCount;
        this.iterations  = iterations;
    }
    
    /**
     * Synchronized so each worker thread gets a distinct name: T_1, T_2 and so on.
     */
    private synchronized int nextCount()
    {
        counter++;
        return counter;
    }
    
    public void runTest()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                String tName = "T_"+nextCount();
                logThreadIterations(tName);
            }
        };
        
        // Starts at 1 because the calling thread runs one share itself, so threadCount 4 means
        // three new threads plus "Primary".
        for(int i=1; i<threadCount; i++)
            new Thread(task).start();
        
        logThreadIterations("Primary");
        
        try 
        {
            // Started threads are not joined; this pause is the only wait before the summary
            // entry.
            Thread.sleep(5000); // Sleep for 5 seconds
        } catch(InterruptedException e) {}
        
        LoggingFW.log(20000, this, "Completed "+iterations+" logs entries using "+threadCount+" threads.");
    }
    
    private void logThreadIterations(String threadName)
    {
        for(int i=0; i<iterations; i++)
        {
            LoggingFW.log(20000, this, "Thread name: "+threadName+", iteration: "+i);
            try 
            {
                Thread.sleep(1); // Sleep for 1ms
            } catch(InterruptedException e) {}
        }
    }
}
