/*
 * Builds an HTML comparison report between a sync profile's local folders and the server, then
 * hands the finished file to a view callback. generateReport creates a temporary .htm file, writes
 * a localized header template, then walks either the given starting folder or every non-skipped
 * included object and plugin backup folder, and ends with a localized footer of totals kept in a
 * DiffSummary. walkFolder recurses depth-first through subdirectories, and writeFolderEntries asks
 * the profile for each folder's per-file statuses and writes one table row per file. The view
 * supplies abort checks, the selection filter, the host index, status messages and the completion
 * callback; the headless constructor supplies one that mails the report.
 */
package com.velronia.syncrify.client;

import app.server.AppException;
import app.server.CodedException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.util.DiffSummary;
import com.velronia.syncrify.util.FileExclusions;
import util.Base64Codec;
import util.FileUtils;
import util.HostUtil;
import utils.TempFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * This class produces a comparison report (html file) for the given sync profile.
 */

public class FileDiffReporter 
{		/** The view implementation (dummy or view) - Handles call backs and provides various info */
		/**
		 * walkFolder and writeFolderEntries both consult it, so it must be set before
		 * generateReport runs; the String constructor fills it with an anonymous implementation.
		 */
		private FileDiffReportView view;
		/** To skip matched entries */
		private boolean skipMatchedEntries;
		/** Folder to start from; when absent, all included objects of the profile are reported */
		private File startingFolder;
		/**
		 * Supplies included objects, plugins, filters, server credentials and the per-folder diff;
		 * generateReport temporarily adds plugin holders to its included-object list.
		 */
		private SyncProfile profile;
		/**
		 * Used only on the starting-folder path as the top-level name for filtering and diffing;
		 * the full-profile path passes each folder's own absolute path instead.
		 */
		private String topLevelFolderName;
		
		/**
		 * When invoked from within the GUI
		 */
		public FileDiffReporter(SyncProfile theProfile, File startingPath, String topLevelFolderName, FileDiffReportView theView, boolean skipMatchedFiles) 
		{	view = theView;
			profile = theProfile;
			this.skipMatchedEntries = skipMatchedFiles;
			this.startingFolder = startingPath;
			this.topLevelFolderName = topLevelFolderName;
		}
		
		/**
		 * Headless start: mails the report of the stored profile named by the first argument through its server.
		 */
		public static void main(String[] args) throws Exception
		{	com.velronia.syncrify.util.AppInitializer.initialize();
			// args[0] must hold the stored profile name; the constructor leaves startingFolder
			// null, so generateReport walks the whole profile.
			new FileDiffReporter(args[0]).generateReport();
		}
		
		/**
		 * When invoked from outside the GUI
		 * @throws AppException 
		 */
		public FileDiffReporter(String profileName) throws AppException 
		{	this.profile = new SyncProfile(profileName);
			// An invalid stored profile stops construction before any server call is made.
			if (!this.profile.isValid())
				throw new AppException("Profile name "+profileName + " is not valid");
			// The headless report always leaves matched files out of the rows; writeFolderEntries
			// still counts them, so they appear in the footer totals.
			skipMatchedEntries = true;
			
			// Fetched once and captured by the anonymous view below; when it is null, the view
			// reports an empty selection filter.
			ServerFilterHolder holder = new ClientUtils().fetchFilterHolder(profile.getServerUrl(0, false),
					  													 profile.getUserId(), this.profile.getPassword(), this.profile.getProfileName());
			// Non-interactive view: never aborts, always uses host index 0, ignores status
			// messages and mails the finished report through sendReport.
			view = new FileDiffReportView() {

				@Override
				public boolean isAborted() {
					return false;
				}

				@Override
				public String getSelFilterFromServer() {
					if( holder == null)
						return "";
					return holder.selectionFilter;
				}

				@Override
				public int getPreferredHostIndex() {
					return 0;
				}

				@Override
				public String getLangSpecificResource(String path) {
					return new LangResources().getLocalizedPath(path);
				}

				@Override
				public void finishingFileDiffReport(File reportFile) {
					sendReport(reportFile);
					
				}

				@Override
				public void displayStatus4FileDiffReport(String statusMessage) {
				}};
		}
		
		/**
		 * Sends the report as a Base64-encoded body; if reading or encoding fails, the body
		 * becomes plain error text and the mail is still sent.
		 */
		protected void sendReport(File reportFile)  
		{	
			String body = null;
			String subject = "File-diff report. Profile: "+profile.getProfileName() + ", host: "+ HostUtil.getHostName();
			
			// Becomes true only after encoding succeeds, so the flag passed to sendMail always
			// matches the body actually sent.
			boolean bodyIsBase64Encoded = false;
			try {
				byte []buffer = FileUtils.readBytes(reportFile);
				body = new String(Base64Codec.encode(buffer));
				bodyIsBase64Encoded = true;
			} catch (FileNotFoundException e){
				body = "Error - report file not found. "+ reportFile;
			} catch (IOException e) {
				body = "Unable to read file for file-diff report. File name: "+reportFile+". Error: "+e.getMessage();
			} catch (Throwable e){
				body = "Unable to compose file-diff report. File name: "+reportFile+". Error: "+e.getMessage();
			}
			
			// The mail is sent with the profile's own user id and password to a fixed recipient
			// string.
			String serverUrl = new ClientUtils().buildServiceUrl(profile.getServerUrl(-1, false), "usps");
			new ClientUtils().sendMail(serverUrl, profile.getUserId(), profile.getPassword(), "the_admin", subject, body, true, bodyIsBase64Encoded);
		}
	
	    /**
	     * Opens the file for writing, which truncates it, and writes the localized header with the
	     * current date placed under the ReportDate keyword using the "##" marker. If the template
	     * resource is missing, the writer comes back with no header written.
	     */
	    private PrintWriter createReportWriter(File targetFile) throws IOException
	    {	
			PrintWriter writer = new PrintWriter(targetFile);
			String header;
			InputStream inputS;
			
			// Write the Header
			inputS = getClass().getResourceAsStream(view.getLangSpecificResource("/resources/FileDiffReportHeader.htm"));
			if( inputS != null){
				header = FileUtils.readStream(inputS);
				Hashtable<String, String> keywords = new Hashtable<String, String>();
				keywords.put("ReportDate", FileUtils.getCurrentDate());
				header = FileUtils.replaceKeywords(header, keywords, "##");
				writer.println(header);
			}
			return writer;
	    }
		
		/**
		 * The two paths are exclusive: an existing startingFolder gets a single walk and returns
		 * early; otherwise all included objects and plugin folders are walked. Errors from a walk
		 * go into the summary, so the footer and the callback still run, but an IOException from
		 * opening the file or writing a template propagates.
		 */
		public void generateReport() throws IOException 
		{	File reportFile = TempFileFactory.getInstance().createTempFile("fRpt", true, ".htm");
	
			PrintWriter output = createReportWriter(reportFile);
					
			DiffSummary summaryHolder = new DiffSummary();
			// A null or non-existent starting folder falls through to the full-profile walk rather
			// than failing.
			if( startingFolder != null && startingFolder.exists()){	
				try {
					walkFolder(output, summaryHolder, this.profile, startingFolder, topLevelFolderName, skipMatchedEntries);
				} catch (CodedException e) {
					summaryHolder.addError(e.getMessage());
				} catch (IOException e) {
					// The message of an UnknownHostException is extended into a sentence;
					// String.valueOf turns a null message into "null" rather than throwing.
					if( e instanceof UnknownHostException)
						summaryHolder.addError((String.valueOf(e.getMessage())+" is an unknown host."));
					else
						summaryHolder.addError(e.getMessage());
				}
				writeFooter(output, summaryHolder);
				output.close();
				// Called only after close, so the file is complete when the view reads or mails
				// it.
				view.finishingFileDiffReport(reportFile);
				return;
			}
			
			try {
				
				// One try covers every walk: the first CodedException or IOException ends all
				// remaining walks, including the plugins, and only its message reaches the
				// summary.
				List<BackupHolder> includedObjects = profile.getIncludedObjects();
				for (BackupHolder oneIncludedObject : includedObjects) 
				{	if( profile.isSkipped(oneIncludedObject))
						continue;
					
					// Each included object is walked with its own absolute path as the top-level
					// name.
					File selectedFolder = new File(oneIncludedObject.getClientPath());
					walkFolder(output, summaryHolder, this.profile, 
									selectedFolder, 
									selectedFolder.getAbsolutePath(), 
									skipMatchedEntries);
				}

				List<Plugin> plugins = profile.getPlugins();
				for (Plugin onePlugin : plugins) 
				{	
					// A plugin with no backup directory or no holder is skipped without an error.
					File selectedFolder = onePlugin.getBackupDir();
					BackupHolder tempHolder = onePlugin.createHolder();
					if( tempHolder == null || selectedFolder == null)
						continue;
					
					// Dynamically add/remove plugin related folder as profile's inclusion objects and then walk 
					profile.getIncludedObjects().add(tempHolder);
					walkFolder(output, summaryHolder, this.profile, 
								selectedFolder, 
								selectedFolder.getAbsolutePath(), 
								skipMatchedEntries);  
					// Restores the profile's included-object list once this plugin's folder has
					// been walked.
					profile.getIncludedObjects().remove(tempHolder);
				}
				
			} catch (CodedException e) {
				summaryHolder.addError(e.getMessage());
			} catch (IOException e) {
				if( e instanceof UnknownHostException)
					summaryHolder.addError((String.valueOf(e.getMessage())+" is an unknown host."));
				else
					summaryHolder.addError(e.getMessage());
			}
			
			writeFooter(output, summaryHolder);
			output.close();		
			view.finishingFileDiffReport(reportFile);
		}
		/**
		 * Retrieves file status on the server and writes to output
		 * @throws CodedException
		 * @throws IOException
		 */
		private void writeFolderEntries(PrintWriter output, DiffSummary summaryHolder, 
												SyncProfile aProfile,
												File selectedFolder, 
												String topLevelFolderName, 
												boolean skipMatchedEntries ) throws CodedException, IOException 
		{
			
		    // Checked here as well as in walkFolder, so an abort also stops before the server call
		    // for this folder.
		    if( view.isAborted() )
		    	return;
	
			// A filtered-out folder gets no server call, but walkFolder still lists it and
			// descends, so each subfolder is checked on its own.
			if( aProfile.isFilteredOut(topLevelFolderName, selectedFolder, view.getSelFilterFromServer() ) ){
					LoggingFW.log(10000, "FileDiffReporter", "Skipping "+ selectedFolder.toString());
					return;
			}
			
			// update status on the statusbar	
			view.displayStatus4FileDiffReport(LocalizedManager.getInstance().getPatternMessage(
					"STS_PROCESSING",
					selectedFolder.getAbsolutePath()));
			
			// A null result records an error for this folder only; walkFolder still goes on into
			// its subfolders.
			List<FileStatusHolder> statusList = aProfile.computeFileDiff(topLevelFolderName, selectedFolder, false, view.getPreferredHostIndex());
			if( statusList == null){
				LoggingFW.log(40000, this, "Unable to run file-diff report.");
				summaryHolder.addError("Unable to get an appropriate response from the server. Folder: "+selectedFolder.getAbsolutePath());
				return;
			}		
			
			// Directories, filtered-out files and excluded files are dropped without being counted
			// in any total.
			for (int i = 0; i < statusList.size(); i++) 
			{		
				// Only files are written here; sub folders are handled by walkFolder
				if(statusList.get(i).getLocalFile().isDirectory()){
					continue;
				}

				if( aProfile.isFilteredOut(topLevelFolderName, statusList.get(i).getLocalFile(), view.getSelFilterFromServer() ) )
				{
					LoggingFW.log(10000, "FileDiffReporter", "Skipping "+ selectedFolder.toString());
					continue;
				}
					
				if( FileExclusions.isExcluded(statusList.get(i).getLocalFile() ) )
					continue;
				
				
				// Write file status to the file and increment totals
				if (skipMatchedEntries && statusList.get(i).getStatus() == FileStatusHolder.FS_FILE_MATCHED)
				{	summaryHolder.countMatched();
					// When skipping is on, a matched file is counted but gets no row.
					continue;
				}
	
				// These statuses are tested separately, so one entry bumps at most one counter; a
				// status that matches none of them still gets a row without a count.
				if (statusList.get(i).getStatus() == FileStatusHolder.FS_NEW_ON_CLIENT) 	
					summaryHolder.countLeftOnly();

				if (statusList.get(i).getStatus() == FileStatusHolder.FS_NOT_FOUND_ON_CLIENT) 
					summaryHolder.countNotFoundOnClient();

				if (statusList.get(i).getStatus() == FileStatusHolder.FS_NEWER_ON_CLIENT) 
					summaryHolder.countLeftNewer();

				if (statusList.get(i).getStatus() == FileStatusHolder.FS_NEWER_ON_SERVER) 
					summaryHolder.countRightNewer();

				if (statusList.get(i).getStatus() == FileStatusHolder.FS_SIZE_MISMATCHED) 
					summaryHolder.countSizeMismatched();

				// Reached only when skipping is off, because the earlier branch already counted
				// matched files and continued.
				if (statusList.get(i).getStatus() == FileStatusHolder.FS_FILE_MATCHED) 
					summaryHolder.countMatched();
					
				String fileName = statusList.get(i).getLocalFile().getAbsolutePath();
				// The path is encoded before it is placed inside the HTML cell.
				fileName = FileUtils.encodeFileName(fileName, null);
				
				output.println("<tr>");
				output.println("\t<td>" + fileName +"</td>");
				output.println("\t<td>" + statusList.get(i).getStatusString4Html() +"</td>");							
				output.println("\t<td>" + statusList.get(i).getLocalFileSize() +"</td>");
				output.println("\t<td>" + statusList.get(i).getRemoteFileSize() +"</td>");
				output.println("\t<td>" + statusList.get(i).getLocalFileLMD() +"</td>");
				output.println("\t<td>" + statusList.get(i).getRemoteFileLMD() +"</td>");
				output.println("</tr>");
			}
		}
		
	
		/**
		 * Pre-order walk: a folder's own file rows are written before any of its subfolders, and
		 * the same top-level name is passed down at every depth.
		 */
		private void walkFolder( PrintWriter output,
								 DiffSummary summaryHolder, 
								 SyncProfile aProfile,
								 File selectedFolder, 
								 String topLevelFolderName, 
								 boolean skipMatchedEntries ) throws CodedException, IOException 
		{
		    if( view.isAborted() )  	// Check if user has cancelled the process
		    	return;
			
			// process current folder
			writeFolderEntries( output, summaryHolder, 
									aProfile, selectedFolder, 
									topLevelFolderName, skipMatchedEntries );

			// listFiles returns plain files as well, but only directories are recursed; file rows
			// come from the server's status list.
			File []subFolders = selectedFolder.listFiles();	
			if( subFolders != null ) // subFolders could be null due to access restriction to folder
			{	for( int i=0; i<subFolders.length; i++ )
				{	if( subFolders[i].isDirectory() )
					{	walkFolder( output, summaryHolder, 
								aProfile, subFolders[i], 
								topLevelFolderName, skipMatchedEntries);
					}
				}
			}
			else 
				summaryHolder.addError("Unable to access files/folders in "+ selectedFolder.getAbsolutePath());
		}
	
		/**
		 * Fills the footer template's totals and the error block; with no template resource, no
		 * footer is written. The formatter groups digits, so 1234567 becomes "1,234,567".
		 */
		private void writeFooter( PrintWriter output, DiffSummary summary ) throws IOException 	
		{
			String footer; 
			InputStream inputS;
			
			inputS = getClass().getResourceAsStream(view.getLangSpecificResource("/resources/FileDiffReportFooter.htm"));
			NumberFormat formatter = new DecimalFormat( "###,###,###,###,###,###" );
			
			if( inputS != null){
				footer = FileUtils.readStream(inputS);
				Hashtable<String, String> keywords = new Hashtable<String, String>();
				keywords.put("NewOnClient", formatter.format(summary.getNewOnClient()));
				keywords.put("NotFoundOnClient", formatter.format(summary.getNotFoundOnClient()));
				keywords.put("NewerOnClient", formatter.format(summary.getNewerOnClient()));
				keywords.put("NewerOnServer", formatter.format(summary.getNewerOnServer()));
				keywords.put("MatchedFiles", formatter.format(summary.getMatchedFiles()));
				keywords.put("GrandTotal", formatter.format(summary.getGrandTotal()));
				// A single space fills ErrorMessage when there are no errors, so the marker is
				// still replaced.
				if (summary.getErrorMessages() != null && summary.getErrorMessages().length() > 0)
					keywords.put("ErrorMessage", "<div class='errorMessage'><b>ERROR(S):</b><ul> "+summary.getErrorMessages()+"</ul></div>");
				else 
					keywords.put("ErrorMessage", " ");
				footer = FileUtils.replaceKeywords(footer, keywords, "##");
				output.println(footer);
			}
		}
	

}
