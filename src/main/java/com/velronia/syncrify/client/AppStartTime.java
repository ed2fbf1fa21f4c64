package com.velronia.syncrify.client;

/**
 * This is a singleton class that holds the time when application was started.
 *
 */
public class AppStartTime {
	static private AppStartTime instance = null;
	private AppStartTime() { }
	
	/**
	 * Set once when the class is loaded, so the value does not depend on when getInstance is first
	 * called.
	 */
	private static long startTime = System.currentTimeMillis();
	
	public static AppStartTime getInstance() {
		if (instance == null)
			instance = new AppStartTime();
		return instance;
	}
	
	public long getStartTime() { return startTime; }
}
