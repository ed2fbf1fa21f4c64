/*
 * Runs SyncrifyAPI from the command line and acts as its StatusViewer, printing each callback to
 * standard output or standard error. main picks one of three modes by argument count, and each
 * mode builds a SyncrifyAPI with this object as the viewer. aborted returns false, so a run is
 * never cancelled from this side.
 */
package com.velronia.syncrify.api;

import java.io.File;
import java.util.List;

public class SampleSyncrifyClient implements StatusViewer {

	/**
	 * One argument runs a profile, three arguments (profile, top level folder,
	 * starting point) print file differences, anything else runs a sample
	 * synchronization.
	 * 
	 * */
	public static void main(String[] args) {
		if (args.length == 1) {
			new SampleSyncrifyClient().runProfile(args[0]);
		} else if (args.length == 3) {
			new SampleSyncrifyClient().printFileDiffs(args[0], args[1], args[2]);
		}  else {
			new SampleSyncrifyClient().runSampleSynchronization();
		}
	}

	@Override
	public boolean aborted() {
		return false;
	}

	/**
	 * -1 is reported as failure, 0 as success, and any other status as completion with errors; the
	 * elapsed time is not printed.
	 */
	@Override
	public void backupCompleted(int status, long timeElapsed) {
		if (status == -1) {
			System.out.println("Backup completed. It failed.");
		} else  if (status == 0) {
			System.out.println("Backup completed successfully.");
		} else {
			System.out.println("Backup completed with one or more errors.");
		}
	}

	@Override
	public void displayError(String message) {
		System.err.println(message);
	}

	@Override
	public void displayInfoMessage(String message) {
		System.out.println(message);
	}

	@Override
	public void displayStatus(String message) {
		System.out.println(message);
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		System.out.println(filePath + " [" + describeAction(actionType) + "] - " + bytesTransferred + " bytes.");
	}

	/**
	 * Turns a StatusViewer action code into a short label; a value outside the five constants
	 * prints as "Error".
	 */
	private String describeAction(int actionType) {
		switch (actionType) {
		case ACTION_NO_CHANGE:
			return "No change";
		case ACTION_DELETED_FROM_SERVER:
			return "Deleted from server";
		case ACTION_DOES_NOT_EXIST_ON_SERVER:
			return "Entire file";
		case ACTION_MODIFIED:
			return "Partial file";
		case ACTION_DOWNLOAD_TO_CLIENT:
			return "Restored";
		default:
			return "Error";
		}
		
	}

	/**
	 * Prints the diff for the starting point and then for each of its immediate subdirectories,
	 * one level deep only. A null result from computeFileDiff is skipped without a message.
	 */
	private void printFileDiffs(String profileName, String topLevelFolder, String startingPointPath) {
		File startingPoint = new File(startingPointPath);
		if (!startingPoint.exists()) {
			System.out.println("Invalid starting point specified.");
			return;
		}

		SyncrifyAPI api = new SyncrifyAPI(this);
		List<FileStatusHolder> holders = api.computeFileDiff(profileName, topLevelFolder, startingPoint, false);
		if (holders == null) {
			return;
		}
		for (int i = 0; i < holders.size(); i++) {
			System.out.println(holders.get(i).toString());
		}
		
		File[] children = startingPoint.listFiles();
		// listFiles returns null for a folder it cannot list, and the null check stops the loop in
		// that case.
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				holders = api.computeFileDiff(profileName, topLevelFolder, children[i], false);
				if (holders != null) {
					for (int c = 0; c < holders.size(); c++) {
						System.out.println(holders.get(c).toString());
					}
				}
			}
		}
	}

	/**
	 * The local folder comes from the syncrify.sample.folder system property, and direction 0 is
	 * not counted as synchronizing by isSynchronizFiles.
	 */
	private void runSampleSynchronization() {
		ParameterHolder pHolder = new ParameterHolder();
		pHolder.setCompressionEnabled(true);
		pHolder.setDeleteFilesFromServer(false);
		pHolder.setPassword("secret");
		pHolder.setServerPath("files");
		pHolder.setServerUrl("http://localhost:5800");
		pHolder.setStartingFile(new File(System.getProperty("syncrify.sample.folder", "c:\\FolderToSync")));
		pHolder.setDirection(0);
		pHolder.setUserId("tester@xyzcorp.com");
		
		SyncrifyAPI api = new SyncrifyAPI(this);
		api.synchronizeFiles(pHolder);
	}

	private void runProfile(String profileName) {
		SyncrifyAPI api = new SyncrifyAPI(this);
		api.executeProfile(profileName);
	}
}
