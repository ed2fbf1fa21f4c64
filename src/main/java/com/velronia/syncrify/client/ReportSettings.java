package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The client's options (viewer, reports, proxy, threads, ...), kept in
 * {@code <configFolder>/ReportSettings.xml}.
 */
public class ReportSettings {
	public static final int REMOTE_CONTROL_DISABLED = 0;
	public static final int REMOTE_CONTROL_ENABLED = 1;

	/**
	 * Read once on first use; setters change only memory until save is called.
	 */
	private static ReportSettings instance;
	private final Properties values = new Properties();

	public static synchronized ReportSettings getInstance() {
		if (instance == null) {
			instance = new ReportSettings();
		}
		return instance;
	}

	private ReportSettings() {
		File file = getFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				values.loadFromXML(in);
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
			}
		}
	}

	private File getFile() {
		return new File(ClientEnvironment.getInstance().getConfigFolderPath(), "ReportSettings.xml");
	}

	public boolean save() {
		File file = getFile();
		// Creates the config folder on the first save; if that fails, opening the file below fails
		// and is logged.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Writes every key and replaces the whole file.
			values.storeToXML(out, "Syncrify client settings");
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to save " + file + ". " + e.getMessage());
			return false;
		}
	}

	private String get(String key, String def) {
		return values.getProperty(key, def);
	}

	private void set(String key, Object value) {
		// null is stored as an empty string because Properties rejects nulls; get then returns ""
		// rather than its default.
		values.setProperty(key, value == null ? "" : value.toString());
	}

	private boolean getBool(String key) {
		// Anything except "true", in any case, reads as false.
		return Boolean.parseBoolean(values.getProperty(key, "false"));
	}

	private int getInt(String key, int def) {
		try {
			// A missing key makes parseInt(null) throw, so it gives def, the same as a non-number.
			return Integer.parseInt(values.getProperty(key));
		} catch (Exception e) {
			return def;
		}
	}

	public String getFailureSubject() {
		return get("failureSubject", "");
	}

	public void setFailureSubject(String subject) {
		set("failureSubject", subject);
	}

	public String getSuccessSubject() {
		return get("successSubject", "");
	}

	public void setSuccessSubject(String subject) {
		set("successSubject", subject);
	}

	public String getSuccessWithErrorsSubject() {
		return get("successWithErrorsSubject", "");
	}

	public void setSuccessWithErrorsSubject(String subject) {
		set("successWithErrorsSubject", subject);
	}

	/** 2 the desktop window, 3 the web UI. */
	public int getViewerType() {
		// Defaults to 2, the desktop window.
		return getInt("viewerType", 2);
	}

	public void setViewerType(int viewerType) {
		set("viewerType", viewerType);
	}

	public boolean isSummarizedReports() {
		return getBool("summarizedReports");
	}

	public void setSummarizedReports(boolean b) {
		set("summarizedReports", b);
	}

	public boolean isGenerateManualEmail() {
		return getBool("generateManualEmail");
	}

	public void setGenerateManualEmail(boolean b) {
		set("generateManualEmail", b);
	}

	public boolean isDisableServerToClient() {
		return getBool("disableServerToClient");
	}

	public void setDisableServerToClient(boolean b) {
		set("disableServerToClient", b);
	}

	public int getRemoteControlMode() {
		return getInt("remoteControlMode", REMOTE_CONTROL_DISABLED);
	}

	public void setRemoteControlMode(int mode) {
		set("remoteControlMode", mode);
	}

	public boolean isMonitoringEnabled() {
		return getBool("monitoringEnabled");
	}

	public void setMonitoringEnabled(boolean b) {
		set("monitoringEnabled", b);
	}

	public String getTempFilePath() {
		return get("tempFilePath", "");
	}

	public void setTempFilePath(String path) {
		set("tempFilePath", path);
	}

	public int getMaxThreads() {
		// Defaults to 1; any integer stored in the file, including 0 or below, is returned as is.
		return getInt("maxThreads", 1);
	}

	public void setMaxThreads(int maxThreads) {
		set("maxThreads", maxThreads);
	}

	public String getProxyHost() {
		return get("proxyHost", "");
	}

	public void setProxyHost(String s) {
		set("proxyHost", s);
	}

	/**
	 * Kept as text; turning it into a number is left to the caller.
	 */
	public String getProxyPort() {
		return get("proxyPort", "");
	}

	public void setProxyPort(String s) {
		set("proxyPort", s);
	}

	public String getProxyUser() {
		return get("proxyUser", "");
	}

	public void setProxyUser(String s) {
		set("proxyUser", s);
	}

	public String getProxyPassword() {
		return get("proxyPassword", "");
	}

	public void setProxyPassword(String s) {
		set("proxyPassword", s);
	}
}
