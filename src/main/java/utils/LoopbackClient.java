package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one text command (a line) to a local listener and returns its one-line answer.
 */
public class LoopbackClient {

	/**
	 * In milliseconds. It is used both as the connect limit and as the limit for each read.
	 */
	private static final int TIMEOUT = 10000;

	public String send(InetAddress address, int port, String message) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			// The line break ends the command for the listener.
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String answer = in.readLine();
			// Null means the listener closed the connection without sending a line.
			if (answer == null) {
				throw new IOException("No answer from port " + port);
			}
			return answer;
		}
	}
}
