package com.velronia.syncrify.client;

import app.http.ServerRequest;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a file from a web address.
 */
public class FileDownloader {

	/**
	 * The result and any failure are those of ServerRequest.downloadToFile.
	 */
	public boolean download(File target, String url) throws IOException {
		return new ServerRequest().downloadToFile(target, url);
	}
}
