package users;

/**
 * Stand-in for the Syncrify server's user-manager plug-in interface (the real server is
 * not available); implemented by com.velronia.syncrify.api.SampleUserManager.
 */
public interface UserManager {

	/** @return the user's details when the login is known and the password accepted, else null */
	UserHolder fetchUserHolder(String login, String password);

	void reload();
}
