/*
 * Receives the String result of an asynchronous call and passes it to the front end's fetchUrl, or
 * shows the failure message instead.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

class RestorePluginCallback implements AsyncCallback<String> {
	final SyncrifyClientFE frontEnd;

	RestorePluginCallback(SyncrifyClientFE frontEnd) {
		this.frontEnd = frontEnd;
	}

	@Override
	public void onFailure(Throwable caught) {
		frontEnd.showError(caught.getMessage());
	}

	@Override
	public void onSuccess(String result) {
		frontEnd.fetchUrl(result);
	}
}
