package config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.velronia.commons.util.logging.LoggingFW;

import xml.XmlConfigAdapter;

/**
 * Application settings that do not change while the server runs. The data folder comes from the
 * system property sradef.data.path (none: the working directory is used); the config folder is
 * the data folder's "config" folder. The other settings are read from config/StaticConfig.xml,
 * one element per setting under the root element.
 */
public class AppSettings extends XmlConfigAdapter {
	public static final String FILE_NAME = "StaticConfig.xml";
	private static AppSettings singleton = null;
	private boolean loaded = false;

	private AppSettings() {
	}

	public static synchronized AppSettings getInstance() {
		if (singleton == null) {
			singleton = new AppSettings();
		}
		return singleton;
	}

	/** Drops the loaded settings, so that the next call reads them again. */
	public static synchronized void reset() {
		// Only later getInstance calls see a new instance; a reference kept from before still
		// holds the old values.
		singleton = null;
	}

	private synchronized String get(String name, String def) {
		if (!loaded) {
			// Set before reading, so the file is read at most once per instance, even when reading
			// fails.
			loaded = true;
			File file = new File(getConfigDirectory(), FILE_NAME);
			if (file.exists()) {
				readConfigFile(file);
			} else {
				LoggingFW.log(30000, this, "Settings file not found: " + file.getAbsolutePath());
			}
		}
		// Without a file, or with an unreadable one, every setting takes its default.
		if (document == null) {
			return def;
		}
		String value = getEmbeddedNodeValue(document.getDocumentElement(), name, null);
		// Values are trimmed, so " app " reads as "app".
		return value == null ? def : value.trim();
	}

	private boolean getFlag(String name) {
		// Only "true", in any case, is true; a missing or any other value is false.
		return "true".equalsIgnoreCase(get(name, "false"));
	}

	/** The data folder named by sradef.data.path, or "" when none is set. */
	public String getDataFolderLocation() {
		return System.getProperty("sradef.data.path", "");
	}

	public File getDataDirectory() {
		String data = getDataFolderLocation();
		// An empty location means the working directory; a relative one resolves against it.
		return new File(data.isEmpty() ? "." : data).getAbsoluteFile();
	}

	public File getConfigDirectory() {
		return new File(getDataDirectory(), "config");
	}

	/** The absolute web root (holding conf/web.xml and webapps/ROOT): the system property sradef.web.root, else webRoot. */
	public String getWebRootDirectory(boolean absolute) {
		// The system property wins over the webRoot element; a relative path resolves against the
		// working directory.
		return new File(System.getProperty("sradef.web.root", get("webRoot", "htdocs"))).getAbsolutePath();
	}

	/** The path of the FrontController, without a leading slash. */
	public String getControllerPath() {
		return get("controllerPath", "app");
	}

	public String getOperationFilterClassName() {
		return get("operationFilterClass", "");
	}

	public String getValveClassName() {
		return get("valveClass", "");
	}

	public boolean isMultiHost() {
		return getFlag("multiHost");
	}

	public boolean isMultiTenant() {
		return getFlag("multiTenant");
	}

	public boolean isSiteIsolationEnabled() {
		return getFlag("siteIsolation");
	}

	public boolean isPageEditingByAuth() {
		return getFlag("pageEditingByAuth");
	}

	public boolean usesRdbms() {
		return getFlag("usesRdbms");
	}

	/** The host whose requests are global (not a tenant's) in multi-tenant mode. */
	public String getGlobalHost() {
		return get("globalHost", "localhost");
	}

	public List<Runnable> getStartupTasks() {
		return createTasks("startupTasks");
	}

	public List<Runnable> getCleanupTasks() {
		return createTasks("cleanupTasks");
	}

	/* The element holds Runnable class names separated by commas. */
	private List<Runnable> createTasks(String name) {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// An empty element splits into one blank name, which is skipped, so there are no tasks.
		for (String className : get(name, "").split(",")) {
			if (className.trim().isEmpty()) {
				continue;
			}
			try {
				// Each class needs an accessible no-argument constructor. A class that fails is
				// logged, and the others are still created in listed order.
				tasks.add((Runnable) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to create task " + className + ". " + e);
			}
		}
		return tasks;
	}
}
