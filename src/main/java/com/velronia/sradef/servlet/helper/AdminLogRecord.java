package com.velronia.sradef.servlet.helper;

import util.FileUtils;

/**
 * Tracks which admin actions a session has performed. Each action flag only ever goes from false
 * to true.
 */
public class AdminLogRecord {

	private long firstAccessTime, lastAccessTime;
	private String ipAddress;
	private String sessionId;
	private boolean addRules; 
	private boolean modifiedRules;
	private boolean restoredEmails;
	private boolean viewedEmails;
	private boolean downloadedEmails;
	private boolean passwordChanged;
	
	public AdminLogRecord(String sessionId)	{
		this.sessionId = sessionId;
		this.firstAccessTime = System.currentTimeMillis();
		// A new record starts with lastAccessTime already set rather than zero.
		updateLastAccessTime();
	}

	public boolean isAddRules() {
		return addRules;
	}

	public boolean isDownloadedEmails() {
		return downloadedEmails;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public long getFirstAccessTime() {
		return firstAccessTime;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String getFirstAccessTimeStr() {
		return FileUtils.formatDateTime(firstAccessTime);
	}

	public String getLastAccessTimeStr() {
		return FileUtils.formatDateTime(lastAccessTime);
	}

	public boolean isModifiedRules() {
		return modifiedRules;
	}

	public boolean isRestoredEmails() {
		return restoredEmails;
	}

	public boolean isViewedEmails() {
		return viewedEmails;
	}

	public void setAddRules() {
		updateLastAccessTime();
		this.addRules = true;
	}

	public void setDownloadedEmails() {
		updateLastAccessTime();
		this.downloadedEmails = true;
	}

	public void setIpAddress(String ipAddress) {
		updateLastAccessTime();
		this.ipAddress = ipAddress;
	}

	public void setModifiedRules() {
		updateLastAccessTime();
		this.modifiedRules = true;
	}

	public void setRestoredEmails() {
		updateLastAccessTime();
		this.restoredEmails = true;
	}

	/**
	 * Changing the id does not rekey the record in AdminLogManager, where it stays under the id it
	 * was created with.
	 */
	public void setSessionId(String sessionId) {
		updateLastAccessTime();
		this.sessionId = sessionId;
	}

	public void setViewedEmails() {
		updateLastAccessTime();
		this.viewedEmails = true;
	}
	
	private void updateLastAccessTime() {
		lastAccessTime = System.currentTimeMillis();
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged() {
		// Unlike the other setters, this leaves lastAccessTime unchanged.
		this.passwordChanged = true;
	}

	public String getSessionId() {
		return sessionId;
	}
}
