package sync;

import java.io.File;

/**
 * Stand-in for the Syncrify server's plug-in interface that places a profile's files on
 * disk and admits requests (the real server is not available); implemented by
 * com.velronia.syncrify.api.SampleSyncManager.
 */
public interface SyncAccessManager {

	/** What a requested path names. */
	enum FileType { ftFile, ftFolder }

	File getAbsoluteFile(String userId, String profileName, String path, String fileName, FileType fileType);

	boolean isAcceptable(String userId, String password, String profileName, String path, String fileName, StringBuffer errorMessage);
}
