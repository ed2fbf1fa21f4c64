package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

/**
 * An excluded file or folder as the web front end shows it: its full local path
 * and the server path (top-level folder) it belongs to.
 */
public class ExcludedFileHolderFE implements Serializable {
	private String localPath;
	private String serverPath;

	/**
	 * No-argument constructor for serialization by the RPC layer; both fields stay null.
	 */
	public ExcludedFileHolderFE() {
	}

	public ExcludedFileHolderFE(String localPath, String serverPath) {
		this.localPath = localPath;
		this.serverPath = serverPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getServerPath() {
		return serverPath;
	}
}
