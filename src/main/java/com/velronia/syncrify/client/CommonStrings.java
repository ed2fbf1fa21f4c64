package com.velronia.syncrify.client;

/**
 * Localized texts shared by several windows.
 */
public class CommonStrings {
	/** The label of a file's current copy in the version lists. */
	public static final String CURRENT_VERSION = LocalizedManager.getInstance().getMessage("VDLG_CURRENT");
	/** Shown for a version number below 0, which is the current copy. */
	public static final String NOT_AVAILABLE = CURRENT_VERSION;
	/**
	 * These are read once, when the class loads, so a later language change does not reach them.
	 */
	public static final String COL_VERSION = LocalizedManager.getInstance().getMessage("VDLG_VERSION");
	public static final String COL_LAST_MODIFIED = LocalizedManager.getInstance().getMessage("VDLG_COL_LAST_MODIFIED");
	public static final String COL_FILE_SIZE = LocalizedManager.getInstance().getMessage("VDLG_COL_FILE_SIZE");
}
