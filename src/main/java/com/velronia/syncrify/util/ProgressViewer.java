package com.velronia.syncrify.util;

/**
 * A viewer of SyncriBox progress, handed to a SyncriBoxListener.
 */
public interface ProgressViewer {
}
