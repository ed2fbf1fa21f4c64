package com.velronia.syncrify.client;

import java.io.File;

/** 
 * All call backs required by the implementing 
 * class should be included here
 */
public interface FileDiffReportView 
{	/** Returns true if the user has cancelled the operation */
	/**
	 * Checked before each folder is processed. Returning true stops the walk, but the partial
	 * report still gets its footer and is passed to finishingFileDiffReport.
	 */
	boolean isAborted();
	/** Returns a path for a resource specific to active language */
	String getLangSpecificResource(String path);
	/** Returns the selection filter used to filter out files */
	public String getSelFilterFromServer();
	/** Displays a status specific to file diff report */
	void displayStatus4FileDiffReport(String statusMessage) ;
	/** Returns the index of the preferred host */
	int getPreferredHostIndex();
	/** Handles the case when the file-diff report is completed */
	void finishingFileDiffReport(File reportFile);
	
				

}
