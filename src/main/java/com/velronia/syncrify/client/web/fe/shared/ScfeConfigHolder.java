/*
 * Carries front-end settings from server to browser as one Serializable object. It holds a table
 * of translated labels keyed by the string constants declared here, plus the client's OS name,
 * file separator, block-diff support flag, available plug-in list, a wait message and the profile
 * being explored. Labels are registered with addMenuItem and read back with getMenuItem, which
 * substitutes a fixed placeholder for unknown keys. Every other field is a plain getter/setter
 * pair with no validation, so each value stays null or false until its setter is called.
 */
package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ScfeConfigHolder implements Serializable {

	// Static Constants
	
	// Buttons
	public static final String BTN_ADD_SCHED = "BTN_ADD_SCHED";
	public static final String BTN_BACKUP = "BTN_BACKUP";
	public static final String BTN_CANCEL = "BTN_CANCEL";
	public static final String BTN_CLOSE = "BTN_CLOSE";
	public static final String BTN_MODIFY_SCHED = "BTN_MODIFY_SCHED";
	public static final String BTN_NO = "BTN_NO";
	public static final String BTN_OK = "BTN_OK";
	public static final String BTN_YES = "BTN_YES";
	public static final String BTN_RESTORE = "BTN_RESTORE";

	
	// Label constants
	public static final String LBL_QUESTION = "LBL_QUESTION";
	public static final String LBL_CONFIRM = "LBL_CONFIRM";
	public static final String LBL_EXCLUDED_FILES_FOLDERS = "LBL_EXCLUDED_FILES_FOLDERS";
	public static final String LBL_FILE_FOLDER_NAME = "LBL_FILE_FOLDER_NAME";

	// Menu option constants
	public static final String MENU_EXPLORE = "MENU_EXPLORE";
	public static final String MENU_PLUGINS = "MENU_PLUGINS";
	
	// Popup menu constants
	public static final String PPM_ADD_FILE_FOLDER = "PPM_ADD_FILE_FOLDER";
	public static final String PPM_BARE_METAL = "PPM_BARE_METAL";
	public static final String PPM_BLOCK_DIFF = "PPM_BLOCK_DIFF";
	public static final String PPM_DELETE_PROFILE = "PPM_DELETE_PROFILE";
	public static final String PPM_EXCHANGE = "PPM_EXCHANGE";
	public static final String PPM_FILE_DIFF_REPORT = "PPM_FILE_DIFF_REPORT";
	public static final String PPM_NEW = "PPM_NEW";
	public static final String PPM_POST_SCRIPT = "PPM_POST_SCRIPT";
	public static final String PPM_PRE_SCRIPT = "PPM_PRE_SCRIPT";
	public static final String PPM_REMOVE_SELECTED_ENTRY = "PPM_REMOVE_SELECTED_ENTRY";
	public static final String PPM_RESTORE_ALL_FILES = "PPM_RESTORE_ALL_FILES";
	public static final String PPM_RESTORE_PREVIOUS_VERSION = "PPM_RESTORE_PREVIOUS_VERSION";
	public static final String PPM_RESTORE_SELECTED_FILE = "PPM_RESTORE_SELECTED_FILE";
	public static final String PPM_RESTORE_SELECTED_FOLDER = "PPM_RESTORE_SELECTED_FOLDER";
	public static final String PPM_RESTORE_SELECTED_PLUGIN = "PPM_RESTORE_SELECTED_PLUGIN";
	public static final String PPM_RUN_BACKUP = "PPM_RUN_BACKUP";
	public static final String PPM_RUN_SELECTED_BACKUP = "PPM_RUN_SELECTED_BACKUP";
	public static final String PPM_SELECTION_FILTER = "PPM_SELECTION_FILTER";
	public static final String PPM_SEND_RECEIVE_FILES = "PPM_SEND_RECEIVE_FILES";
	
	// Prompts
	public static final String PROMPT_DELETE_FROM_SERVER = "PROMPT_DELETE_FROM_SERVER";
	public static final String PROMPT_SEL_FILTER = "PROMPT_SEL_FILTER";

	/**
	 * Stays null until setAvailablePlugin runs, because nothing in this class initializes it.
	 */
	private List<String> availablePlugin;
	/**
	 * True if Block Diff is supported, false otherwise
	 */
	private boolean blockDiffSupported;
	/**
	 * '/' for Linux, '\' for DOS/Windows.
	 */
	private String fileSeparator;
	
	/**
	 * Key: String constants for menu
	 * Value: Translated label
	 */
	private HashMap<String, String> menuItems = new HashMap<String, String>();

	/**
	 * Stores OS Name, for example: Windows 7, Windows 2003, Linux, etc.
	 */
	private String osName;
	
	private String pleaseWait;
	
	/**
	 * Profile name being viewed in explore mode. 
	 */
	private String profileName;
	
	/**
	 * 
	 * @param key
	 * @param value
	 */
	public void addMenuItem(String key, String value) {
		// HashMap.put replaces any earlier label stored under the same key, so the last
		// registration wins.
		menuItems.put(key, value);
	}
	
	/**
	 * @return the availablePlugin
	 */
	public List<String> getAvailablePlugin() {
		// Returns the stored list itself rather than a copy, so a caller's changes alter this
		// holder's list.
		return availablePlugin;
	}
	
	public String getFileSeparator() {
		return fileSeparator;
	}

	/**
	 * Returns the translated menu item.
	 * @param key
	 * @return
	 */
	public String getMenuItem(String key) {
		String item = menuItems.get(key);
		// A missing key and a key registered with a null label both yield "Key not found". For
		// example, getMenuItem("MENU_EXPLORE") called before addMenuItem("MENU_EXPLORE", ...)
		// returns that placeholder rather than null.
		return item != null ? item : "Key not found";
	}

	/**
	 * This getter is spelled getOSName while its setter is setOsName, and both use the osName
	 * field.
	 */
	public String getOSName() {
		return osName;
	}
	
	public String getPleaseWait() {
		return pleaseWait;
	}
	
	public String getProfileName() {
		return profileName;
	}

	/**
	 * Defaults to false, because the field is a primitive boolean that only setBlockDiffSupported
	 * assigns.
	 */
	public boolean isBlockDiffSupported() {
		return blockDiffSupported;
	}
	/**
	 * @param availablePlugin the availablePlugin to set
	 */
	public void setAvailablePlugin(List<String> availablePlugin) {
		// Keeps the caller's list reference without copying it.
		this.availablePlugin = availablePlugin;
	}

	/**
	 * 
	 * @param blockDiffSupported
	 */
	public void setBlockDiffSupported(boolean blockDiffSupported) {
		this.blockDiffSupported = blockDiffSupported;
	}

	/**
	 * 
	 * @param fileSeparator
	 */
	public void setFileSeparator(String fileSeparator) {
		this.fileSeparator = fileSeparator;
	}
	
	/**
	 * 
	 * @param osName
	 */
	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * @param pleaseWait the pleaseWait to set
	 */
	public void setPleaseWait(String pleaseWait) {
		this.pleaseWait = pleaseWait;
	}

	/**
	 * @param profileName the profileName to set
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
