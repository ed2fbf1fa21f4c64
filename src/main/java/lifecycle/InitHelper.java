package lifecycle;

import com.velronia.commons.util.logging.LoggingFW;

import config.AppSettings;
import config.ServerProperties;

/**
 * Loads the settings when the server starts, so that a missing or broken settings file shows in
 * the log at once.
 */
public class InitHelper {
	public static void initialize() {
		LoggingFW.log(20000, "InitHelper", "Config folder: " + AppSettings.getInstance().getConfigDirectory());
		// getInstance reads AppConfig.xml here, and the web root lookup reads StaticConfig.xml. A
		// port of 0 means httpPort is unset or not a number.
		LoggingFW.log(20000, "InitHelper", "Web root: " + AppSettings.getInstance().getWebRootDirectory(true)
				+ ", HTTP port: " + ServerProperties.getInstance().getInt("httpPort", 0));
	}
}
