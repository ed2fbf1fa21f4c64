package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.velronia.commons.util.logging.LoggingFW;

import config.AppSettings;

/**
 * Loads config/system.properties and copies its entries into the System properties; a property
 * already set (e.g. with -D on the command line) keeps its value.
 */
public class SystemPropertyLoader {
	/**
	 * Holds what loadProperties read. It is empty until then, or when the file is missing or
	 * unreadable.
	 */
	private final Properties properties = new Properties();

	/**
	 * A missing file is not an error. A read error is logged, and whatever was loaded before it is
	 * kept.
	 */
	public void loadProperties() {
		File file = new File(AppSettings.getInstance().getConfigDirectory(), "system.properties");
		if (!file.exists()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file + ". " + e.getMessage());
		}
	}

	public void applyToSystemProperties() {
		for (String name : properties.stringPropertyNames()) {
			// Only names with no System value are set, so -D values win. Values are trimmed, e.g.
			// " 8080 " becomes "8080".
			if (System.getProperty(name) == null) {
				System.setProperty(name, properties.getProperty(name).trim());
			}
		}
	}
}
