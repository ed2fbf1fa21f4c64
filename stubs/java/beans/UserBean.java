package beans;

/**
 * Stand-in for the Syncrify server's user listing bean (the real server is not available).
 */
public class UserBean {
	private String fullName;
	private String login;
	private String repository;
	private int userType;
	private int groupId;
	private String quota;
	private boolean active;
	private String comment;
	private int flags;
	private long fileCount;

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}
}
