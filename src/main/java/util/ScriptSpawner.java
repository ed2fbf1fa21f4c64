package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs an external program, pumps its standard output and error into the given streams and returns its exit code.
 */
public class ScriptSpawner {

	/**
	 * The process of the last execute call, or null after reset.
	 */
	private Process process;

	public void reset() {
		process = null;
	}

	/**
	 * Runs cmdLine in workDir and blocks until the process has ended and both of its streams are
	 * fully copied. A null out or err discards that stream.
	 */
	public int execute(String[] cmdLine, OutputStream out, OutputStream err, File workDir) throws IOException {
		process = new ProcessBuilder(cmdLine).directory(workDir).start();
		// The child gets no input; closing its stdin lets a program that reads input see end of
		// file instead of waiting.
		process.getOutputStream().close();
		// Both streams are drained at the same time so that neither pipe fills up and blocks the
		// child.
		Thread outPump = pump(process.getInputStream(), out);
		Thread errPump = pump(process.getErrorStream(), err);
		try {
			int exitCode = process.waitFor();
			// Join only after waitFor, so all output has reached out and err before the exit code
			// is returned.
			outPump.join();
			errPump.join();
			return exitCode;
		}
		catch (InterruptedException e) {
			// On interrupt the child is stopped and the interrupt flag is set again for the
			// caller.
			process.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + cmdLine[0]);
		}
	}

	private Thread pump(final InputStream in, final OutputStream target) {
		Thread th = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						if (target != null) {
							target.write(buf, 0, n);
						}
					}
				}
				catch (IOException e) {
					// The process ended or the target was closed
				}
			}
		});
		// Daemon threads do not keep the JVM alive if a pump hangs.
		th.setDaemon(true);
		th.start();
		return th;
	}
}
