package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.SyncPathEntry;

import java.io.File;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * List cell for an entry of the exclusion list; the icon shows whether the path is a file,
 * a folder or no longer exists
 */
public class ExcludedListCell<T> extends ListCell<SyncPathEntry>
{
	/**
	 * Images are loaded once when the class initializes. Each update wraps them in a new
	 * ImageView, since a node can have only one parent.
	 */
	public static final Image imgIgnoredFile         = new Image("/images/ignoredFile.png");
	public static final Image imgIgnoredFolder       = new Image("/images/ignoredFolder.png");
	public static final Image imgIgnoredFileNotFound = new Image("/images/btnExitD.gif");

    @Override
    public void updateItem(SyncPathEntry item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused, so both text and graphic are cleared for empty rows.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);

        } else {

            setText(item.getFileName());   		// We use full path

            File theFile = new File(item.getFileName());
            // The file system is checked on every update. An excluded path deleted later shows the
            // not-found icon.
            if ( ! theFile.exists() ) {
            	setGraphic(new ImageView(imgIgnoredFileNotFound));
            } else if (theFile.isDirectory() ) {
            	setGraphic(new ImageView(imgIgnoredFolder));
			} else {
				setGraphic(new ImageView(imgIgnoredFile));
			}
        }
    }
}
