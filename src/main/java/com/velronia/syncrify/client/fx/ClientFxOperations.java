package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.FileBackupInfo;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.SyncProfile;

import java.io.File;

/**
 * Operations that a controller can call back on its owner
 */
public interface ClientFxOperations
{

	/**
	 * Gets the currently selected profile
	 */
	public SyncProfile getCurrentProfile();

	/**
	 * Restores the <code>remotePath</code> into <code>localFile</code>.
	 *
	 * @param localFile The local file into which the backup is restored (physically)
	 * @param remotePath The path of the file stored in the server
	 * @return true If the method successfully restored the file
	 */
	public boolean restoreOneFile(File localFile, FileBackupInfo remotePath);


	/**
	 * Returns the file path whose files list is being displayed in the file browser.
	 */
	public BackupHolder getSelectedTopLevelFolder();

	/**
	 * Opens an URL passed as String in the web browser
	 * @param link
	 */
	public void openWebBrowser(String link);

	/**
	 * Shows the given message to the user as an error.
	 */
	public void displayError(String string);

	/**
	 * FileDiffReportController calls this on the FX thread and switches its button to abort only
	 * after the call returns.
	 */
	public void runFileDiffReportMT();
}
