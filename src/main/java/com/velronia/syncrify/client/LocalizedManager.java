/*
 * Provides one lazily created instance that picks a locale from ClientBranding, loads the
 * SyncrifyBundle resource bundle and answers message lookups. A customResources.properties file in
 * the working directory, if present, overrides individual keys and falls back to the bundle for
 * the rest. Lookups unescape HTML entities and turn backticks into apostrophes. A missing key or
 * bundle yields the key followed by " ResourceNotFound" instead of an exception.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This class provides localized messages from the resource bundle
 *
 */
public class LocalizedManager {
	private static LocalizedManager singleton = null;
	private ResourceBundle syncrifyBundle;
	private Locale currentLocale;


	/**
	 * The instance is built on the first call, and every later call returns that same object.
	 */
	public static LocalizedManager getInstance() {
		if (singleton == null) {
			singleton = new LocalizedManager();
		}

		return singleton;
	} // end method

	// -----------------------------------------------------------------------------------------------------------------------
	public String getHiddenKey(int keyNum) {

		// Maps the numbers 1 to 4 to fixed message keys; any other number falls through to an
		// empty string.
		switch(keyNum) {
			case 1: return "ERROR_TRIAL_PROF_LIMIT";
			case 2: return "ERROR_NO_REG_YET";
			case 3: return "ERROR_RAN_OUT_LIC";
			case 4: return "ERROR_TRIAL_FEATURE_NA";
		}

		return "";
	} // end getHiddenKey
	// -----------------------------------------------------------------------------------------------------------------------

	private LocalizedManager() {
		String country = ClientBranding.getInstance().getCountry();
		String language = ClientBranding.getInstance().getLanguage();

		// A branded locale is used only when both language and country are non-empty; for example,
		// language "de" with an empty country falls back to the JVM default locale.
		if (country != null && country.length() > 0 && language != null && language.length() > 0) {
			currentLocale = new Locale(language, country);
		} else {
			currentLocale = Locale.getDefault();
		}

		try {
			// this code allows us to override the default strings in SyncrifyBundle.properties
			// using another file customResources.properties whose value will take precedence
			File customResources = new File("customResources.properties");
			if (customResources.exists()) {
				try {
					FileInputStream is = new FileInputStream(customResources);
					final ResourceBundle defaults = ResourceBundle.getBundle("SyncrifyBundle", currentLocale);
					// The instance initializer of the anonymous subclass sets the jar bundle as
					// parent, so keys absent from the custom file still resolve from
					// SyncrifyBundle.
					syncrifyBundle = new PropertyResourceBundle(is) { { setParent(defaults); } };
					// Returning here skips the plain load below; if reading the custom file throws
					// an IOException, execution falls through to that plain load instead.
					return;
				} catch (FileNotFoundException e) {
					LoggingFW.log(40000, this, "Unable to load customResources.properties file.");
				} catch (IOException e) {
					LoggingFW.log(40000, this, "Unable to load customResources.properties file.");
				}
			}

			// on default, there is no custom resource, just load the one from the jar
			syncrifyBundle = ResourceBundle.getBundle("SyncrifyBundle", currentLocale);

		} catch (MissingResourceException mre) {
			// When no bundle is found, syncrifyBundle stays null, and later lookups return the key
			// followed by " ResourceNotFound".
			LoggingFW.log(40000, this, "Unable to locate resource bundle");
		}
	}

	public String getExtenstionString(boolean withCountry) {
		if (currentLocale == null) {
			return "";
		}

		if (withCountry) {
			// Builds a suffix such as "_de_DE", or "_de" without the country.
			return "_" + currentLocale.getLanguage() + "_" + currentLocale.getCountry();
		} else {
			return "_" + currentLocale.getLanguage();
		}
	}

	// This method allows iteration of all the keys defined in the resource bundle.
	public Enumeration<String> getAllKeys() {
		// Returns null when the bundle failed to load.
		if (syncrifyBundle == null) return null;
		return syncrifyBundle.getKeys();
	}

	public String getMessage(String key) {
		return getMessage(key, true);
	}

	private String getMessage(String key, boolean fixSpecialCharacters) {
		try {
			if (syncrifyBundle == null) {
				return key + " ResourceNotFound";
			}

			String candidate = syncrifyBundle.getString(key);
			// HTML entities in the stored text are decoded before any backtick replacement.
			candidate = StringEscapeUtils.unescapeHtml(candidate);

			if(fixSpecialCharacters) {
				candidate = replaceSpecialCharacters(candidate);
			}

			return candidate;
		} catch (MissingResourceException mre) {
			LoggingFW.log(40000, this, "Unable to find " + key + " in resource bundle");
		}
		return key + " ResourceNotFound";
	} // end method


	public String getPatternMessage(String key, Object...messageArguments ){

		MessageFormat formatter = new MessageFormat("");
		// The locale controls how MessageFormat renders numeric and date arguments, such as a
		// percentage value.
		formatter.setLocale(currentLocale);
		// Passing false keeps backticks intact through MessageFormat, which would treat
		// apostrophes as quote marks; the replacement is applied to the formatted result instead,
		// so "Can`t open {0}" with "a.txt" yields "Can't open a.txt".
		formatter.applyPattern(getMessage(key, false));
		String answer = formatter.format(messageArguments);
		answer = replaceSpecialCharacters(answer);
		return answer;
	}

	// the purpose of this method is to convert the ` to '
	private String replaceSpecialCharacters(String input) {
		return input.replace('`', '\'');
	} // end replaceSpecialCharacters
}
