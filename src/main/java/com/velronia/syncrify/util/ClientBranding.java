package com.velronia.syncrify.util;

/**
 * The client's branding: language and country of its texts, title, logo and the web
 * address of its help pages. Each can be set by a system property
 * ({@code syncrify.branding.language}, {@code .country}, {@code .title}, {@code .logo},
 * {@code .links.url}); the language and country default to the machine's.
 */
public class ClientBranding {
	private static ClientBranding instance;

	public static synchronized ClientBranding getInstance() {
		if (instance == null) {
			instance = new ClientBranding();
		}
		return instance;
	}

	public String getCountry() {
		return System.getProperty("syncrify.branding.country", "");
	}

	public String getLanguage() {
		return System.getProperty("syncrify.branding.language", "");
	}

	public String getAppTitle(String defaultTitle) {
		return System.getProperty("syncrify.branding.title", defaultTitle);
	}

	/** @return the path of a logo file of that size on this machine ("" when none is set) */
	public String getAppLogo(int size) {
		return System.getProperty("syncrify.branding.logo", "").replace("{size}", Integer.toString(size));
	}

	public String getLinksUrl() {
		return System.getProperty("syncrify.branding.links.url", "https://downloads.example/help/");
	}
}
