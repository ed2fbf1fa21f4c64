package com.velronia.syncrify.client;

/**
 * Finds the localized copy of a classpath resource: for {@code /dir/name.htm} it tries
 * {@code /dir/name_<lang>_<COUNTRY>.htm}, then {@code /dir/name_<lang>.htm}, then the path itself.
 */
public class LangResources {

	public String getLocalizedPath(String path) {
		int dot = path.lastIndexOf('.');
		String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
		String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
		for (boolean withCountry : new boolean[] {true, false}) {
			String suffix = LocalizedManager.getInstance().getExtenstionString(withCountry);
			if (suffix.length() > 0) {
				String candidate = base + suffix + ext;
				if (LangResources.class.getResource(candidate) != null) {
					return candidate;
				}
			}
		}
		return path;
	}
}
