package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

class SyncrifyClientFEClosure43x1 implements AsyncCallback {
	final SyncrifyClientFEClosure43 parentCallback;

	SyncrifyClientFEClosure43x1(SyncrifyClientFEClosure43 parentCallback) {
		this.parentCallback = parentCallback;
	}

	@Override
	public void onFailure(Throwable caught) {
		SyncrifyClientFEClosure43.getFrontEnd(parentCallback).showError(caught.getMessage());
	}

	public void handleVoidResult(Void result) {
	}

	@Override
	public void onSuccess(Object result) {
		handleVoidResult((Void) result);
	}
}
