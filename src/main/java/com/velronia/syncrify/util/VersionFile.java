package com.velronia.syncrify.util;

import app.server.AppException;

import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;

import util.FileUtils;
import util.CommandTokenizer;

/**
 * Raw Comparable. compareTo casts its argument, so comparing with a non-VersionFile throws
 * ClassCastException.
 */
public class VersionFile implements Comparable {
	/**
	 * This field is public and not final. Changing it alters both the names that get built and the
	 * regex that parses them.
	 */
	public static String versionSuffix = "_synver"; 
	/**
	 * @param originalFileOnServer
	 * @param verNum
	 * @param blkSize
	 * @return
	 */
	public static File buildVersionFile(File originalFileOnServer, int verNum, int blkSize) {
		// The size is the file's current length at call time. For example, "a.txt" at version 3,
		// 2048 bytes long, with block size 512, gives "a.txt.3_2048_512_synver".
		return new File(originalFileOnServer.getParentFile(), originalFileOnServer.getName() + "." + verNum + "_" + originalFileOnServer.length() + "_" + blkSize + versionSuffix);
	}
	public static String versionFileRegex() {
		return "\\.[\\d]+_[\\d]+_[\\d]+" + versionSuffix;
	}
	
	/** 
	 * Version number of the file.
	*/
	protected int versionNumber;
	
	/** 
	 * the size of this file.
	*/
	protected long fileSize;
	
	/**
	 * The block size when version file was generated.
	 */
	protected int blockSize;
	
	/**
	 * The time when this version was last modified.
	 */
	protected long lastModified;
	
	/**
	 * -1 marks a field that is unset. getDisplayName treats a versionNumber of -1 as the current
	 * file.
	 */
	public VersionFile(){
		versionNumber = -1;
		fileSize = -1;
		blockSize = -1;
	}
	
	/**
	 * Parses the file name, and extracts all relevant details from it. The file name is
	 * expected to be of the following format:  <OriginalFileName>.<VersionNumber>_<SizeOfFile>_<BlockSize>_synver
	 * 
	 * @param fileName
	 * @throws AppException
	 */
	public VersionFile(String fileName) throws AppException {
		if (! text.PatternMatcher.matches(fileName, versionFileRegex())) {
			throw new AppException(fileName + " does not appear to be a valid version file." );
		}
		// Dots inside the original name do no harm. The suffix contains no dot, so the last dot is
		// always the one before the version number.
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos == -1) {
			throw new AppException(fileName + " does not appear to be a valid version file. Ending dot not found");
		}
		// For example, "3_2048_512_synver" yields tokens 3, 2048 and 512. The trailing "synver"
		// token is ignored.
		String lastPart = fileName.substring(dotPos+1);
		CommandTokenizer tokens = new CommandTokenizer(lastPart, "_");
		try {
			this.versionNumber = Integer.parseInt(tokens.getToken(0));
			this.fileSize = Long.parseLong(tokens.getToken(1));
			this.blockSize = Integer.parseInt(tokens.getToken(2));
		} catch (Exception ex) {
			throw new AppException(fileName + " does not appear to be a valid version file." + ex.getMessage());
		}
	}
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object arg0)
	{
		return this.compareVersionNumber((VersionFile) arg0);
	}
	/**
	 * 
	 * @param that
	 * @return
	 */
	public int compareVersionNumber(VersionFile that) {
		// The comparison is reversed, so higher version numbers sort first.
		if (that.versionNumber < this.versionNumber) {
			return -1;
		} else if (that.versionNumber > this.versionNumber) {
			return 1;
		} else {
			return 0;
		}
	}
	public String getDisplayName() {
		if (this.versionNumber == -1) {
			return FileUtils.formatDate(lastModified) + " - " + LocalizedManager.getInstance().getMessage("VDLG_CURRENT");
		} else {
			return FileUtils.formatDate(lastModified) + " - " + LocalizedManager.getInstance().getMessage("VDLG_VERSION") + " " + this.versionNumber;
		}
	}
	/**
	 * gmtOffset must be in the same unit as lastModified.
	 */
	public long getLocalLastModified(int gmtOffset) {
		return lastModified + gmtOffset;
	}
	public long getFileSize() {
		return this.fileSize;
	}
	/**
	 * 
	 * @param originalFileOnServer
	 * @return
	 */
	public File toVersionFile(File originalFileOnServer) {
		// Unlike buildVersionFile, this uses the stored fileSize rather than the file's present
		// length.
		return new File(originalFileOnServer.getParentFile(), originalFileOnServer.getName() + "." + this.versionNumber + "_" + this.fileSize + "_" + this.blockSize + versionSuffix);
	}
	public int getVersionNumber() {
		return versionNumber;
	}
	public void setLastModified(long d) {
		lastModified = d;
	}
	@Override
	public String toString() {
		// The output uses the server-line layout, versionNumber_fileSize_lastModified. It is not
		// the file-name layout, and it leaves out blockSize.
		return this.versionNumber+"_"+fileSize+"_"+lastModified; 
	}
}
