package com.velronia.syncrify.client.syncribox;

/**
 * Hook through which the Syncrify client communicates with SyncriBox.
 * 
 */
public interface SyncriBoxListener {

	/**
	 * Starts the listener.
	 * 
	 */
	void start();
	
	/**
	 * Stops the listener.
	 * 
	 */
	void stop();
		
	/**
	 * Sets the <code>ProgressViewer</code> to be used by SyncriBox.
	 * 
	 * @param p -
	 * 			ProgressViewer which can be used by SyncriBox
	 * 
	 * @see com.velronia.syncrify.util.ProgressViewer
	 */
	void setProgressViewer(com.velronia.syncrify.util.ProgressViewer p);
	
	/**
	 * Checks whether the given client path is excluded.
	 *   
	 * @param pathOnClient
	 * 		Path on the client side.
	 * @return
	 * 		Returns <code>true</code> if the path is excluded.
	 */
	public boolean isPathExcluded(String pathOnClient);

	/**
	 * Returns the current status of SyncriBox Listener
	 *   
	 * @return
	 * 		Status of SyncriBox Listener
	 */
	public String getStatus();

}
