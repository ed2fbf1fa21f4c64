package com.velronia.syncrify.client.syncribox;

/**
 * A mail attachment file handed to the SyncriBox wrapper once its upload is finished.
 */
public class AttachmentFile {
}
