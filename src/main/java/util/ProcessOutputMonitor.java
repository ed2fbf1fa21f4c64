package util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that receives a process's output, copies it to an optional target
 * and remembers the latest line written so that it can be shown as status.
 */
public class ProcessOutputMonitor extends OutputStream {

	private final OutputStream target;
	private final StringBuilder currentLine = new StringBuilder();
	private String latestOutput = "";
	private volatile boolean closed;

	public ProcessOutputMonitor(OutputStream target) {
		this.target = target;
	}

	@Override
	public void write(int b) throws IOException {
		// Goes through the array write so that single bytes share its lock and line tracking.
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (target != null) {
			target.write(b, off, len);
		}
		// Decoded with the platform default charset.
		String text = new String(b, off, len);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Both \r and \n end a line. Empty lines leave the latest line unchanged, so "\r\n"
			// acts as one break and lines rewritten with \r are still caught.
			if (c == '\n' || c == '\r') {
				if (currentLine.length() > 0) {
					latestOutput = currentLine.toString();
					currentLine.setLength(0);
				}
			}
			else {
				currentLine.append(c);
			}
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (target != null) {
			target.flush();
		}
	}

	public synchronized String getLatestOutput() {
		// An unfinished line takes precedence, so partial output shows at once.
		return currentLine.length() > 0 ? currentLine.toString() : latestOutput;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized void close() {
		// Set before the target is closed, so isClosed is true even if that close fails.
		closed = true;
		try {
			if (target != null) {
				target.close();
			}
		}
		catch (IOException e) {
			// Nothing more can be written to it
		}
	}
}
