package com.velronia.syncrify;

import com.velronia.syncrify.api.StatusViewer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/** The Syncrify server stand-in (stubs/syncrify-server) in a process of its own on a free port, and the file helpers of the tests using it. */
public final class StandIn {
	private static final Map<String, Process> running = new HashMap<>();

	/** Starts a stand-in working in dir (config, repository, mail and server.log go there); returns its URL */
	public static synchronized String start(File dir) throws Exception {
		int port = freePort();
		// httpPort and the failover port get free ports, and ../../htdocs becomes absolute because
		// the process works in dir.
		for (File f : new File("stubs/syncrify-server/config").listFiles())
			write(new File(dir, "config/" + f.getName()), read(f).replaceAll("<httpPort>\\d+<", "<httpPort>" + port + "<")
					.replaceAll("<failureOverHttpPort>\\d+<", "<failureOverHttpPort>" + freePort() + "<").replace("../../htdocs", new File("htdocs").getAbsolutePath()), 0);
		File log = new File(dir, "server.log");
		// Same class path as the tests; working directory dir, so the server reads its config from
		// there.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.velronia.sradef.BootLoader")
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// Kills the process at JVM exit if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Polls up to 300 × 200 ms = 60 s.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", port)) {
				String url = "http://localhost:" + port;
				running.put(url, p);
				return url;
			} catch (Exception notYet) {
				Thread.sleep(200);
			}
		}
		p.destroy();
		// The server log goes into the message to show why start failed.
		throw new IllegalStateException("The stand-in did not start: " + read(log));
	}

	public static synchronized void stop(String url) {
		// Throws NullPointerException for a URL not started or already stopped.
		running.remove(url).destroy();
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static File write(File f, String text, long lastModified) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Zero or less keeps the time of the write.
		if (lastModified > 0) {
			f.setLastModified(lastModified);
		}
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Records what the API reports: file name to action, errors, and the final status. */
	public static class Recorder implements StatusViewer {
		public final Map<String, Integer> actions = new TreeMap<>();
		public final List<String> errors = new ArrayList<>();
		public final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Stays -100 until backupCompleted sets it.
		 */
		public int status = -100;

		public boolean aborted() {
			return false;
		}

		public void backupCompleted(int st, long timeElapsed) {
			status = st;
			done.countDown();
		}

		public void displayError(String message) {
			errors.add(message);
		}

		public void displayInfoMessage(String message) {
		}

		public void displayStatus(String message) {
		}

		public void fileProcessed(String fileName, int action, long fileSize) {
			// Keyed by file name only, so equal names in different folders overwrite each other.
			actions.put(new File(fileName).getName(), action);
		}
	}
}
