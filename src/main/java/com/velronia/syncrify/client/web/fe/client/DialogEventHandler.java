package com.velronia.syncrify.client.web.fe.client;

/**
 * If an object wants to be notified about events related to a dialog, they must be
 * able to process events being passed on to them. This interface provides a
 * definition for abstracting dialog related callback operations so they can be
 * uniformly used as callback functions by all such objects.
 */
public interface DialogEventHandler {

	/**
	 * Event ids and dialog ids are separate sets that both start at 1, so the same value means
	 * different things in each.
	 */
	public static final int EVT_FILE_FOLDER_EXCLUDED = 1;
	public static final int EVT_SEL_FILTER_CHANGED = 2;
	
	/**
	 * Dialog ids, passed as dlgId to handleDlgEvent and dialogClosed.
	 */
	public static final int DLG_ID_EXCLUDED_FILE_FOLDERS = 1;
	public static final int DLG_ID_SELECTION_FILTER = 2;
	
	/**
	 * Processes the provided dialog event. Takes appropriate action and replies
	 * back to the caller if necessary.
	 *
	 * @param dlgId
	 * @param eventId
	 * @param data
	 */
	public boolean handleDlgEvent(int dlgId, int eventId, Object data);
	
	/**
	 * Notifies the handler that the specified dialog is dismissed
	 */
	public void dialogClosed(int dlgId);
}
