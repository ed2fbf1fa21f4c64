package com.velronia.syncrify.client;

import java.util.Hashtable;

/**
 * Singleton holding a table of global settings shared across profile processing.
 */
public class SettingsCache {
	
	private static SettingsCache instance = null;
	
	/**
	 * A Hashtable rejects null keys and values. getCache returns this same table, so every caller
	 * reads and changes shared state.
	 */
	private Hashtable<String, String> cache;
	
	private SettingsCache() {
		cache = new Hashtable<String, String>();
	}
	
	public static SettingsCache getInstance() {
		if ( instance == null ) {
			instance = new SettingsCache();
	    }		
		return instance;
	}
	
	public Hashtable<String, String >getCache() {
		return cache;
	}
}
