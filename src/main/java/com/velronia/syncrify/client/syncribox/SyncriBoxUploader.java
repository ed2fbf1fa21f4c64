package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.util.PackageHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.http.ServerRequest;
import progress.FileProgressListener;
import utils.DataWriter;
import utils.FileEncryptor;
import util.FileUtils;
import utils.TempFileFactory;
import utils.ZipUtils;

/**
 * Manages the communication between Client and Server when SyncriBox is used.
 */
public class SyncriBoxUploader {

	private PackageHolder 		packageInfo;
	private UploadViewer 		viewer;
	private SyncriBoxCredentials credentials;
	private File 				workingFile;
	/**
	 * Advanced once per listed file, whether that file was skipped, failed or uploaded. It is
	 * never reset in this class.
	 */
	private int 				slotIndex;

	// Token returned by the server when the upload session starts; sent with later requests.
	private String uploadToken = null;	
	
	/**
	 * Manages the communication between Client and Server when SyncriBox is used.
	 * 
	 * @param packageHolder
	 *            Object holding SyncriBox package details
	 * @param viewer
	 *            Viewer notified about progress and the created public link
	 * @param credentials
	 *            Credentials for SyncriBox
	 */
	public SyncriBoxUploader(PackageHolder packageHolder, UploadViewer viewer, SyncriBoxCredentials credentials) {
		this.packageInfo = packageHolder;
		this.viewer = viewer;
		this.credentials = credentials;
	}
	
	/**
	 * Start: shares the files and folders named after the server URL, login and password
	 * through a public link (no expiry, open to anyone) and prints the link.
	 */
	public static void main(String[] args) throws IOException {
		// args[0] to args[2] go to SyncriBoxCredentials, and every later argument is a file or
		// folder path. With fewer than three arguments, args[0] to args[2] throw.
		com.velronia.syncrify.util.AppInitializer.initialize();
		List<String> files = new java.util.ArrayList<String>();
		for (int i = 3; i < args.length; i++) {
			files.add(new File(args[i]).getAbsolutePath());
		}
		new SyncriBoxUploader(new PackageHolder(files, 0, false), new UploadViewer() {
			public void updatePercentDone(int percent) {
				// 1000 is the end marker sent right after 100, so it prints "Finished" instead of
				// a percentage.
				System.out.println(percent == 1000 ? "Finished" : percent + "%");
			}
			public void publicLinkCreated(String url) {
				System.out.println("Public link: " + url);
			}
		}, new SyncriBoxCredentials(args[0], args[1], args[2])).upload();
	}

	/**
	 * Uploads the request which will include creation of PublicLink uploading the
	 * files and then getting the result back.
	 * 
	 * @throws IOException
	 */
	public void upload() throws IOException {

		// Create the working file. It will be deleted after creating the link.
		prepareWorkingFile ();
		
		// Start an upload session with the server. The server provides the token
		// used for uploading content and for requesting the public link.
		startUploadSession ();

		// Upload the PublicLink.package
		uploadPublicLinkPackage ();
		
		// For registered recipients only, the files themselves are not uploaded. Errors from
		// uploadFiles are only logged, and the link is still requested.
		if ( !packageInfo.isRegisteredRecipientsOnly() ) {
			// Upload the files
			int errorCount = uploadFiles ();
			
			// Record the issues
			if ( errorCount > 0 ) {
				LoggingFW.log( 40000, this,  "Ran into " + errorCount + " errors while upload files.");
			}
		}
		
		// Finally request a PublicLink.
		requestPublicLink();
		
		// Delete the working file
		deleteWorkingFile();
		
		// We are 100% done.
		viewer.updatePercentDone( 100 );
		
		// Send the final marker value.
		viewer.updatePercentDone( 1000 );
	}
	
	/**
	 * Delete the working file.
	 */
	private void deleteWorkingFile() {
		// Reached only when every earlier step returned normally. An IOException above leaves the
		// working file in place.
		workingFile.delete();		
	}

	/**
	 * Return a map containing the credential request parameters i.e. uid and
	 * pwd
	 * 
	 * @return
	 */
	private Map<String, String> buildCredentialParams() {
		Map<String, String> postParams = new HashMap<String, String>();

		// Credentials are sent only by startUploadSession. Later requests carry uploadToken
		// instead.
		postParams.put("u", credentials.getUid());
		postParams.put("p", credentials.getPwd());

		return postParams;
	}	

	/**
	 * Obtains the working file from the package holder.
	 * 
	 */
	private void prepareWorkingFile() {
		
		workingFile = packageInfo.createWorkingFile();
		
		// Now we have working file.
		viewer.updatePercentDone( 1 );
	}

	/**
	 * Attempts to locate the {@link SyncProfile} which belongs to these credentials and
	 * is configured to encrypt. Once it finds the matching SyncProfile, the
	 * file is encrypted with its key.
	 * 
	 * @param origFile
	 * 		Original file 
	 * @return
	 * 		Returns an encrypted file if the associate SyncProfile requires encryption, 
	 * 		or <code>null</code> if it could not be encrypted. Else if it returns the original file as is.
	 */
	private File encryptIfNeeded( File origFile ) {
		
		// If the credentails are missing, there is nothing to encrypt, just return the original file.
		if ( credentials == null ) {
			return origFile;
		}
		
		// The working file (PublicLink.package) is left as is.
		if ( origFile.equals( workingFile) ) {
			// The package is always sent as is, even for an encrypting profile.
			return origFile;
		}
		
		// Identify the SyncProfile which is responsible for this.
		SyncProfile sp = ExchangeCommunication.getSyncProfile( credentials.getUid() );
		
		// Sync profile can not be found. Just return the original file.
		if ( sp == null ) {
			return origFile;
		}
	
		
		String encKey = sp.getEncryptionKey();
		if ( encKey == null || encKey.isEmpty() ) {
			return origFile;
		}
		
		// We have a SyncProfile with encryption key. So, encrypt and return the encrypted file.
		FileEncryptor fileEncryptor = new FileEncryptor();
		
		try {
			// This temp file differs from the original, so uploadFile's finally block deletes it
			// after the upload.
			File encFile = TempFileFactory.getInstance().createTempFile( "encr" );
			fileEncryptor.encrypt(origFile, encFile, encKey, true);
			
			return encFile;
			
		} catch (Throwable e ) {
			LoggingFW.log( 40000, this,  "Unable to encrypt file before uploading for PB. File name: " + origFile.getName() + ". " + e.getMessage());
		}

		// Reached only after encryption threw. A null return makes uploadFile count the file as
		// failed rather than send it unencrypted.
		return null;
	}	
	
	/**
	 * Invokes the process to request a <i>PublicLink</i>. Appends the appropriate 
	 * request parameters to initiate the request. Once the server responds back it
	 * informs the viewer that "PublicLink" is available.
	 * 
	 * @throws IOException
	 */
	private void requestPublicLink() throws IOException {

		ServerRequest request = new ServerRequest( uploadToken );
		
		Map<String, String> postParams 			= new HashMap<String, String>();
		// "st" selects the server step: "f" here, "cip" for the move request, and "u" in the URL
		// for chunk uploads.
		postParams.put( "st", 	"f" );
		// Tell the server to use this expiry time.
		postParams.put( "ed", packageInfo.getExpiry() + "" );
		// Tell the server to use this for recipients
		postParams.put( "dr", packageInfo.isRegisteredRecipientsOnly() ? "r" :  "s" );

		String serverUrl = getPbServiceUrl();
		String xml = request.postForTextWithCharset( serverUrl, postParams, "UTF-8" );
		
		ResponseParser resParser = new ResponseParser( xml );
		String pbUrl = resParser.getResponseMessage();
		
		LoggingFW.log( 20000, this,  "Public link: " + pbUrl ); 
		
		// Inform the viewer about the link only if the code is 2.
		if (resParser.getResponseCode() == 2) {
			// The message is logged whatever the code is, but the viewer receives it only with
			// code 2.
			viewer.publicLinkCreated(pbUrl);
		}
	}

	/**
	 * Returns the size of each chunk of file that will be sent to the server 
	 * @return
	 * 		Size of each chunk
	 */    
	private long getChunkSize() {
		// 1,048,576 bytes per chunk. countChunks, the last-chunk size and the chunk offsets in
		// uploadFile all depend on this value.
		return 1048576;
	}
	
	/**
	 * Returns the number of chunks a file would require. It returns -1, if the number of chunks
	 * exceeds Integer.MAX_VALUE.
	 *  
	 * @param file
	 * 			File for which the number of chunks are to be calculated.
	 * @param filePostBytes
	 *            Position in the file from where the upload will be performed
	 *            
	 * @return
	 * 		Returns number of chunks, or -1 if there are too many.
	 */
	private int countChunks( File file, long filePostBytes ) {
		
		long chunkSize = getChunkSize();
		long fileLength = file.length();
		
		if ( filePostBytes > 0 ) {
			fileLength = fileLength - filePostBytes; 
		}
		
		long answer = fileLength / chunkSize;
		// Example: 2,500,000 bytes gives 2 full chunks plus a remainder of 402,848, so 3 chunks.
		// An empty file still needs 1 chunk of 0 bytes.
		if ( fileLength % chunkSize > 0 || fileLength == 0 ) {
			answer++;
		}
		
		// With 1 MiB chunks this applies only to files over roughly 2 PiB.
		if ( answer > Integer.MAX_VALUE ) {
			LoggingFW.log( 30000, this,  "File is too big to handle." ); 
			return -1;
			
		} else {
			
			return (int)answer;
		}
	}	
	
	/**
	 * This build the Request url for Public Link service and returns it
	 * @return
	 * 		Returns fully formed request url for PublicLink service
	 */
	private String getPbServiceUrl() {
		// Every request in this class goes to this URL. Chunk uploads append "&st=u".
		return credentials.getServerUrl() + "/app?operation=pb";
	}	

	/**
	 * Starts a session with the server so the client can start uploading the files.
	 * Server returns with the <i>directory name</i> in the payload.
	 * 
	 * @throws IOException
	 */
	private void startUploadSession( ) throws IOException {
		
		// uploadToken is still null here, so the session starts without one.
		ServerRequest request = new ServerRequest( uploadToken );
		
		Map<String, String> postParams = buildCredentialParams();
		
		String serverUrl = getPbServiceUrl();
		String xml = request.postForTextWithCharset( serverUrl, postParams, "UTF-8" );
		
		// Read right after the first post. Every later ServerRequest is built with this token, so
		// this call must precede all other requests.
		uploadToken = request.getSessionId();

		ResponseParser resParser = new ResponseParser( xml );
		// The payload is only logged, never used.
		String serverFolderName = resParser.getResponsePayload();
		
		LoggingFW.log( 20000, this,  "Server folder name: " + serverFolderName ); 
	}
	
	
	/**
	 * Updates the progress of the current slot.
	 * 
	 * @param done
	 */
	private void updateSlotProgress( double done ) {

		int totalSlots = packageInfo.getFiles().size();
		// Guards against a slot size of 100.0 / 0, which would be Infinity.
		if ( totalSlots == 0 ) {
			// Nothing to do here, without any slots, we can not progress.
			return;
		}
		
		double oneSlotSize = 100.0 / totalSlots;		// Percentage size of one slot
		double currentSlotPercentage = done * oneSlotSize / 100.0;
		// Example: 4 files, slotIndex 2 and done 50 give a slot size of 25, 50 + 12.5, so 62.
		int finalPercentage = (int)( slotIndex * oneSlotSize + currentSlotPercentage);
		viewer.updatePercentDone( finalPercentage );		
	}
	
	/**
	 * Uploads each of the files listed in the package.
	 * 
	 * @return
	 * 		Returns number of errors encountered
	 */
	private int uploadFiles() {
		
		int errorCount = 0;
		List<String> filesToUpload = packageInfo.getFiles();
		StringBuffer errorBuffer = new StringBuffer();
		
		// Listener that turns the progress of individual files into overall progress.
		
		FileProgressListener fileStatusViewer = new FileProgressListener() {
			@Override
			public boolean onProgress( File file, long done, long increment, int iterationIndex, boolean failedAttempt ) {

				// A value of 0 reports nothing. done is turned into a percentage of the file's
				// length.
				if ( done > 0 ) {
					double fileUpdate = (double)done / file.length() * 100.0 ;
					updateSlotProgress( fileUpdate );
				}
				
				return true;
			}
		};
		
		for ( String oneFilenameToUpload : filesToUpload ) {

			File candidateFile = new File( oneFilenameToUpload );

			// Nothing to do if the file is already on the server side.
			if ( isAlreadyOnServer( candidateFile ) ) {
				// The file was moved on the server side. We move to the next file.
				slotIndex++;
				continue;				
			}
			
			// If the file is actually a folder then we need to zip it here and upload
			if ( candidateFile.isDirectory() )  {
				
				// zippedFile supplies only the name used on the server. The content sent is the
				// temp archive built below.
				File zippedFile = PackageHolder.toZipFile( candidateFile );
				try {
					File tempZippedFile = TempFileFactory.getInstance().createTempFile( "zipdir" );
					
					LoggingFW.log( 20000, this,  "Zipped file for the folder: " + tempZippedFile.getAbsolutePath() );
					ZipUtils.zipFolder( candidateFile.getAbsolutePath(), tempZippedFile.getAbsolutePath() );
					
					if ( !uploadFile( tempZippedFile, errorBuffer, fileStatusViewer, zippedFile.getName() ) ) {
						errorCount += 1;
					}
					
					// Delete the temp file created for zipping the folder.
					tempZippedFile.delete();
					
				} catch (Exception e) {
					LoggingFW.log( 40000, this,  "Unable to zip " + candidateFile + ". Error: " + e.getMessage() );
					errorCount += 1;
				}
				
			} else {
				
				if ( !uploadFile( candidateFile, errorBuffer, fileStatusViewer, null ) ) {
					errorCount += 1;
				}
			}
			
			// Move on to the next slot
			slotIndex++;
		}

		return errorCount;
	}
	
	/**
	 * Checks if this file is already on server or not. If not, then it returns <code>false</code>. If the file is
	 * already on server, then a move request is sent to the server to move the file to the 
	 * appropriate destination. 
	 *  
	 * @param candidateFile
	 * 			Location of the file on the client side.
	 * 
	 * @return
	 * 			Returns <code>true</code> if the file could be moved on the server side.
	 */
	private boolean isAlreadyOnServer( File candidateFile ) {
		
		// Without credentials no profile can be found.
		if ( credentials == null ) {
			return false;
		}
		
		// Identify the SyncProfile which is responsible for this.
		SyncProfile sp = ExchangeCommunication.getSyncProfile( credentials.getUid() );
		if ( sp == null ) {
			return false;
		}
		
		// Obtain BackupHolders from the SyncProfile.
		List<BackupHolder> backupHolders = sp.getIncludedObjects();
		
		for ( BackupHolder backupHolder : backupHolders ) {
			String path = candidateFile.getAbsolutePath();
			
			// Plain string-prefix match on the absolute path. The first holder whose move succeeds
			// ends the search, and holders whose move fails are passed over.
			if ( path.startsWith( backupHolder.getClientPath() ) ) {
				// If attempt to move the files is successful, we have nothing to do here
				if ( tryMoveOnServer( candidateFile, sp, backupHolder ) ) {
					return true;
				}
			}
		}
				
		return false;
	}
	
	
	/**
	 * Returns <code>true</code> if the move worked on the server side.
	 * 
	 * @param candidateFile
	 * 			Location of the file on the client
	 * @param syncProfile
	 * 			SyncProfile representing the file location
	 * @param backupHolder
	 * 			Information about the location of the file on client side.
	 * 			
	 * @return
	 * 			<code>true</code> if the file could be moved on the server else it returns
	 * 			<code>false</code>.
	 */
	private boolean tryMoveOnServer( File candidateFile, SyncProfile syncProfile, BackupHolder backupHolder ) {
		ServerRequest request = new ServerRequest( uploadToken );
		
		Map<String, String> postParams = new HashMap<String, String>();
		
		postParams.put( "st", 	"cip" );
		postParams.put( "pn", 	syncProfile.getProfileId() );
		postParams.put( "sp", 	backupHolder.getServerPath() );
		postParams.put( "rfn", 	backupHolder.getRelativePath( candidateFile ) );
		postParams.put( "fs", 	candidateFile.length() + "" );
		
		// Hash code of the encryption key, or empty if there is no encryption
		String hashCode = "";
		if ( syncProfile.getEncryptionKey() != null && !syncProfile.getEncryptionKey().isEmpty() ) {
			// Only String.hashCode of the key is sent, never the key itself. An empty value means
			// the profile has no key.
			hashCode = syncProfile.getEncryptionKey().hashCode() + "";
		}
		postParams.put( "enc", hashCode );

		String serverUrl = getPbServiceUrl();
		
		try {
			String xml = request.postForTextWithCharset( serverUrl, postParams, "UTF-8" );
			
			ResponseParser resParser = new ResponseParser( xml );
			String pbUrl = resParser.getResponseMessage();
			
			LoggingFW.log( 20000, this,  "Public link: " + pbUrl ); 
			
			// If the code is 3, that means the file could be successfully moved to the said location.
			if (resParser.getResponseCode() == 3) {
				// Only code 3 means the server moved the file. Any other code, or an IOException,
				// leads to a normal upload.
				return true;
			}
			
		} catch (IOException e) {
			LoggingFW.log( 40000, this,  "Unable to send move request to server. " + e.getMessage() ); 
		}
		
		return false;
	}

	/**
	 * Uploads individual files to the server.
	 * 
	 * @param originalFile
	 * 			File to upload
	 * @param errorMessages
	 * 			Buffer to which the error messages for this file
	 * 			would be added. If no errors, there would be
	 * 			no message added.
	 * @param viewer
	 * 			Listener to report the progress of this file to
	 * @param fileNameOnServer
	 * 			Name of the file on the server, or <code>null</code> to use the original name
	 * @return
	 * 			Returns <code>true</code> if the file could be 
	 * 			successfully uploaded, or if the server reported a
	 * 			"300-" error for it.
	 */
	public boolean uploadFile( File originalFile, StringBuffer errorMessages, FileProgressListener viewer,  String fileNameOnServer ) {

		// Encrypt before uploading, if needed.
		File candidateFile = encryptIfNeeded( originalFile );
		// The encryption failure has already been logged.
		if ( candidateFile == null ) {
			return false;
		}
		
		if ( fileNameOnServer == null ) {
			// The name comes from the original file, so an encrypted temp file is stored under the
			// original name.
			fileNameOnServer = originalFile.getName();
		}

		try {
			// Uploads always start at the beginning of the file.
			long startingBytePosInFile = 0;
		
			long fileFileLength = candidateFile.length();
		
			// The start position is always 0 here, so the subtraction below never applies.
			int totalChunks = countChunks( candidateFile, startingBytePosInFile  );
		
			// Substract allready uploaded bytes.
			if ( startingBytePosInFile > 0 ) {
				fileFileLength = fileFileLength - startingBytePosInFile ; 
			}
		
			// If the answer is less then 0, then ignore the file.
			if ( totalChunks < 0 ) {
				LoggingFW.log( 40000, this, "Number of chunks is less then 0" );
				return false;
			}
		
			long chunkSize = getChunkSize();
			for (int i = 0; i < totalChunks; i++) {
			
				ServerRequest sRequest = new ServerRequest( uploadToken );

				try {
				
					int currentChunkSize = (int)chunkSize;
				
					// We want to reduce the chunk size for the last one
					if ( i == totalChunks - 1 ) {
						// Sized from candidateFile, which may be the encrypted copy. For the
						// 2,500,000-byte example, i = 2 gives 2,500,000 - 2,097,152 = 402,848.
						currentChunkSize = (int)( fileFileLength - (long)currentChunkSize * i);
					}
				
					String serverUrl = getPbServiceUrl() + "&st=u";
					// Each chunk is a separate request carrying uploadToken.
					HttpURLConnection sConn = sRequest.openConnection( serverUrl, 1 );

					// Each body is a fixed header followed by exactly currentChunkSize bytes of
					// the file. The header is the int 1, the 1-based chunk number, the chunk
					// count, the chunk size and the server-side name.
					OutputStream output = sConn.getOutputStream();

					// Step 1: Send 1
					DataWriter.writeInt( output, 1 );

					// Step 2: Send current chunk
					DataWriter.writeInt( output, i + 1 );

					// Step 3: Total number of chunks
					DataWriter.writeInt( output, totalChunks );

					// Step 4: Size of current chunk
					DataWriter.writeInt( output, currentChunkSize );
				
					// Step 5: The output name.
					DataWriter.writeString( output, fileNameOnServer );
				
					// Step 6: Now start sending the data.
					long fileStartPosition = ( i * getChunkSize() + startingBytePosInFile );
					// For chunk 3 of the example the range starts at 2,097,152.
					long totalBytesWritten = FileUtils.copyRange( candidateFile, output, fileStartPosition, fileStartPosition + currentChunkSize, null );
				
					LoggingFW.log( 10000, this,  "Sent " + totalBytesWritten + " bytes" );

					// Step 7: Wait for response
					InputStream in = sConn.getInputStream();
					String data = FileUtils.readStream( in );
					ResponseParser responseParser = new ResponseParser( data );
				
					// Only -4 is treated as an error here. Any other code moves on to the next
					// chunk.
					int code = responseParser.getResponseCode();
				
					// See if the code signifies an error
					if ( code == -4 ) {
						// Log the error.
						String message = responseParser.getResponseMessage();
						LoggingFW.log( 40000, this,  "Unable to upload " + originalFile.getAbsolutePath() + ", " + message );
						// Only 300- message should be forwarded back to the user.
						if ( message.startsWith( "300-" ) ) {
							// substring(4) drops the "300-" prefix. Returning true keeps the file
							// out of the error count, but the remaining chunks are not sent.
							errorMessages.append( originalFile.getAbsolutePath() ).append( ". " ).append( message.substring( 4 )).append( "\r\n" );
							return true;
						} else {
							return false;
						}
					}

					// Flush and close output
					output.flush();
					output.close();
				
				} catch (IOException e) {
					LoggingFW.log( 40000, this,  e.getMessage() ); 
					return false;
				}
			
				// Report that one slice is sent to the server
				viewer.onProgress( originalFile, Math.min( chunkSize * ( i + 1 ), originalFile.length() ), chunkSize, i + 1, false );

			}
		
			return true;
		
		} finally {
			// Delete the encrypted copy made for the upload.
			if ( candidateFile != originalFile ) {
				// Reference comparison, so only a copy made by encryptIfNeeded is deleted. This
				// runs on every return path, including errors.
				candidateFile.delete();
			}
		}
	}	
	
	
	/**
	 * Uploads the working file to the server as PublicLink.package. This will be the first file uploaded.
	 * 
	 * @throws IOException
	 * 			if the server did not take the package
	 */
	private void uploadPublicLinkPackage() throws IOException {
	
		StringBuffer errorMessages = new StringBuffer();
		
		// The package's progress is not reported, so this listener only returns true.
		FileProgressListener statusViewer = new FileProgressListener() {
			@Override
			public boolean onProgress( File file, long done, long increment, int iterationIndex, boolean failedAttempt ) {
				return true;
			}
		};
		
		// We don't have to monitor the progress.
		if ( !uploadFile( workingFile, errorMessages, statusViewer, "PublicLink.package" ) || errorMessages.length() > 0 ) {
			// The package must upload fully. A false return, or a "300-" message that uploadFile
			// reports as true, aborts upload() before the link is requested.
			throw new IOException( "Unable to upload PublicLink.package. " + errorMessages );
		}
	}
	
}
