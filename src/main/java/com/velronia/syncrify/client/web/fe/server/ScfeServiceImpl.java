/*
 * Serves the browser's GWT RPC calls by forwarding each one, together with the HTTP request being
 * served, to the shared SyncClientAjaxManager, so the provider installed there decides the
 * behaviour. The request must be fetched inside each call, because GWT sets the thread-local
 * request only while that call is being served. ScfeException thrown by the provider passes
 * through unchanged and reaches the client, since the service interface declares it. scfeServer is
 * the one method that does its own work: it validates a name and builds a greeting from the input,
 * the container's server info and the User-Agent header.
 */
package com.velronia.syncrify.client.web.fe.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.velronia.syncrify.client.web.fe.client.ScfeService;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FieldVerifier;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.List;

/**
 * Picks up HttpServletRequest from ThreadLocal and passes it to backing class "SyncClientAjaxManager" which
 * then takes further action
 *
 */
public class ScfeServiceImpl extends RemoteServiceServlet implements ScfeService {

	@Override
	public String addPlugin(int index) throws ScfeException {
		// The page name chosen by the provider is returned to the client unchanged.
		return SyncClientAjaxManager.getInstance().addPlugin(getThreadLocalRequest(), index);
	}

	@Override
	public boolean addTopLevelFolder(String tlfPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().addTopLevelFolder(getThreadLocalRequest(), tlfPath);
	}

	@Override
	public String deleteCurrentProfile() throws ScfeException {
		return SyncClientAjaxManager.getInstance().deleteCurrentProfile(getThreadLocalRequest());
	}

	/**
	 * The ampersand is replaced first so the &lt; and &gt; inserted afterwards are not escaped
	 * again: "<a&b>" becomes "&lt;a&amp;b&gt;". These characters have no special regex meaning, so
	 * replaceAll treats them literally; null passes through as null.
	 */
	private String escapeHtml(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}

	@Override
	public void explore(String tlfPath, String deeperPath) throws ScfeException {
		// No localhost check happens here; the provider's explore decides whether the request is
		// allowed.
		SyncClientAjaxManager.getInstance().explore(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	/**
	 * Get all static info, non-changing. Everything that does not need to be changed after the config is loaded
	 */
	@Override
	public ScfeConfigHolder getConfig() {
		return SyncClientAjaxManager.getInstance().getConfig(getThreadLocalRequest());
	}

	@Override
	public List<FileFolderPath> getDeeperFileFolders(String tlfPath, String deeperPath) {
		// A null list from the provider, returned for a path that does not exist, reaches the
		// client as null.
		return SyncClientAjaxManager.getInstance().getDeeperFileFolders(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	@Override
	public List<ExcludedFileHolderFE> getExcludedFileHolders(String tlfPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().getExcludedFileHolders(getThreadLocalRequest(), tlfPath);
	}

	@Override
	public String getFolderSummary(String tlfPath, String deeperPath, boolean itsAFile) {
		return SyncClientAjaxManager.getInstance().getFolderSummary(getThreadLocalRequest(), tlfPath, deeperPath, itsAFile);
	}

	@Override
	public String getPluginSummary(String friendlyName) throws ScfeException {
		return SyncClientAjaxManager.getInstance().getPluginSummary(getThreadLocalRequest(), friendlyName);
	}

	@Override
	public List<FileFolderPath> getRootFolders() throws ScfeException {
		return SyncClientAjaxManager.getInstance().getRootFolders(getThreadLocalRequest());
	}

	@Override
	public String getSelectionFilter(String tlfPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().getSelectionFilter(getThreadLocalRequest(), tlfPath);
	}

	@Override
	public List<TLFPath> getTopLevelFolders() {
		return SyncClientAjaxManager.getInstance().getTopLevelFolders(getThreadLocalRequest());
	}

	@Override
	public void modifyExcludedObject(boolean included, String tlfPath, String deeperPath) throws ScfeException {
		SyncClientAjaxManager.getInstance().modifyExcludedObject(getThreadLocalRequest(), included, tlfPath, deeperPath);
	}

	@Override
	public String modifyPlugin(String friendlyName) throws ScfeException {
		return SyncClientAjaxManager.getInstance().modifyPlugin(getThreadLocalRequest(), friendlyName);
	}

	@Override
	public void removeExcludedObject(String tlfPath, String deeperPath) throws ScfeException {
		SyncClientAjaxManager.getInstance().removeExcludedObject(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	@Override
	public void removeTLF(boolean removeFromServer, String tlfPath) throws ScfeException {
		SyncClientAjaxManager.getInstance().removeTLF(getThreadLocalRequest(), removeFromServer, tlfPath);
	}

	@Override
	public String restorePlugin(String friendlyName) throws ScfeException {
		return SyncClientAjaxManager.getInstance().restorePlugin(getThreadLocalRequest(), friendlyName);
	}


	@Override
	public String restorePreviousVersion(String tlfPath, String deeperPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().restorePreviousVersion(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	@Override
	public String runBackup(boolean backup, String tlfPath, String deeperPath, boolean itsAFile) throws ScfeException {
		return SyncClientAjaxManager.getInstance().runBackup(getThreadLocalRequest(), backup, tlfPath, deeperPath, itsAFile);
	}


	@Override
	public String runBlockDiff(String tlfPath, String deeperPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().runBlockDiff(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	@Override
	public String runFileDiffReport(String tlfPath, String deeperPath) throws ScfeException {
		return SyncClientAjaxManager.getInstance().runFileDiffReport(getThreadLocalRequest(), tlfPath, deeperPath);
	}

	/**
	 * Invalid input is rejected with IllegalArgumentException before any server or request data is
	 * read.
	 */
	@Override
	public String scfeServer(String input) throws IllegalArgumentException {
		// Verify that the input is valid. 
		if (!FieldVerifier.isValidName(input)) {
			// If the input is not valid, throw an IllegalArgumentException back to
			// the client.
			throw new IllegalArgumentException(
					"Name must be at least 4 characters long");
		}

		// Server info comes from the container, not from the client, and is used without escaping.
		String serverInfo = getServletContext().getServerInfo();
		String userAgent = getThreadLocalRequest().getHeader("User-Agent");

		// Escape data from the client to avoid cross-site script vulnerabilities.
		input = escapeHtml(input);
		// getHeader returns null when the header is absent; escapeHtml then returns null and the
		// concatenation below prints "null".
		userAgent = escapeHtml(userAgent);

		return "Hello, " + input + "!<br><br>I am running " + serverInfo
				+ ".<br><br>It looks like you are using:<br>"
				+ userAgent;
	}


	@Override
	public void setSelectionFilter(String tlfPath, String selFilter) throws ScfeException {
		// With DefaultSyncClient as provider, the filter "error" produces a ScfeException on the
		// client.
		SyncClientAjaxManager.getInstance().setSelectionFilter(getThreadLocalRequest(), tlfPath, selFilter);
	}
}
