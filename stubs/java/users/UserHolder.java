package users;

import java.io.File;

/**
 * Stand-in for the Syncrify server's user record; it keeps only the repository folder that
 * holds the user's profiles.
 */
public class UserHolder {
	private String repository;

	public void setDescription(String description) {
	}

	public void setFullName(String fullName) {
	}

	public void setLogin(String login) {
	}

	public void setPassword(String password) {
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public File getRepositoryFolder() {
		return new File(repository).getAbsoluteFile();
	}
}
