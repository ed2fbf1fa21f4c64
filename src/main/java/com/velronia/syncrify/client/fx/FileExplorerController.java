package com.velronia.syncrify.client.fx;

import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

/**
 * A controller for the File Explorer.
 */
public class FileExplorerController
{

	/**
	 * The root tree view
	 */
	@FXML
	private TreeView<String> trvMain;
}
