/*
 * Keeps one shared map from folder File to FolderMonitor. addMonitor registers nothing and returns
 * null until setMonitoringEnabled(true) has been called.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MonitorRegistry {
	private static MonitorRegistry instance = null;
	public static MonitorRegistry getInstance() {
		if ( instance == null ) {
			instance = new MonitorRegistry();
		}
		return instance;
	}

	private Map<File, FolderMonitor> monitors = new Hashtable<File, FolderMonitor>();
	private boolean monitoringEnabled = false;

	private MonitorRegistry() {}

	public FolderMonitor addMonitor( File inputFile ) {
		if ( ! monitoringEnabled ) {
			return null;
		}

		FolderMonitor oneMonitor = new FolderMonitor();
		// Adding a File that is already present replaces its earlier monitor in the map.
		monitors.put( inputFile, oneMonitor );
		return oneMonitor;
	}

	public Iterator<FolderMonitor> getMonitors() {
		return monitors.values().iterator();
	}

	public void removeMonitor( File inputFile ) {
		monitors.remove( inputFile );
	}

	public void setMonitoringEnabled( boolean monitoringEnabled ) {
		this.monitoringEnabled = monitoringEnabled;
	}
}
