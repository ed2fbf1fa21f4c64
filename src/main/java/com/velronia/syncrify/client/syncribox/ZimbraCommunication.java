package com.velronia.syncrify.client.syncribox;

import java.util.List;

/**
 * Callbacks from the client to the SyncriBox wrapper covering upload completion, termination,
 * status and progress. Every method returns void, so no reply from the wrapper reaches the caller.
 */
public interface ZimbraCommunication {

	/**
	 * Sends SyncriBox notification that the upload has finished.
	 * 
	 * @param url
	 * 			New url generated for the original request
	 * @param packageName
	 * 			Package name used during the process
	 * @param pathContainingAttachmentFiles
	 * 			Path containing the attachment files
	 * @param files 
	 * 			List of attachment files
	 * @param uploadedAllFiles
	 * 			<code>true</code> if all files were uploaded. <code>false</code> if some files were missed or ignored.
	 */
	void notifyUploadFinished( String url, String packageName, String pathContainingAttachmentFiles, List<AttachmentFile> files, boolean uploadedAllFiles );
	
	/**
	 * Sends a notification to the SyncriBox wrapper that the client application is terminating.
	 * 
	 * @param normalExit
	 * 			<code>true</code> if the normal exit process was invoked.
	 */
	void notifyTerminating( boolean normalExit );
	
	/**
	 * Notifies the wrapper with status messages during long 
	 * running tasks.
	 * 
	 * @param messageCode
	 * 			Static reference code that identifies the status
	 * @param message
	 * 			Message explaining the status
	 * @param additionalPayload
	 * 			Payload 
	 */
	void notifyStatus( String messageCode, String message, String additionalPayload );
	
	/**
	 * Notifies Wrapper about the client's progress when processing
	 * long running tasks.
	 * 
	 * @param status
	 * 			Progress status
	 * @param path
	 * 			Path the progress refers to
	 */
	void notifyProgress( String status, String path );
}
