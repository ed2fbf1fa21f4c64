package N;

import config.ServerProperties;

/**
 * The server's sign-in switches: OAuth (single sign-on) is on when the property oauthEnabled is true.
 */
public class PrePostSettings {
	private static PrePostSettings singleton = null;

	public static synchronized PrePostSettings getInstance() {
		if (singleton == null) {
			singleton = new PrePostSettings();
		}
		return singleton;
	}

	/**
	 * Not cached here: each call asks ServerProperties again.
	 */
	public boolean isOAuthEnabled() {
		return ServerProperties.getInstance().getBoolean("oauthEnabled");
	}
}
