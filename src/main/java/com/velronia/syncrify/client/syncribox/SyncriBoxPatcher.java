package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.service.JarLauncher;
import com.velronia.syncrify.client.service.ServiceLauncher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import tasks.PatchTask;
import tasks.ShutdownTasks;
import utils.LoopbackClient;

/**
 * This is a Task to make sure the SyncriBox client is running as expected. If this
 * is not running, this task will launch it.
 *  
 */
public class SyncriBoxPatcher implements PatchTask {

	/**
	 * Zero until the first successful check, so the first non-terminating execute always runs. It
	 * is not updated when the check throws, so the check is retried on the next call.
	 */
	private long lastRunTime;
	/**
	 * Created on the first getInstance call. The constructor registers the instance with
	 * ShutdownTasks, so each created instance is registered once.
	 */
	private static SyncriBoxPatcher instance = null;
	
	/**
	 * Hide constructor for Singleton.
	 */
	private SyncriBoxPatcher() {
		ShutdownTasks.getInstance().register( this );
	}
	
	/**
	 * Returns the single instance, creating it on first use.
	 * @return
	 * 		SyncriBoxPatcher object which holds the patch for SyncriBox 
	 */
	public static SyncriBoxPatcher getInstance() {
		if ( instance == null ) {
			instance = new SyncriBoxPatcher();
		}
		return instance;
	}
	
	
	@Override
	public String getName() {
		return "SyncriBoxPatcher" ;
	}	

	/**
	 * Does nothing when programTerminating is true. Otherwise it checks at most once per 1440
	 * minutes (86,400,000 ms), and any Throwable is swallowed.
	 */
	@Override
	public void execute(boolean programTerminating) {
		
		// Nothing to do on exit.
		if ( programTerminating ) return;
		
		// Run only once every 1440 minutes
		if ( lastRunTime > System.currentTimeMillis() - 1000L * 60 * 1440 ) {
			return;
		}
		
		try {
		
			// Check if the client is running or not. If not launch it.
			launchClientIfNeeded ();
			
			// Remember last time we ran.
			lastRunTime = System.currentTimeMillis();
					
		} catch (Throwable t) {
			// Ignored.
		}
		
	}

	/**
	 * Launches SyncriBox Client if it isn't running
	 */
	private void launchClientIfNeeded() {
		
		// Try to check the client. 
		boolean clientRunning = isClientRunning ();
		
		// Nothing to do if the client is already running.
		if ( clientRunning ) {
			return;
		}
		
		// The client is not running. Launch it from here.
		JarLauncher.launch( ServiceLauncher.CLIENT_JAR_NAME );
	}

	/**
	 * Checks if the client is running or not
	 * 
	 * @return
	 * 		<code>true</code> if the client is running else it returns <code>false</code>
	 */
	private boolean isClientRunning() {
		
		// Any reply at all counts as running. The answer's content is only logged.
		LoopbackClient loopbackClient = new LoopbackClient();
		
		int port 	 = ClientConfig.getInstance().getPort();
		
		String message =  "dls " + ClientEnvironment.getInstance().getConfigFolderPath();

		// UnknownHostException is a subclass of IOException, so it must be caught first. It counts
		// as running, which means it never triggers a launch.
		try {
			
			// Send a command and expect some answer back. 
			String answer = loopbackClient.send( InetAddress.getLoopbackAddress(), port, message );

			// Log the answer (debugging)
			LoggingFW.log( 10000, this,  answer );

			// Client is running.
			return true;
			
		} catch (UnknownHostException e) {
			// Treated as running.
			return true;
			
		} catch (IOException e) {
			// The client is NOT running
			return false;
		}
	}	
	
}
