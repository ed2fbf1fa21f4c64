package com.velronia.syncrify.client;

/**
 * The selection filter the server keeps for a profile.
 */
public class ServerFilterHolder {
	/**
	 * Starts empty, which matchesFilter treats as selecting every file, so an unset filter keeps
	 * nothing out.
	 */
	public String selectionFilter = "";
}
