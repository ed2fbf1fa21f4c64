package com.velronia.syncrify.api;

import beans.UserBean;

import users.UserHolder;
import users.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Sample user manager with a single hard-coded test user. It is meant to be 
 * a sample for understanding concepts. 
 * 
 * */


public class SampleUserManager implements UserManager {
	/**
	 * Read once, when the class is loaded. Every user and repository lookup returns this one path.
	 */
	private static final String REPOSITORY = System.getProperty("syncrify.repository", "C:\\Backup");

	public SampleUserManager() {
	}

	/**
	 * The mutating methods do nothing and save always reports success, so no change is kept.
	 */
	public void addUser(UserHolder oneUserHolder) {
	}

	public void addUserProfile(String userLogin, String profile) {
	}

	@Override
	public UserHolder fetchUserHolder(String login, String password) {
		// Only this one login matches, in any case. The password passed in is stored on the holder
		// as given.
		if (login != null && login.equalsIgnoreCase("tester@xyzcorp.com")) {
			UserHolder answer = new UserHolder();
			answer.setDescription("");
			answer.setFullName("Tester");
			answer.setLogin(login);
			answer.setPassword(password);
			answer.setRepository(REPOSITORY);

			
			return answer;
		}
		return null;
	}		
	
	public Set<String> getAllRepositories() {
		Set<String> answer = new HashSet<String>();
		answer.add(REPOSITORY);
		return answer;
	}

	/**
	 * groupId is ignored, so every group sees the same single user.
	 */
	public List<UserBean> getAllUsers(int groupId) {
		return getAllUsers();
		
	}

	public List<UserBean> getAllUsers() {
		List<UserBean> users = new ArrayList<UserBean>();
		UserBean candidate = new UserBean();
		candidate.setFullName("Tester");
		candidate.setLogin("tester@xyzcorp.com");
		candidate.setRepository(REPOSITORY);
		candidate.setUserType(0);
		candidate.setGroupId(0);
		candidate.setQuota("-1");
		candidate.setActive(true);
		candidate.setComment("");
		candidate.setFlags(0);
		candidate.setFileCount(0);
		
		users.add(candidate);
		return users;
	}

	public int getTotalUserCount() {
		return 1;
	}

	/**
	 * The password and IP address are not consulted.
	 */
	public boolean isUserValid(String userId, String password, String ipAddress) {
		if (userId != null && userId.equalsIgnoreCase("tester@xyzcorp.com")) {
			return true;
		}
		return false;
	}

	public void modifyUser(UserHolder oneUserHolder) {
	}

	@Override
	public void reload() {
	}

	public void removeUser(String email) {
	}

	public boolean save() {
		return true;
	}

	public void setDiskUsage(String email, long diskUsage) {
	}
	
	public String getPersistentType() {
		return "SampleUserManager";
	}
	

	/**
	 * Returns the one sample user whatever login is passed, never null.
	 */
	public UserBean fetchUserBean(String login) {
		return getAllUsers().get(0);
	}
}
