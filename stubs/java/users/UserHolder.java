package users;

import java.io.File;

/**
 * Stand-in for the Syncrify server's user record: login, password, names and the
 * repository folder that holds the user's profiles.
 */
public class UserHolder {
	private String description;
	private String fullName;
	private String login;
	private String password;
	private String repository;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public File getRepositoryFolder() {
		return new File(repository).getAbsoluteFile();
	}
}
