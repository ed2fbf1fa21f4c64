/*
 * Compares one local file with what the server reports for it and sorts the pair into one of the
 * FS_ states. The caller sets the local file and, when the server has a copy, its size and
 * last-modified time. getStatus derives the state from the file system on each call. The string
 * getters format that state, or the raw values, for plain text or HTML.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;

import util.FileUtils;

public  class FileStatusHolder implements Comparable<FileStatusHolder> {

    /** *** Finite states of a file on server versus local *** */
    public static final int FS_INVALID = 0;
    public static final int FS_NEW_ON_CLIENT = 1;
    public static final int FS_NOT_FOUND_ON_CLIENT = 2;
    public static final int FS_NEWER_ON_SERVER = 3;
    public static final int FS_NEWER_ON_CLIENT = 4;
    public static final int FS_SIZE_MISMATCHED = 5;
    public static final int FS_FILE_MATCHED = 6;
    
    /**
     * Allowed gap in milliseconds between local and server timestamps before they count as
     * different. It defaults to 4000 and is read once from syncrify.fileDateCompPadding when the
     * class loads.
     */
    private static long fileDateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

    private long lastModifiedOnServer;
    /**
     * -1 marks that the server has no copy; both the remote getters and getStatus rely on this
     * sentinel.
     */
    private long sizeOnServer = -1;
    private File localFile;

    /**
     * Holders are ordered and compared by absolute local path only, and both need a local file
     * set.
     */
    @Override
	public int compareTo(FileStatusHolder anotherStatus) {
		return this.localFile.getAbsolutePath().compareTo(anotherStatus.localFile.getAbsolutePath());
	}

    /**
     * Agrees with compareTo: server values play no part in equality.
     */
    @Override
    public boolean equals(Object anotherStatus) {
        if (anotherStatus instanceof FileStatusHolder) {
        	return this.localFile.getAbsolutePath().equals(((FileStatusHolder) anotherStatus).localFile.getAbsolutePath());
        }
        return false;
    }
    public long getLastModifiedOnServer() {
        return lastModifiedOnServer;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getLocalFileLMD() {
        if ( !localFile.exists()) {
            return "N/A";
        }
        return FileUtils.formatDate(localFile.lastModified());
    }

    public String getLocalFileSize() {
        if ( !localFile.exists()) {
            return "N/A";
        }

        return FileUtils.formatSize(localFile.length());
    }

    public String getRemoteFileLMD() {
        if (sizeOnServer == -1) {
            return "N/A";
        }
        return FileUtils.formatDate(lastModifiedOnServer);
    }

    public String getRemoteFileSize() {
        if (sizeOnServer == -1) {
            return "N/A";
        }
        return FileUtils.formatSize(sizeOnServer);
    }

    public long getSizeOnServer() {
        return sizeOnServer;
    }

    /**
     * Checks run in a fixed order: no file set, missing locally, missing on the server,
     * timestamps, then sizes. Because time is checked before size, a file whose time and size both
     * differ is reported as newer, not as mismatched.
     */
    public int getStatus() {
        if (localFile == null) {
            return FS_INVALID;
        }
        
        if ( !localFile.exists()) {
            return FS_NOT_FOUND_ON_CLIENT;
        }

        if (sizeOnServer == -1) { // File does not exist on server. 
            return FS_NEW_ON_CLIENT;
        }
        
        // See whether they match or not
        boolean timeMatched = Math.abs(localFile.lastModified() - lastModifiedOnServer) < fileDateCompPadding;
        if (!timeMatched) {
            if (localFile.lastModified() < lastModifiedOnServer) {
                return FS_NEWER_ON_SERVER;
            } 
            return FS_NEWER_ON_CLIENT;
        }

        if (localFile.length() != sizeOnServer) {
            return FS_SIZE_MISMATCHED;
        }

        return FS_FILE_MATCHED;
    }

    public String getStatusString() {
    	int status = getStatus();
        switch (status) {
	        case FS_NEWER_ON_SERVER:
	            return "Server has a newer copy";
	        case FS_NEWER_ON_CLIENT:
	            return "Client has a newer copy";
	        case FS_NEW_ON_CLIENT:
	            return "File not found on server";
	        case FS_NOT_FOUND_ON_CLIENT:
	            return "File not found on client";
	        case FS_FILE_MATCHED:
	            return "Matched";
	        case FS_SIZE_MISMATCHED:
	            return "Size does not match";
	        default:
	            return "Invalid and/or error";
        }
    }

    public void setLastModifiedOnServer(long lastModifiedOnServer) {
        this.lastModifiedOnServer = lastModifiedOnServer;
    }

    public void setLocalFile(File localFile) {
        this.localFile = localFile;
    }

    public void setSizeOnServer(long sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
    }

    @Override
	public String toString() {
        return localFile.getAbsolutePath() + " - " + getStatusString();
    }
    
    /**
     * Uses the same state mapping as getStatusString, but wraps a LocalizedManager message in a
     * span whose CSS class names the state. &laquo; marks the server-to-client states and &raquo;
     * the client-to-server ones.
     */
    public String getStatusString4Html() {
    	// This will return a string that will have a tag surrounding the status
    	int status = getStatus();
        switch (status) {
	        case FS_NEWER_ON_SERVER:
	        	return "<span class='stNewOnServer'>&laquo; " + LocalizedManager.getInstance().getMessage("FDS_SERVER_HAS_NEWER_COPY") + "</span>";
	      
	        case FS_NEWER_ON_CLIENT:
	        	return "<span class='stNewOnClient'>&raquo; " + LocalizedManager.getInstance().getMessage("FDS_CLIENT_HAS_NEW_COPY") + "</span>";
	            
	        case FS_NEW_ON_CLIENT:
	            return "<span class='stUpload'>&raquo; " + LocalizedManager.getInstance().getMessage("FDS_NOT_ON_SERVER") + "</span>";
	            
	        case FS_NOT_FOUND_ON_CLIENT:
	        	return "<span class='stRestore'>&laquo; " + LocalizedManager.getInstance().getMessage("FDS_NOT_FOUND_ON_CLIENT") + "</span>";
	            
	        case FS_FILE_MATCHED:
	        	return "<span class='stMatched'>&nbsp;&nbsp;"  + LocalizedManager.getInstance().getMessage("FDS_MATCHED") + "</span>";
	        	
	        case FS_SIZE_MISMATCHED:
	            return "<span class='stSizeMismatch'>&nbsp;&nbsp;" + LocalizedManager.getInstance().getMessage("FDS_SIZE_NO_MATCH") + "</span>";
	            
	        default:
	        	return "<span class='stError'>&nbsp;&nbsp;" + LocalizedManager.getInstance().getMessage("FDS_INVALID_ERROR") + "</span>";
	            
        }
    }
    
}
