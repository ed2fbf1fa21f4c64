/*
 * Answers SyncAccessManager by asking a new SampleUserManager for the user on each call. Files
 * resolve under that user's repository folder, and a request is accepted when its user id and
 * password find a user.
 */
package com.velronia.syncrify.api;

import sync.SyncAccessManager;

import users.UserHolder;
import users.UserManager;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import util.FileUtils;

public class SampleSyncManager implements SyncAccessManager {
	public SampleSyncManager() {
	}

	/**
	 * Resolves {repository}/{profile}/{path}/{fileName} for the given user.
	 **/
	public File getAbsoluteFile(String userId, String profileName, String path, String fileName, FileType fileType) {
		UserManager uMan = new SampleUserManager();
		UserHolder oneUserHolder = uMan.fetchUserHolder(userId, null);
		if (oneUserHolder == null) {
			return null;
		}

		// The folder is created on demand; null is returned when the user is unknown or the folder
		// is still absent after mkdirs.
		File folder = oneUserHolder.getRepositoryFolder();
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		if (!folder.exists()) {
			LoggingFW.log(40000, this, "Unable to access " + folder.getAbsolutePath() + ". Path not found.");
			return null;
		}

		return new File(folder, FileUtils.FILE_SEPARATOR + profileName + FileUtils.FILE_SEPARATOR + path + FileUtils.FILE_SEPARATOR + fileName);
	}

	/**
	 * Only the user id and password decide the result; the other parameters are not read.
	 */
	public boolean isAcceptable(String userId, String password, String profileName, String path, String fileName, StringBuffer errorMessage) {
		UserManager uMan = new SampleUserManager();
		if (uMan.fetchUserHolder(userId, password) != null) {
			return true;
		}
		return false;
	}
}
