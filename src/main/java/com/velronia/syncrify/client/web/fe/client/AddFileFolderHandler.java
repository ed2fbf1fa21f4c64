package com.velronia.syncrify.client.web.fe.client;

/**
 * Events handler for AddFileFolderTree and AddFileFolderTreeItem objects
 */
public interface AddFileFolderHandler {

	/**
	 * Performs necessary action to fetch the children of the supplied
	 * AddFileFolderTreeItem object. This is used for lazy loading of the file
	 * folders contents.
	 *
	 * @param item
	 */
	public void fetchChildren(final AddFileFolderTreeItem item);
}
