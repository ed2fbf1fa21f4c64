package util;

/**
 * The operating system this JVM runs on.
 */
public final class OperatingSystem {

	/**
	 * Read once when the class loads. A missing property becomes "", which counts as Unix.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	private OperatingSystem() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isUnix() {
		// True for every system that is neither Windows nor Mac, not only Linux.
		return !isWindows() && !isMac();
	}
}
