/*
 * Runs a user-configured external script as a backup or restore step, and keeps its settings,
 * which PrePostXmlAdapter reads and writes. backupProfile handles pre-scripts and runRestore
 * handles post-scripts, each gated by the direction. Both end in executeScript, which runs the
 * command through ScriptSpawner while a background thread passes the latest output to the listener
 * until the output monitor is closed. getVersionLabel fills an HTML template from the jar with the
 * current settings.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.SyncProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import util.ScriptSpawner;
import util.FileUtils;
import util.CommandTokenizer;
import util.ProcessOutputMonitor;

public class PrePostPlugin implements Plugin {
	protected PrePostSettings settings = new PrePostSettings();
	/**
	 * Shared between executeScript and its status thread, which polls it until it is closed, so
	 * executeScript closes it both after the run and when an IOException is caught.
	 */
	protected ProcessOutputMonitor scriptOutput;
	
	@Override
	public BackupHolder createHolder() {
		return null;
	}

	@Override
	public File getDatabaseFile(String dbName) {
		return null;
	}

	@Override
	public FilenameFilter getFileFilter() {
		return null;
	}

	@Override
	public File getBackupDir() {
		return null;
	}

	@Override
	public String getLabel() {
		return settings.getFriendlyName();
	}
	
	public PrePostSettings getSettings() {
		return settings;
	}

	@Override
	public int getPluginId() {
		return 2;
	}

	@Override
	public String getDescription() {
		return "PrePost";
	}

	@Override
	public String getDefaultName() {
		return null;
	}

	public String getExtraInfo() {
		return "";
	}

	public boolean isSupportedHost(String serverHost) {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return settings.isEnabled();
	}
	
	/**
	 * Always returns true, and the adapter fills the existing settings object in place rather than
	 * replacing it.
	 */
	@Override
	public boolean loadConfig(Document document, Node child) {
		PrePostXmlAdapter adapter = new PrePostXmlAdapter();
		adapter.readXml(document, child, settings);
		return true;
	}

	@Override
	public boolean saveConfig(Document document, Node child) {
		PrePostXmlAdapter adapter = new PrePostXmlAdapter();
		adapter.writeXml(document, child, settings);
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		settings.setEnabled(enabled);
	}

	public void setSettings(PrePostSettings params) {
		this.settings = params;
	}
	
	@Override
	public boolean backupProfile(SyncProfile aProfile, int direction,
			StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		boolean okayToProceed = true;
		
		// A pre-script runs here only when the direction matches. Every other case is skipped and
		// reported as success, which leaves post-scripts to runRestore.
		if (settings.isPreScript() && direction == settings.getDirection()) {
			okayToProceed = runConfiguredScript(errorMessage, viewer);
		} else {
			LoggingFW.log(10000, "PrePostPlugin", "Skipping plugin setup. Direction: "+direction);
		}
		return okayToProceed;
	}

	protected boolean runConfiguredScript(StringBuffer errorMessage, BackupListener viewer) {
		return executeScript(errorMessage, viewer, settings.getScriptPath());
	}

	/**
	 * Returns true once the spawner has run the command, whatever its exit code. Only an
	 * IOException or a null or empty path gives false, and the reason is appended to errorMessage.
	 */
	protected boolean executeScript(StringBuffer errorMessage,
			final BackupListener viewer, final String scriptPath) {
		if (scriptPath != null && scriptPath.length() != 0) {
			ScriptSpawner spawner = new ScriptSpawner();
			CommandTokenizer tokens = new CommandTokenizer(scriptPath, "|");
			String[] cmdLine = tokens.getTokens(true);
			
			try {
				if (settings.getLogPath() != null && settings.getLogPath().length() > 0) {
					// The log file is opened in append mode, so each run's output follows that of
					// earlier runs. With no log path the monitor gets a null stream.
					scriptOutput = new ProcessOutputMonitor(new FileOutputStream(new File(settings.getLogPath()), true));
				} else {
					scriptOutput = new ProcessOutputMonitor(null);
				}
				
				// Lets a subclass take the output stream before the script starts writing to it.
				attachOutput(scriptOutput);
				LoggingFW.log(10000, "PrePostPlugin", "About to run: "+scriptPath);
				
				// Relays the script's output to the listener while the script runs
				final Runnable task = new Runnable() {
					public void run() {
						// Polls every 500 ms and ends only when the monitor is closed after the
						// spawner returns. The thread is started only when a listener exists,
						// because the loop calls displayStatus on it.
						while (!scriptOutput.isClosed()) {
							FileUtils.sleep(500);
							viewer.displayStatus(scriptOutput.getLatestOutput());
						}
					}
				};
				
				if (viewer != null) {
					Thread th = new Thread(task);
					th.start();
				}

				spawner.reset();
				int exitCode = spawner.execute(cmdLine, scriptOutput, scriptOutput, null);
				LoggingFW.log(20000, this, "Exit code for: "+scriptPath+" is "+exitCode);
				
				if (scriptOutput != null) {
					// Closing the output ends the monitoring loop above
					scriptOutput.close();	
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to spawn pre-post script. " + e.getMessage());
				if (scriptOutput != null) {
					scriptOutput.close();
				}
				errorMessage.append(e.getMessage());
				return false;
			}
			
			return true;
		} else {
			errorMessage.append("Script path is either null or empty. Cannot run.");
		}
		return false;
	}

	/**
	 * Runs a post-script when the direction matches, or when the configured direction is 1, the
	 * second entry of the dialog's direction list. For example, a configured 1 still runs for
	 * direction 0 or 2. Pre-scripts and other directions return true, so the restore goes on.
	 */
	@Override
	public boolean runRestore(int direction, ExecutionStatus tds, 
			StringBuffer errorMessage, BackupListener viewer, int serversBuildNumber) {
		if (!settings.isPreScript() && (direction == settings.getDirection() || settings.getDirection() == 1)) {	
			return runConfiguredScript(errorMessage, viewer);
		}
		return true;	// We just want to skip this step
	}

	public String toString() {
		return settings.getFriendlyName();
	}

	protected void attachOutput(OutputStream stdout) {
		// Does nothing. Subclasses may override this method to handle
		// the script's output themselves.
	}

	@Override
	public String getVersionLabel(boolean includeHeader) {
		InputStream input = getClass().getResourceAsStream(includeHeader ? "QuickInfoPrePostPlugin.htm" : "QuickInfoPrePostPluginNH.htm");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoPrePostPlugin.htm from JAR");
			return "";
		}

		String DEFAULT_MARKER = "##";
		String template = FileUtils.readStream(input);
		
		// Build the token map
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		// Hashtable rejects null values, so the label and both paths must be non-null here. These
		// pairs and the '##' marker go to FileUtils.replaceKeywords.
		keywords.put("PluginType", getDescription());
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblScript", LocalizedManager.getInstance().getMessage("LBL_EXECUTABLE_PATH"));
		keywords.put("lblOutput", LocalizedManager.getInstance().getMessage("LBL_LOG_FILE_PATH"));
		keywords.put("txtFriendlyName", getLabel());
		keywords.put("txtScript", getSettings().getScriptPath());
		keywords.put("txtOutput", getSettings().getLogPath());

		template = FileUtils.replaceKeywords(template, keywords, DEFAULT_MARKER);
		return template;
	}
}
