package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.util.AppInitializer;

import app.server.CodedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.ClientSetup;

/**
 * This is main class used by other applications as the facade for API access to Syncrify.
 */
public class SyncrifyAPI {
	
	/**
	 * Static, so the setup below runs once per JVM no matter how many SyncrifyAPI instances are
	 * created.
	 */
	private static boolean initialized = false;
	
	private StatusViewer viewer;
	
	/**
	 * Installs a viewer that discards every message, so callers of this constructor only learn of
	 * a failure from the null or 0 return values.
	 */
	public SyncrifyAPI() {
		viewer = new StatusViewer() {			
			@Override
			public void displayStatus(String str) {
				// Do nothing silently
			}			
			@Override
			public void displayInfoMessage(String str) {
				// Do nothing silently
			}			
			@Override
			public void displayError(String str) {
				// Do nothing silently
			}			
			@Override
			public void backupCompleted(int status, long backupTime) {
				// Do nothing silently
			}
			@Override
			public boolean aborted() {
				// Never reports an abort, so a profile run through this viewer always goes to
				// completion.
				return false;
			}
			@Override
			public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
				// Do nothing silently
			}
		};
		
		initialize();
	}
	
	/**
	 * The backup listeners below check for a null viewer, but the invalid-profile and exception
	 * branches call it directly.
	 */
	public SyncrifyAPI(StatusViewer viewer) {
		this.viewer = viewer;
		initialize();
	}
	
	private void initialize() {
		if ( !initialized ) {
			// The flag is set before setup runs, so a later instance never retries a setup that
			// threw.
			initialized = true;
			new ClientSetup().setup(null);
			AppInitializer.initialize();
		}
	}
	
	/**
	 * Computes the file differences between the local starting point and the server
	 * for the given backup profile.
	 * @param profileName - Backup Profile Name on which comparison is to be done
	 * @param topLevelFolder - Top level folder under which comparison should take place.
	 * 	May be null. 
	 * @param startingPoint - local starting point folder to compare with.
 	 * @param fetchRecursively - true = All sub folders and files will be processed.
 	 * 	if false only immediate level will be processed.
	 * @return a list of FileStatusHolder objects, or null if the profile is invalid or an error occurred.
	 */
	public List<FileStatusHolder> computeFileDiff(String profileName, String topLevelFolder, File startingPoint, boolean fetchRecursively) {
		final SyncProfile memoryProfile = new SyncProfile(profileName);
		
		// An invalid profile is reported through the viewer and yields null rather than an
		// exception.
		if ( !memoryProfile.isValid() ) {
			viewer.displayError( "Profile name " + profileName + " is not valid." );
			return null;
		}
		
		try {
			return memoryProfile.computeFileDiff(topLevelFolder, startingPoint, fetchRecursively, 0);
		} catch (CodedException e) {
			viewer.displayError(e.getMessage());
		} catch (IOException e) {
			viewer.displayError(e.getMessage());
		}
		
		return null;
	}
	
	
	/**
	 * Executes the backup profile.
	 * @param profileName Backup Profile to run.
	 * @return 1 if valid profile was selected and execution was initiated. 0 otherwise.
	 */
	public int executeProfile(String profileName) {
		// Passing null for both selections runs the whole profile rather than one file or folder.
		return executeProfile(profileName, null, null);
	}
	
	/**
	 * Executes the specified backup profile under the file or the sub folder.
	 * @param profileName - Name of the Backup profile to run
	 * @param selectedFolderOrFile - Name of the file or the sub folder to be synchronized
	 * @param topLevelFolderForSelectedFolder - Name of the local file or folder.
	 * 	If the above two are supplied, only this selected file/folder will be synchronized.
	 * 
	 * @return 1 if valid profile was selected and execution was initiated. 0 otherwise.
	 */
	public int executeProfile(String profileName, File selectedFolderOrFile, File topLevelFolderForSelectedFolder) {
		final SyncProfile memoryProfile = new SyncProfile(profileName);
		
		if ( !memoryProfile.isValid() ) {
			viewer.displayError( "Profile name " + profileName + " is not valid." );
			return 0;
		}
		
		// Abort polling follows the viewer. Thread counts, log file, percentage and restore
		// completion are dropped.
		BackupRunner runner = new BackupRunner(new BackupListener() {
			@Override public boolean isBackupAborted() {	return viewer != null ?  viewer.aborted() : false;	}			
			@Override public boolean isRestoreAborted() {	return viewer != null ?  viewer.aborted() : false;	}
			@Override public int getPreferredHostIndex() {	return 0;	}
			@Override public void setLogFile(File logFile) {}	
			@Override public void updateCurrentlyRunningBackupIndex(int index) {}	
			
			@Override public void fileProcessed(String file, int type, long totalTransferBytes) {
				if ( viewer != null )
					viewer.fileProcessed(file, type, totalTransferBytes);
			}			
			@Override public void incrementThreadCount() {}
			@Override public void displayError(String errorMessage) {
				if ( viewer != null )
					viewer.displayError(errorMessage);
			}			
			@Override public void displayStatus(String statusMessage) {
				if ( viewer != null )
					viewer.displayStatus(statusMessage);
			}			
			@Override public void decrementThreadCount() {}			
			@Override public void displayInfoMessage(String message) {
				if ( viewer != null )
					viewer.displayInfoMessage(message);
			}			
			// Only the status and elapsed time reach the viewer; the licence, email and report
			// arguments are discarded.
			@Override public void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient, boolean htmlReport) {
				if ( viewer != null )
					viewer.backupCompleted(status, timeElapsed);				
			}			
			@Override public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {	}			
			@Override public void updatePercentComplete(int percentCompleted) {}
		});		
		runner.run(memoryProfile, selectedFolderOrFile, topLevelFolderForSelectedFolder, true, false );
		// Returns 1 once run returns, whatever the backup outcome; that outcome reaches the caller
		// only through backupCompleted's status.
		return 1;
	}	
	
	/**
	 * This is a one time operation. Synchronizes files between local system and the 
	 * server using the ParameterHolder supplied. 
	 * 
	 * A profile is build using the parameters from the ParameterHolder and used
	 * to process the files. The profile is removed afterwards.
	 * @param pHolder - ParameterHolder object with all pertinent information
	 * such as login, password, selected folder names etc.
	 */
	public void synchronizeFiles(ParameterHolder pHolder) {
		
		// A null name gives an unnamed in-memory profile built entirely from pHolder; its
		// generated name is read back below to remove it.
		final SyncProfile memoryProfile = new SyncProfile((String) null);
		
		memoryProfile.setCompressionEnabled( pHolder.isCompressionEnabled() );
		memoryProfile.setDeleteFilesFromServer( pHolder.isDeleteFilesFromServer() );
		memoryProfile.setDirection( pHolder.getDirection() );
		List<BackupHolder> includedObjects = new ArrayList<>(1);
		// Exactly one included object: the starting file's absolute path paired with the server
		// path and filter. getStartingFile must not be null.
		includedObjects.add( new BackupHolder( pHolder.getStartingFile().getAbsolutePath(), pHolder.getServerPath(), pHolder.getSelectionFilter() ) );
		memoryProfile.setIncludedObjects(includedObjects);
		memoryProfile.setPassword( pHolder.getPassword() );
		memoryProfile.setSource("api");
		// Runs without prompting and without report emails, tagged with the source "api".
		memoryProfile.setInteractive(false);
		memoryProfile.setServerUrl(pHolder.getServerUrl());
		memoryProfile.setUserId( pHolder.getUserId() );	
		memoryProfile.setEmailEnabled(false);
		
		BackupRunner runner = new BackupRunner(new BackupListener() {
			// Both abort checks always return false, so unlike executeProfile this run cannot be
			// cancelled through viewer.aborted().
			@Override public boolean isBackupAborted() {	return false;	}			
			@Override public boolean isRestoreAborted() {	return false;	}
			@Override public int getPreferredHostIndex() {	return 0;	}
			@Override public void setLogFile(File logFile) {}	
			@Override public void updateCurrentlyRunningBackupIndex(int index) {}	
			
			@Override public void fileProcessed(String file, int type, long totalTransferBytes) { if ( viewer != null ) viewer.fileProcessed(file, type, totalTransferBytes); }			
			@Override public void incrementThreadCount() {}
			@Override public void displayError(String errorMessage) {
				if ( viewer != null )
					viewer.displayError(errorMessage);
			}			
			@Override public void displayStatus(String statusMessage) {
				if ( viewer != null )
					viewer.displayStatus(statusMessage);
			}			
			@Override public void decrementThreadCount() {}			
			@Override public void displayInfoMessage(String message) {
				if ( viewer != null )
					viewer.displayInfoMessage(message);
			}			
			@Override public void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient, boolean htmlReport) {
				if ( viewer != null )
					viewer.backupCompleted(status, timeElapsed);				
			}			
			@Override public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {	}			
			@Override public void updatePercentComplete(int percentCompleted) {}
		});		
		runner.run(memoryProfile, null, null, false, false );
		
		// Reached only when run returns without throwing.
		SyncProfile.removeProfile( memoryProfile.getProfileName() );
	}
	
	/**
	 * Verifies the supplied credentials against the server.
	 * @param credentials server URL, login and password to verify
	 * @return null upon successful verification, otherwise an error message
	 */
	public String verifyCredentials(com.velronia.syncrify.api.SyncriBoxCredentials credentials) {
		com.velronia.syncrify.client.ClientUtils cUtils =  new com.velronia.syncrify.client.ClientUtils();
		com.velronia.syncrify.client.ClientUtils.VerificationResult verification = cUtils.verifyCredentials(credentials.getServerUrl(), credentials.getUid(), credentials.getPwd());
		
		// A null verification result counts as success; otherwise the result's errorMessage is
		// returned as is.
		return verification == null ? null : verification.errorMessage;
	}
}
