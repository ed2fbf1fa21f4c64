package com.velronia.syncrify.client.web.fe.client;

/**
 * This interface defines methods that are used to respond to events originating in the browser folder tree.
 */
public interface FolderTreeEventHandler {
	/**
	 * Label clicks and checkbox clicks on the same node arrive through separate calls.
	 */
	public void nodeLabelClicked(BrowserTreeItem treeNode);
	public void checkBoxClicked(BrowserTreeItem treeNode, boolean selected);
}
