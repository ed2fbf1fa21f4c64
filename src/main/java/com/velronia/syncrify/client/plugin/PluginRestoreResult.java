/*
 * Carries a restore dialog's outcome back to its caller: whether Restore was confirmed, the chosen
 * server version and a staging folder. The version stays null unless the dialog sets one.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.util.ServerVersionInfo;

import java.io.File;

public class PluginRestoreResult {
	private boolean okPressed;
	private File stagingFolder;
	private ServerVersionInfo selectedVersion = null;


	public ServerVersionInfo getSelectedVersion() {
		return selectedVersion;
	}

	public boolean isOkPressed() {
		return okPressed;
	}

	public void setOkPressed(boolean okPressed) {
		this.okPressed = okPressed;
	}

	public void setSelectedVersion(ServerVersionInfo versionHolder) {
		this.selectedVersion = versionHolder;
	}

	public File getStagingFolder() {
		return stagingFolder;
	}

	public void setStagingFolder(File stagingFolder) {
		this.stagingFolder = stagingFolder;
	}
}
