package com.velronia.syncrify.util;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ReportSettings;

/**
 * Sets the client up once per JVM: the environment (which loads client.properties into
 * the system properties) and the client settings.
 */
public class AppInitializer {
	/**
	 * synchronized so two threads cannot run the setup at once. The environment is created before
	 * the settings.
	 */
	public static synchronized void initialize() {
		ClientEnvironment.getInstance();
		ReportSettings.getInstance();
	}
}
