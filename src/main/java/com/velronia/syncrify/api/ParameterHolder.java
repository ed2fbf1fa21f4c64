/*
 * Carries the settings for one synchronization run: server URL and path, user id and password,
 * local starting file, selection filter, compression, whether server files may be deleted, and a
 * numeric direction. The server path starts as "files", the filter as empty and deletion as off.
 */
package com.velronia.syncrify.api;

import java.io.File;

/** *********** Parameters holder for synchronization ********* */
public class ParameterHolder {
	/**
	 * Starts at 0, which isSynchronizFiles reports as not synchronizing until setDirection or
	 * setSynchronizFiles changes it.
	 */
	private int direction;
	private File startingFile;
	private boolean deleteFilesFromServer = false;
	private String password;
	private String serverPath = "files";
	private String userId;
	private String serverUrl;
	private String selectionFilter = "";
	private boolean compressionEnabled;

	public int getDirection() {
		return direction;
	}

	public String getPassword() {
		return password;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public String getServerPath() {
		return serverPath;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public File getStartingFile() {
		return startingFile;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public boolean isDeleteFilesFromServer() {
		return deleteFilesFromServer;
	}

	// Only directions 1 and 2 count as synchronization
	public boolean isSynchronizFiles() {
		if (direction != 2 && direction != 1) {
			return false;
		}
		return true;

	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setDeleteFilesFromServer(boolean deleteFilesFromServer) {
		this.deleteFilesFromServer = deleteFilesFromServer;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setStartingFile(File startingFile) {
		this.startingFile = startingFile;
	}

	// The argument is ignored; the direction is always set to 1
	public void setSynchronizFiles(boolean synchronizFiles) {
		this.direction = 1;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
