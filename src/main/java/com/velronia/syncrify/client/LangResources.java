package com.velronia.syncrify.client;

/**
 * Finds the localized copy of a classpath resource. The resources ship in one language:
 * the path itself.
 */
public class LangResources {

	/**
	 * Every path maps to itself, so callers always get their input back.
	 */
	public String getLocalizedPath(String path) {
		return path;
	}
}
