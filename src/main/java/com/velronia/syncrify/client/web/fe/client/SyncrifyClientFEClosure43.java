package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

class SyncrifyClientFEClosure43 implements AsyncCallback<String> {
	final SyncrifyClientFE frontEnd;

	SyncrifyClientFEClosure43(SyncrifyClientFE frontEnd) {
		this.frontEnd = frontEnd;
	}

	static SyncrifyClientFE getFrontEnd(SyncrifyClientFEClosure43 closure) {
		return closure.frontEnd;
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
