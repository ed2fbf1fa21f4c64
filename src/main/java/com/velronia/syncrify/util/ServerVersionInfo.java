/*
 * Parses one underscore-separated server reply line of the form version_size_lastModified into the
 * inherited VersionFile fields and converts the result to a FileVersionRecord. blockSize keeps the
 * -1 set by the inherited no-arg constructor.
 */
package com.velronia.syncrify.util;

import app.server.AppException;

import com.velronia.syncrify.client.fx.FileVersionRecord;

import java.io.File;

import util.CommandTokenizer;
import util.FileUtils;

public class ServerVersionInfo extends VersionFile {

	public static String versionPrefix(int i) {
		return FileUtils.replace("ver###_", "###", i + "");
	}
	
	public static File buildNamedVersionFile(File selectedFile, int selectedVersionNumber) {
		// For example, selectedFile /a/b.txt with version 3 gives /a/ver3_b.txt.
		return new File(selectedFile.getParentFile(), versionPrefix(selectedVersionNumber) + selectedFile.getName());
	}
	

	public ServerVersionInfo(String line) throws AppException {
		if (line == null || line.trim().length() == 0) {
			throw new AppException("Invalid line encountered.");
		}
		CommandTokenizer token = new CommandTokenizer(line, "_");
		try {
			versionNumber 	= Integer.parseInt(token.getToken(0));
			fileSize 	= Long.parseLong(token.getToken(1));
			lastModified = Long.parseLong(token.getToken(2));
		} catch (Exception ex) {
			throw new AppException("Server did not return data as expected.");
		}
	}
	
	public FileVersionRecord toFileVersionRecord() {
		return new FileVersionRecord(this.versionNumber, lastModified, fileSize);
	}
	
}
