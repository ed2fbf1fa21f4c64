package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.syncribox.SyncriBoxPatcher;

import tasks.ShutdownTasks;

/**
 * The background service: every minute it runs the registered patch tasks, among them
 * SyncriBoxPatcher, which relaunches the client when it is not running.
 */
public class ServiceLauncher {

	public static final String CLIENT_JAR_NAME = ClientEnvironment.clientJarName;

	public static void main(String[] args) throws InterruptedException {
		SyncriBoxPatcher.getInstance();
		while (true) {
			ShutdownTasks.getInstance().execute(false);
			// Runs once a minute. The loop never ends, so the service stops only with its process.
			Thread.sleep(60000);
		}
	}
}
