/*
 * Callbacks through which a synchronization run reports progress, messages, completion and
 * per-file results; the ACTION_ codes are what fileProcessed receives as its action.
 */
package com.velronia.syncrify.api;

public interface StatusViewer {
	
	public final static int ACTION_NO_CHANGE = 1;
	public final static int ACTION_MODIFIED = 2;
	public final static int ACTION_DOES_NOT_EXIST_ON_SERVER = 3;
	public final static int ACTION_DELETED_FROM_SERVER = 4;
	public final static int ACTION_DOWNLOAD_TO_CLIENT = 5;
	
	boolean aborted();
	
	void backupCompleted(int status, long timeElapsed);

	void displayError(String message);
	void displayInfoMessage(String message);
	void displayStatus(String message);
	
	void fileProcessed(String fileName, int action, long fileSize);
}
