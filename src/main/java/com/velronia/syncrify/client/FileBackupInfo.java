package com.velronia.syncrify.client;

/**
 * Options for restoring one file from the server.
 */
public class FileBackupInfo {
	/**
	 * Both options stay false unless the caller sets them.
	 */
	public boolean overwrite;
	public boolean silent;
}
