package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import util.FileUtils;

/**
 * Singleton holding the client's throttling delay. When a positive delay
 * in milliseconds is set, throttle() sleeps for that long.
 */
public class ClientThrottler {
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ClientThrottler instance = null;	
	private int sleepTime = 0;	
	private ClientThrottler() {}	
	public static ClientThrottler getInstance() {
		if ( instance == null ) {
			instance = new ClientThrottler();
	    }		
		return instance;
	}
	
	public void throttle() {		
		// A zero or negative delay turns throttling off: no log line and no sleep.
		if ( sleepTime <= 0 ) return;
				
		LoggingFW.log(10000, "ClientThrottler", "Sleeping for " + sleepTime );
		
		FileUtils.sleep(sleepTime);
	}
	
	public void setThrottle(int sleepTime) {
		// Any value is stored, negatives included; only positive values are logged.
		this.sleepTime = sleepTime;
		
		if ( sleepTime > 0 )
			LoggingFW.log(20000, this, "Setting the client's throttling to " + sleepTime + " ms" );
	}
}
