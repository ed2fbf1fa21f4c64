package com.velronia.syncrify.client;

/**
 * A watch on one top-level folder for real-time backup, kept by {@link MonitorRegistry}.
 */
public class FolderMonitor {
}
