package com.velronia.syncrify.util;

/**
 * The client's branding: language and country of its texts (empty: the machine's), title,
 * logo (empty: the built-in one) and the web address of its help pages.
 */
public class ClientBranding {
	private static ClientBranding instance;

	/**
	 * Created on first use. Because getInstance is synchronized, two first calls cannot create two
	 * instances, and all callers share one.
	 */
	public static synchronized ClientBranding getInstance() {
		if (instance == null) {
			instance = new ClientBranding();
		}
		return instance;
	}

	public String getCountry() {
		return "";
	}

	public String getLanguage() {
		return "";
	}

	public String getAppTitle(String defaultTitle) {
		return defaultTitle;
	}

	/** @return the path of a logo file of that size on this machine */
	public String getAppLogo(int size) {
		return "";
	}

	public String getLinksUrl() {
		return "https://downloads.example/help/";
	}
}
