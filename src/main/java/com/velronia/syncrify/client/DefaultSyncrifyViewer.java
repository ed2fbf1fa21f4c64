package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import util.FileUtils;

import java.io.File;

/**
 * This is the default backup listener. This does not do anything.
 */
public class DefaultSyncrifyViewer implements BackupListener {

	/**
	 * Every callback here is a no-op; only getPreferredHostIndex has a side effect.
	 */
	@Override
	public void setLogFile(File logFile) {
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
	}

	@Override
	public void incrementThreadCount() {
	}

	@Override
	public void decrementThreadCount() {
	}

	@Override
	public void displayError(String errorMessage) {
	}

	@Override
	public void displayStatus(String statusMessage) {
	}

	@Override
	public void displayInfoMessage(String message) {
	}

	@Override
	public void backupCompleted(int status, long timeElapsed,
			int licenseType, int emailFlag, String errorRecipient,
			boolean htmlReport) {
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
	}

	@Override
	public void updatePercentComplete(int percentCompleted) {
	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {		
	}	

	/**
	 *  Never aborted by default
	 */
	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	/**
	 *  Never aborted by default
	 */
	@Override
	public boolean isBackupAborted() {
		return false;
	}

	/**
	 *  Logs a warning with the caller's stack trace and returns index 0.
	 */
	@Override
	public int getPreferredHostIndex() {
		// The new Throwable captures the current call stack, so the log shows which caller fell
		// back to this default listener.
		LoggingFW.log(30000, this, "DefaultSyncrifyViewer called. " + FileUtils.stackTraceToString( new Throwable() ) );
		// Always host index 0, the same value the API listeners return.
		return 0;
	}
}
