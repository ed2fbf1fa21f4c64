package com.velronia.syncrify.client;

import com.velronia.syncrify.api.FileStatusHolder;

/**
 * The comparison result of a tree node against the server.
 */
public class FileChangeHolder {
	private FileStatusHolder status;

	public FileChangeHolder(FileStatusHolder status) {
		this.status = status;
	}

	public FileStatusHolder getStatus() {
		return status;
	}
}
