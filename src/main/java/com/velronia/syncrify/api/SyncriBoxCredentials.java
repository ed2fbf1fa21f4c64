/*
 * Holds SyncriBox login details and folder selections, and decides when two credential sets are
 * equal or complete enough to use.
 */
package com.velronia.syncrify.api;

/**
 * 
 * Server URL, user id and password used to start SyncriBox, plus a bitmap 
 * of folder types.
 * 
 * */
public class SyncriBoxCredentials {
	/**
	 * Each folder type is a distinct bit, so types combine with OR; Documents plus Pictures gives
	 * 2 | 8 = 10.
	 */
	public static final int FOLDER_DESKTOP = 1;
	public static final int FOLDER_DOCUMENTS = 2;
	public static final int FOLDER_MUSIC = 4;
	public static final int FOLDER_PICTURES = 8;
	public static final int FOLDER_VIDEOS = 16;
	
	private int folderBitmap;
	
	private String pwd;
	private String serverUrl;
	private String uid;
	
	public SyncriBoxCredentials() {
	}
	
	public SyncriBoxCredentials(String serverUrl, String uid, String pwd) {
		this.serverUrl = serverUrl;
		this.uid = uid;
		this.pwd = pwd;
	}
	
	public void addFolderType(int aNewType) {
		folderBitmap |= aNewType;
	}
	
	/**
	 * Compares server URL, user id and password only, so credentials that differ just in the
	 * folder bitmap are equal; this object's three fields must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj instanceof SyncriBoxCredentials) {
			SyncriBoxCredentials another = (SyncriBoxCredentials) obj;
			if (!this.serverUrl.equals(another.serverUrl)
					|| !this.uid.equals(another.uid)
					|| !this.pwd.equals(another.pwd)) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}

	public int getFolderBitmap() {
		return folderBitmap;
	}

	public String getPwd() {
		return pwd;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Requires all three fields to be non-null and non-empty; the folder bitmap is not checked.
	 */
	public boolean isComplete() {
		if (serverUrl == null 
				|| uid == null
				|| pwd == null
				|| serverUrl.isEmpty() 
				|| uid.isEmpty()
				|| pwd.isEmpty()) {
			return false;
		}
		return true;
	}
	
	public void setFolderBitmap(int folderBitmap) {
		this.folderBitmap = folderBitmap;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
