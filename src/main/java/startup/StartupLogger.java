package startup;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Writes the facts about the running process to the log at start-up.
 */
public class StartupLogger {
	public static void initialize() {
		Runtime rt = Runtime.getRuntime();
		// Max memory is given in whole megabytes, e.g. 4294967296 bytes gives 4096 MB.
		LoggingFW.log(20000, "StartupLogger", "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor")
				+ ") on " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
				+ ", user: " + System.getProperty("user.name") + ", processors: " + rt.availableProcessors()
				+ ", max memory: " + (rt.maxMemory() / (1024 * 1024)) + " MB, pid: " + ProcessHandle.current().pid());
	}
}
