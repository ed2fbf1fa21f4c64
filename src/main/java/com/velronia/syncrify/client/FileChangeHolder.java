package com.velronia.syncrify.client;

import com.velronia.syncrify.api.FileStatusHolder;

/**
 * The comparison result of a tree node against the server.
 */
public class FileChangeHolder {
	public FileChangeHolder(FileStatusHolder status) {
	}
}
