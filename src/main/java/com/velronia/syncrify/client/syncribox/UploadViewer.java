package com.velronia.syncrify.client.syncribox;

/**
 * Receives the progress of a SyncriBox upload and the public link it creates.
 */
public interface UploadViewer {

	/** 1 to 100 while uploading; 1000 once finished. */
	void updatePercentDone(int percent);

	/**
	 * Called with the address of the public link the finished upload created.
	 */
	void publicLinkCreated(String url);
}
