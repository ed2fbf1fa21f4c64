package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.fx.ClientFX;
import com.velronia.syncrify.util.AppInitializer;
import com.velronia.syncrify.util.ClientBranding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

/**
 * The Syncrify client program: sets up the client environment and settings, answers on the loopback port
 * (ClientConfig) so that other local processes can tell it is running, and opens the user interface that
 * ReportSettings' viewer type names: 1 the Swing window, 3 the web UI, otherwise the JavaFX window.
 */
public class SyncrifyClient
{
	/** A profile of this name on the server means the trial's single profile is already used */
	public static String reservedProfileName = "SyncrifyTrialProfile";

	public static final int VIEWER_SWING = 1;
	public static final int VIEWER_WEB = 3;

	public static void main(String[] args) throws Exception
	{
		ClientEnvironment.getInstance();
		AppInitializer.initialize();
		// Started before the user interface, so the port already answers while the window is
		// loading.
		startLoopbackListener(ClientConfig.getInstance().getPort());

		String title = ClientBranding.getInstance().getAppTitle("Syncrify Client");
		int viewerType = ReportSettings.getInstance().getViewerType();
		LoggingFW.log(20000, "SyncrifyClient", "Starting the client, viewer type " + viewerType);
		if ( viewerType == VIEWER_WEB ) {
			com.velronia.syncrify.client.web.WebPreparer.runWebInterface(System.getProperty("syncrify.web.profile"));
		} else if ( viewerType == VIEWER_SWING ) {
			// Swing components are built and shown on the event dispatch thread.
			SwingUtilities.invokeLater(() -> {
				ReportHandler.getInstance().setTitle(title);
				ReportHandler.getInstance().setVisible(true);
			});
		} else {
			ClientFX.loadClientFX(args, title);
		}
	}

	/**
	 * Answers "ok" to each one-line command on the loopback address, so that the patcher can tell the client is running.
	 */
	static ServerSocket startLoopbackListener(int port)
	{
		final ServerSocket server;
		try {
			// Bound to the loopback address only, with a backlog of 10; a port already in use is
			// logged and the client runs on without the listener.
			server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			LoggingFW.log(30000, "SyncrifyClient", "Unable to listen on loopback port " + port + ". " + e.getMessage());
			return null;
		}
		Thread listener = new Thread(() -> {
			// Connections are served one at a time; the loop ends only once the socket is closed
			// and accept throws.
			while ( !server.isClosed() ) {
				try (Socket socket = server.accept()) {
					// The content of the line is ignored and the answer is always "ok"; reading
					// first waits for the caller's command.
					new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
					OutputStream out = socket.getOutputStream();
					out.write("ok\n".getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (IOException e) {
					LoggingFW.log(10000, "SyncrifyClient", "Loopback: " + e.getMessage());
				}
			}
		}, "Loopback-Listener");
		// Daemon, so the listener never keeps the JVM alive after the window closes.
		listener.setDaemon(true);
		listener.start();
		// Returned so a caller can close the port and end the loop.
		return server;
	}
}
