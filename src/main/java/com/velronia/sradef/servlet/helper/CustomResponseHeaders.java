package com.velronia.sradef.servlet.helper;

import config.AppSettings;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import n.ResponseHeader;

import util.FileUtils;

/**
 * This class loads CustomHttpHeaders.txt file and holds all headers present in that file. The file
 * contains a very simple text, in typical http header name value pairs.
 */
public class CustomResponseHeaders {

	/**
	 * Headers are reloaded whenever the file's modification time is newer than the last successful
	 * load.
	 */
	private static CustomResponseHeaders singleton = null;
	/**
	 * Stays 0 until a load succeeds, so any existing file counts as newer and triggers a reload.
	 */
	private long lastLoadedOn = 0;
	private List<ResponseHeader> headers = new ArrayList<ResponseHeader>();

	//=====================================================================================

	private CustomResponseHeaders()
	{
		loadHeaders();
	}


	//=====================================================================================

	private File getCustomHeadersFile() {
		return new File(AppSettings.getInstance().getDataDirectory(), "CustomHttpHeaders.txt");
	}

	private void loadHeaders()	{
		List<String> fileEntries;
		File customHeaderFile = getCustomHeadersFile();
		if (customHeaderFile.exists()) {
			String oneLine;
			try {
				fileEntries = FileUtils.readLines(customHeaderFile);
				Iterator<String> iter = fileEntries.iterator();

				while (iter.hasNext()) {
					oneLine = iter.next();
					// Only truly empty lines and lines starting with # after trimming are skipped.
					// Lines that ResponseHeader.parse rejects are dropped silently.
					if (oneLine == null || oneLine.isEmpty() || oneLine.trim().startsWith("#")) {
						continue;
					}
					ResponseHeader oneHeader = new ResponseHeader();
					if (oneHeader.parse(oneLine, ":")) {
						headers.add(oneHeader);
					}
				}
				// Set only after a successful read. After an IOException the timestamp stays put,
				// so the next applyHeaders retries.
				this.lastLoadedOn = System.currentTimeMillis();	// Save the timestamp
			} catch (IOException ex) {
				LoggingFW.log(40000, this, "Unable to load data from CustomHttpHeaders.txt - " + ex.getMessage());
			}
		}
	}


	//=====================================================================================

	public static CustomResponseHeaders getInstance()
	{
		if (singleton == null)
		{
			singleton = new CustomResponseHeaders();
		}
		return singleton;
	}


	/**
	 * This method applies the response header variables to the specific response.
	 *
	 * @param response Instance of the response that you want to modify.
	 */
	public synchronized void applyHeaders(HttpServletResponse response)	{
		ResponseHeader oneHeader;

		// Check whether the file was updated since it was last loaded. If it is,
		// clear off the internal list: headers
		File theFile = getCustomHeadersFile();
		// If the file is deleted, the last loaded headers remain in effect.
		if (theFile.exists()) {
			if (theFile.lastModified() > lastLoadedOn) {
				this.headers.clear();
				loadHeaders();
			}
		}

		Iterator<ResponseHeader> iter = headers.iterator();

		while (iter.hasNext()) {
			oneHeader = iter.next();
			// addHeader, not setHeader: a name listed twice is sent twice, and earlier headers are
			// kept.
			response.addHeader(oneHeader.getName(), oneHeader.getValue());
		}
	}
}
