package com.velronia.syncrify.client.web.fe.client;

/**
 * A interface for events that are generated when local browser triggers event.
 * An implementation of this interface must be ready to handle events when a new
 * top level folder is added to the application. 
 *
 */
public interface TopLevelFolderAddedHandler {
	/**
	 * isFile marks when the added path is a file rather than a folder.
	 */
	public void topLevelFolderAdded(String path, boolean isFile);
}
