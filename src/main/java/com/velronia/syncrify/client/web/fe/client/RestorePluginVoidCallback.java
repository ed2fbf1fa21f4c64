/*
 * Handles calls that return no result, reporting failures through the front end held by the parent
 * RestorePluginCallback.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

class RestorePluginVoidCallback implements AsyncCallback {
	final RestorePluginCallback parentCallback;

	RestorePluginVoidCallback(RestorePluginCallback parentCallback) {
		this.parentCallback = parentCallback;
	}

	@Override
	public void onFailure(Throwable caught) {
		parentCallback.frontEnd.showError(caught.getMessage());
	}

	public void handleVoidResult(Void result) {
	}

	/**
	 * The result is cast to Void and passed to handleVoidResult, which does nothing with it here.
	 */
	@Override
	public void onSuccess(Object result) {
		handleVoidResult((Void) result);
	}
}
