package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.plugin.PluginDescriptor;

/**
 * Settings of a pre/post script plugin: the command line (tokens separated by "|"), the log file,
 * the direction it applies to (0 backup, 1 two-way, 2 restore) and whether it runs before or after the transfer.
 */
public class PrePostSettings extends PluginDescriptor {

	private String logPath = "";
	/**
	 * Command tokens are separated by "|", e.g. "wbadmin|start|backup".
	 */
	private String scriptPath = "";
	/**
	 * Defaults to 0, which is backup.
	 */
	private int direction;
	/**
	 * A new script runs before the transfer unless set otherwise.
	 */
	private boolean preScript = true;

	public PrePostSettings() {
		enabled = true;
		friendlyName = "";
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public boolean isPreScript() {
		return preScript;
	}

	public void setPreScript(boolean preScript) {
		this.preScript = preScript;
	}
}
