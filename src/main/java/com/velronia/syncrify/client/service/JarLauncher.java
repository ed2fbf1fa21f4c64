package com.velronia.syncrify.client.service;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * Starts a jar of the client (from the data folder's reqLibs) in a new JVM.
 */
public final class JarLauncher {

	private JarLauncher() {
	}

	public static boolean launch(String jarName) {
		File jar = new File(new File(ClientEnvironment.getInstance().getConfigFolderPath(), "reqLibs"), jarName);
		ProcessBuilder builder = new ProcessBuilder(ClientEnvironment.getInstance().getJvmPath(), "-jar", jar.getAbsolutePath());
		// Output is discarded so the child never blocks on a full pipe. Stderr is merged in first,
		// so it is discarded too.
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		try {
			// The child is not waited for. A true result only means that it started.
			builder.start();
			LoggingFW.log(20000, "JarLauncher", "Launched " + jar);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, "JarLauncher", "Unable to launch " + jar + ". " + e.getMessage());
			return false;
		}
	}
}
