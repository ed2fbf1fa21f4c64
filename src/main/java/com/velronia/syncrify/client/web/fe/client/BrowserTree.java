package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.ui.Tree;

/**
 * A tree holding BrowserTreeItem nodes.
 */
public class BrowserTree extends Tree {

	@Override
	public void setFocus(boolean focused) {
		// Intentionally empty: the tree does not take focus
	}

}
