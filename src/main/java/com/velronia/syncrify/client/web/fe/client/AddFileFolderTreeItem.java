/*
 * A tree node that shows one FileFolderPath as a file or folder icon followed by its path, and
 * reports whether it is a file.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TreeItem;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;

public class AddFileFolderTreeItem extends TreeItem {

	private FileFolderPath ffPath;
	private HTML nodeLabel;

	public AddFileFolderTreeItem(FileFolderPath ffPath) {
		this.ffPath = ffPath;
		createContainer();
	}

	public String getPath() {
		return ffPath.getPath();
	}

	/**
	 * True only for fftFile; folders and every other type give false.
	 */
	public boolean isFile() {
		if (ffPath.getType() == FileFolderPath.FFType.fftFile) {
			return true;
		}
		return false;
	}

	private void createContainer() {
		String fType = "<span style='color: #0799ba' class='glyphicon glyphicon-file'></span> ";
		if (ffPath.getType() == FileFolderPath.FFType.fftFolder) {
			fType = "<span style='color: #fac341' class='glyphicon glyphicon-folder-open'></span> ";
		}

		// The path is HTML-escaped, so characters such as < or & show literally instead of
		// becoming markup.
		String lblStr = fType + "&nbsp;" + SafeHtmlUtils.htmlEscape(ffPath.getPath());

		nodeLabel = new HTML(lblStr);
		
		setWidget(nodeLabel);
	}

}
