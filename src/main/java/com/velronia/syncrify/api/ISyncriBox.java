/*
 * Declares how SyncriBox is started with credentials and stopped, and how credentials are
 * verified.
 */
package com.velronia.syncrify.api;

public interface ISyncriBox {

	public abstract void startSyncriBox(SyncriBoxCredentials aCridentials);

	public abstract void stopSyncriBox();

	public abstract String verifyCredentials(SyncriBoxCredentials credentials);

}
