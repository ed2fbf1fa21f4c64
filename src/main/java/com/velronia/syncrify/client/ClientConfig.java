package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's start-up configuration, read from {@code <configFolder>/ClientConfig.xml}
 * (a java.util.Properties XML file): {@code port}, the loopback command port (default
 * 5801), and {@code jvmPath}, the JVM used to relaunch the client.
 */
public class ClientConfig {
	/**
	 * Created on first getInstance; the file is read once, so later edits to it are not seen by
	 * this instance.
	 */
	private static ClientConfig instance;
	private final Properties values = new Properties();

	public static synchronized ClientConfig getInstance() {
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}

	private ClientConfig() {
		// A missing file leaves every value at its default, and so does an unreadable one, after
		// logging.
		File file = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "ClientConfig.xml");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.loadFromXML(in);
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
			}
		}
	}

	public int getPort() {
		try {
			// A missing or non-numeric port falls back to 5801; any other integer is returned as
			// is.
			return Integer.parseInt(values.getProperty("port", "5801"));
		} catch (NumberFormatException e) {
			return 5801;
		}
	}

	/** @return the configured JVM path, or null. */
	public String getJvmPath() {
		// An empty value counts as unset, so callers get null rather than an empty path.
		String path = values.getProperty("jvmPath", "");
		return path.isEmpty() ? null : path;
	}
}
