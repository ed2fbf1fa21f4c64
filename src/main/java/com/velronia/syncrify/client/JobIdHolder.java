/*
 * Lazily created singleton that stores one job id and turns it into a message prefix.
 */
package com.velronia.syncrify.client;

public class JobIdHolder {
	
	private static JobIdHolder instance = null;	
	private int jobId;
	
    public static JobIdHolder getInstance() {
        if ( instance == null ) {
        	instance = new JobIdHolder();
        }
        return instance;
    }
    
    private JobIdHolder() {
    	
    }
    
    public void setJobId(int jobId) {
    	this.jobId = jobId;
    }
    
    /**
     * An id of 42 gives "(Job#: 42) " with a trailing space, while an id of zero or below gives an
     * empty string.
     */
    public String getJobPrefix() {
    	if ( jobId > 0 )
    		return "(Job#: " + jobId + ") ";
    	return "";
    }

}
