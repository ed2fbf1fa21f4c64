package com.velronia.syncrify.client;

import app.server.AppException;

import com.velronia.syncrify.util.ServerVersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import protocol.ErrorResponse;
import protocol.ProtocolRequest;
import protocol.ServerResponse;
import utils.TempFileFactory;

/**
 * A local file (or folder) of a profile's top-level folder and its copy on the server.
 */
public class ServerFile {
	private SyncProfile profile;
	private BackupHolder holder;
	private File localFile;
	/**
	 * Starts as profile.getServerUrl(-1, true) and can be replaced by setServerInfo; listFolder
	 * uses its host index instead.
	 */
	private String serverUrl;

	public ServerFile(SyncProfile profile, BackupHolder holder, File localFile) {
		this.profile = profile;
		this.holder = holder;
		this.localFile = localFile;
		this.serverUrl = profile.getServerUrl(-1, true);
	}

	/** The server to talk to (SyncProfile.getServerInfo). */
	public void setServerInfo(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public File getLocalFile() {
		return localFile;
	}

	private ProtocolRequest request(int protocol) {
		ProtocolRequest request = new ProtocolRequest(protocol, 0, System.currentTimeMillis());
		request.setUserName(profile.getUserId());
		request.setPassword(profile.getPassword());
		request.setProfileId(profile.getProfileId());
		// Path and name are taken from the local file; listFolder overrides both.
		request.set("path", holder.getServerFolder(localFile));
		request.set("name", localFile.getName());
		return request;
	}

	private ServerResponse send(ProtocolRequest request) throws IOException {
		ServerResponse response = new ClientUtils().send(serverUrl, request, 300000);
		if (response instanceof ErrorResponse) {
			throw new IOException(((ErrorResponse) response).getErrorMessage());
		}
		return response;
	}

	/**
	 * Lists a folder on the server: name to {size, lastModified, 1 if a folder}.
	 * An absent folder gives an empty map.
	 */
	public Map<String, long[]> listFolder(int hostIndex, String serverFolder) throws IOException {
		ProtocolRequest request = request(ProtocolRequest.LIST_FOLDER);
		request.set("path", serverFolder);
		// No name, because the request is for the folder itself.
		request.set("name", null);
		ServerResponse response = new ClientUtils().send(profile.getServerUrl(hostIndex, true), request, 300000);
		if (response instanceof ErrorResponse) {
			throw new IOException(((ErrorResponse) response).getErrorMessage());
		}
		// TreeMap keeps the names sorted.
		Map<String, long[]> answer = new TreeMap<>();
		for (String line : response.getLines()) {
			// Limit 4 keeps any tab inside the name: "D\t0\t1234\tdocs" gives docs to {0, 1234,
			// 1}; a line with fewer fields throws.
			String[] parts = line.split("\t", 4);
			answer.put(parts[3], new long[] {Long.parseLong(parts[1]), Long.parseLong(parts[2]), "D".equals(parts[0]) ? 1 : 0});
		}
		return answer;
	}

	/**
	 * Sends the local file (gzip-compressed when the profile says so); the server keeps
	 * its previous copy as a version.
	 */
	public void upload() throws IOException {
		ProtocolRequest request = request(ProtocolRequest.UPLOAD);
		// Sends the local time so the server copy carries it; download sets it back on the file.
		request.set("lastModified", localFile.lastModified());
		if (!profile.isCompressionEnabled()) {
			request.setPayload(localFile);
			send(request);
			return;
		}
		// The compressed copy is a temp file, deleted in finally whether or not the send succeeds.
		File packed = TempFileFactory.getInstance().createTempFile("syncrify", false, ".gz");
		try {
			try (OutputStream out = new GZIPOutputStream(new FileOutputStream(packed))) {
				Files.copy(localFile.toPath(), out);
			}
			request.set("gzip", true);
			request.setPayload(packed);
			send(request);
		} finally {
			packed.delete();
		}
	}

	/**
	 * Fetches the server's copy into target and gives it the server's time.
	 * @return the number of bytes received
	 */
	public long download(File target) throws IOException {
		ServerResponse response = send(request(ProtocolRequest.DOWNLOAD));
		target.getParentFile().mkdirs();
		// Writing to a .syncrify.part sibling first leaves the old target untouched if the
		// transfer fails.
		File temp = new File(target.getParentFile(), target.getName() + ".syncrify.part");
		try (OutputStream out = new FileOutputStream(temp)) {
			ProtocolRequest.copy(response.getData(), out, response.getDataLength());
		} finally {
			// The response data is closed even when copying fails.
			response.getData().close();
		}
		// The old file is deleted before the rename because renameTo may not replace an existing
		// file on every platform; the target is missing between the two steps.
		if (target.exists() && !target.delete()) {
			temp.delete();
			throw new IOException("Unable to replace " + target);
		}
		if (!temp.renameTo(target)) {
			throw new IOException("Unable to write " + target);
		}
		// The message holds the server's lastModified in milliseconds; a non-numeric one throws
		// after the file is already in place.
		target.setLastModified(Long.parseLong(response.getMessage()));
		// Returns the length the server announced.
		return response.getDataLength();
	}

	public void delete() throws IOException {
		send(request(ProtocolRequest.DELETE));
	}

	/**
	 * The versions the server keeps of this file, newest first.
	 * @param includeCurrent true to list the current copy first, as version -1
	 */
	public List<ServerVersionInfo> getVersions(boolean includeCurrent) throws IOException {
		ServerResponse response = send(request(ProtocolRequest.LIST_VERSIONS));
		List<ServerVersionInfo> answer = new ArrayList<>();
		for (String line : response.getLines()) {
			try {
				ServerVersionInfo one = new ServerVersionInfo(line);
				// Version -1 is the current copy.
				if (includeCurrent || one.getVersionNumber() != -1) {
					answer.add(one);
				}
			} catch (AppException e) {
				// One line that ServerVersionInfo cannot parse fails the whole list.
				throw new IOException(e.getMessage());
			}
		}
		return answer;
	}

	/** The server rebuilds that version as {@code ver<N>_<name>} next to the file. */
	public boolean reconstructVersion(int version) throws IOException {
		return versionRequest(ProtocolRequest.REBUILD_VERSION, version);
	}

	/** Removes the copy {@link #reconstructVersion(int)} made. */
	public boolean cleanupRestoredVersion(int version) throws IOException {
		return versionRequest(ProtocolRequest.CLEANUP_VERSION, version);
	}

	private boolean versionRequest(int protocol, int version) throws IOException {
		// Server errors throw inside send, so a return always means true.
		send(request(protocol).set("version", version));
		return true;
	}
}
