package com.velronia.syncrify.client.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a database plugin: where the database server is, how to log in, which databases to
 * back up, and the staging folder the dumps are written to (and restored from). The database server
 * writes and reads the dumps itself, so the folder must be on the same machine.
 */
public class SqlConnectionInfo extends PluginDescriptor {

	private String host = "localhost";
	private int port;
	private String userName = "";
	private String password = "";
	private List<String> databaseNames = new ArrayList<String>();
	private String stagingFolder;

	/**
	 * The concrete plugin supplies the default port and staging folder, e.g. 3306 for MySQL and
	 * 1433 for SQL Server. A new descriptor starts enabled.
	 */
	public SqlConnectionInfo(int defaultPort, String defaultStagingFolder) {
		this.port = defaultPort;
		this.stagingFolder = defaultStagingFolder;
		this.enabled = true;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the stored list itself, so changes made through it change these settings.
	 */
	public List<String> getDatabaseNames() {
		return databaseNames;
	}

	public void setDatabaseNames(List<String> databaseNames) {
		this.databaseNames = databaseNames;
	}

	public String getStagingFolder() {
		return stagingFolder;
	}

	public void setStagingFolder(String stagingFolder) {
		this.stagingFolder = stagingFolder;
	}
}
