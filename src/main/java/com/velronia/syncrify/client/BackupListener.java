package com.velronia.syncrify.client;

import java.io.File;

/**
 * Receives the progress of a backup or restore run by {@link BackupRunner}.
 */
public interface BackupListener {

	/**
	 * Polled before each top-level folder and each file; true stops the walk.
	 */
	boolean isBackupAborted();

	boolean isRestoreAborted();

	/**
	 * Passed to the profile to pick which server address is used.
	 */
	int getPreferredHostIndex();

	void setLogFile(File logFile);

	/**
	 * The zero-based position of the top-level folder in the profile's list.
	 */
	void updateCurrentlyRunningBackupIndex(int index);

	/** actionType is one of StatusViewer.ACTION_* */
	void fileProcessed(String filePath, int actionType, long bytesTransferred);

	void incrementThreadCount();

	void decrementThreadCount();

	void displayError(String errorMessage);

	void displayStatus(String statusMessage);

	void displayInfoMessage(String message);

	/** status: -1 failed, 0 success, more than 0 the number of errors */
	void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport);

	void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile);

	/**
	 * Sent after each top-level folder, 0 to 100.
	 */
	void updatePercentComplete(int percentCompleted);
}
