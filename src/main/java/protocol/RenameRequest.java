package protocol;

/**
 * Asks the server to rename the newest folder matching a pattern under a parent folder
 * of the profile (used by the bare metal plugin). Answered by a response of type 5.
 */
public class RenameRequest extends ProtocolRequest {

	/**
	 * The request type is always RENAME; jobId and timeStamp are passed through unchanged.
	 */
	public RenameRequest(int jobId, long timeStamp) {
		super(RENAME, jobId, timeStamp);
	}

	/**
	 * Each setter stores one value under its key string, and that string is what is sent, so
	 * renaming a key changes the request.
	 */
	public void setFolderName(String folderName) {
		set("folderName", folderName);
	}

	public void setFolderPattern(String regex) {
		set("folderPattern", regex);
	}

	public void setMaxRenames(int maxRenames) {
		set("maxRenames", maxRenames);
	}

	public void setParentFolder(String parentFolder) {
		set("parentFolder", parentFolder);
	}
}
