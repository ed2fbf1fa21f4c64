/*
 * A GWT Tree for the add-file/folder dialog whose setFocus override does nothing.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Tree;

public class AddFileFolderTree extends Tree {

	public void onBrowserEvent_DoesNotWork(Event event) {
		super.onBrowserEvent(event);
		if (DOM.eventGetType(event) == Event.ONDBLCLICK) {
			GWT.log("Double clicked");
		}
	}

	@Override
	public void setFocus(boolean focused) {
		// Intentionally empty: the tree does not take focus
	}

}
