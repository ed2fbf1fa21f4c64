package beans;

/**
 * Stand-in for the Syncrify server's user listing bean (the real server is not available); it keeps no values.
 */
public class UserBean {
	public void setFullName(String fullName) {
	}

	public void setLogin(String login) {
	}

	public void setRepository(String repository) {
	}

	public void setUserType(int userType) {
	}

	public void setGroupId(int groupId) {
	}

	public void setQuota(String quota) {
	}

	public void setActive(boolean active) {
	}

	public void setComment(String comment) {
	}

	public void setFlags(int flags) {
	}

	public void setFileCount(long fileCount) {
	}
}
