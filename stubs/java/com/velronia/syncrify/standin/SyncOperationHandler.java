package com.velronia.syncrify.standin;

import app.server.AppException;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syncrify.api.SampleSyncManager;
import com.velronia.syncrify.api.SampleUserManager;
import com.velronia.syncrify.util.ServerVersionInfo;
import com.velronia.syncrify.util.VersionFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import protocol.ErrorResponse;
import protocol.ProtocolRequest;
import protocol.RenameRequest;
import protocol.ServerResponse;
import sync.SyncAccessManager;
import sync.SyncAccessManager.FileType;
import users.UserHolder;

/**
 * Stand-in for the Syncrify backup server's binary protocol (operation {@code sync}; the
 * wire format is described in com.velronia.syncrify.client.ClientUtils). Users are
 * authenticated by SampleUserManager, files placed by SampleSyncManager; a replaced or
 * deleted file is kept as a version {@code <name>.<ver>_<size>_<blk>_synver} beside it.
 */
public class SyncOperationHandler extends WorkerHandler {
	/** Versions are whole copies: no delta blocks. */
	private static final int BLOCK_SIZE = 0;

	private final SyncAccessManager access = new SampleSyncManager();

	@Override
	public boolean handle() throws Exception {
		ProtocolRequest req = ProtocolRequest.read(request.getInputStream());
		ServerResponse answer;
		try {
			answer = process(req);
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Request " + req.getProtocol() + " failed. " + e.getMessage(), e);
			answer = new ErrorResponse(e.getMessage());
		}
		response.setContentType("application/octet-stream");
		try (OutputStream out = response.getOutputStream()) {
			answer.writeTo(out);
		} finally {
			if (answer.getData() != null) {
				answer.getData().close();
			}
		}
		return true;
	}

	private ServerResponse process(ProtocolRequest req) throws IOException, AppException {
		String user = req.get("user");
		String profile = req.get("profile");
		String path = req.get("path") == null ? "" : req.get("path");
		String name = req.get("name") == null ? "" : req.get("name");
		UserHolder holder = new SampleUserManager().fetchUserHolder(user, req.get("pwd"));
		StringBuffer error = new StringBuffer();
		if (holder == null || !access.isAcceptable(user, req.get("pwd"), profile, path, name, error)) {
			return new ErrorResponse(error.length() > 0 ? error.toString() : "Invalid login or password for " + user);
		}
		ServerResponse ok = new ServerResponse(ServerResponse.OK, "");
		switch (req.getProtocol()) {
		case ProtocolRequest.VERIFY:
		case ProtocolRequest.PASSWORD_TOKEN: // SampleUserManager issues no tokens: the client keeps the password
			return ok;
		case ProtocolRequest.LIST_PROFILES:
			File[] profiles = holder.getRepositoryFolder().listFiles(File::isDirectory);
			if (profiles != null) {
				Arrays.sort(profiles);
				for (File one : profiles) {
					ok.addLine(one.getName());
				}
			}
			return ok;
		case ProtocolRequest.SELECTION_FILTER:
			return new ServerResponse(ServerResponse.OK, System.getProperty("syncrify.selection.filter." + profile, ""));
		case ProtocolRequest.BUILD_NUMBER:
			return new ServerResponse(ServerResponse.OK, System.getProperty("syncrify.server.build", "900"));
		default:
			break;
		}
		File file = access.getAbsoluteFile(user, profile, path, name, name.isEmpty() ? FileType.ftFolder : FileType.ftFile);
		if (file == null) {
			return new ErrorResponse("No repository for " + user);
		}
		switch (req.getProtocol()) {
		case ProtocolRequest.LIST_FOLDER:
			File[] children = file.listFiles();
			if (children != null) {
				Arrays.sort(children);
				for (File one : children) {
					if (!text.PatternMatcher.matches(one.getName(), VersionFile.versionFileRegex() + "$")) {
						ok.addLine((one.isDirectory() ? "D\t0\t0\t" : "F\t" + one.length() + "\t" + one.lastModified() + "\t") + one.getName());
					}
				}
			}
			return ok;
		case ProtocolRequest.UPLOAD:
			file.getParentFile().mkdirs();
			File temp = new File(file.getParentFile(), file.getName() + ".upload");
			try (OutputStream out = new FileOutputStream(temp)) {
				ProtocolRequest.copy(req.getPayloadStream(), out, req.getPayloadLength());
			}
			if ("true".equals(req.get("gzip"))) {
				File packed = new File(temp.getPath() + ".gz");
				Files.move(temp.toPath(), packed.toPath(), StandardCopyOption.REPLACE_EXISTING);
				try (InputStream in = new GZIPInputStream(new FileInputStream(packed))) {
					Files.copy(in, temp.toPath());
				}
				Files.delete(packed.toPath());
			}
			keepVersion(file);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			file.setLastModified(req.getLong("lastModified", System.currentTimeMillis()));
			return ok;
		case ProtocolRequest.DOWNLOAD:
			if (!file.isFile()) {
				return new ErrorResponse(path + "/" + name + " not found on the server");
			}
			ServerResponse data = new ServerResponse(ServerResponse.OK, Long.toString(file.lastModified()));
			data.setData(new FileInputStream(file), file.length());
			return data;
		case ProtocolRequest.DELETE:
			keepVersion(file);
			return ok;
		case ProtocolRequest.LIST_VERSIONS:
			if (file.isFile()) {
				ok.addLine("-1_" + file.length() + "_" + file.lastModified());
			}
			for (VersionFile one : versions(file).descendingMap().values()) {
				ok.addLine(one.toString());
			}
			return ok;
		case ProtocolRequest.REBUILD_VERSION:
			int ver = (int) req.getLong("version", -1);
			File source = ver == -1 ? file : versions(file).containsKey(ver) ? versions(file).get(ver).toVersionFile(file) : null;
			if (source == null || !source.isFile()) {
				return new ErrorResponse("Version " + ver + " of " + name + " not found");
			}
			File rebuilt = ServerVersionInfo.buildNamedVersionFile(file, ver);
			Files.copy(source.toPath(), rebuilt.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return ok;
		case ProtocolRequest.CLEANUP_VERSION:
			Files.deleteIfExists(ServerVersionInfo.buildNamedVersionFile(file, (int) req.getLong("version", -1)).toPath());
			return ok;
		case ProtocolRequest.RENAME:
			return rename((RenameRequest) req, user, profile);
		default:
			return new ErrorResponse("Unknown protocol " + req.getProtocol());
		}
	}

	/** The versions of a file by number, each with the time of its copy. */
	private TreeMap<Integer, VersionFile> versions(File file) throws AppException {
		TreeMap<Integer, VersionFile> answer = new TreeMap<>();
		File[] siblings = file.getParentFile().listFiles();
		if (siblings != null) {
			for (File one : siblings) {
				String rest = one.getName().startsWith(file.getName() + ".") ? one.getName().substring(file.getName().length()) : "";
				if (text.PatternMatcher.matches(rest, "^" + VersionFile.versionFileRegex() + "$")) {
					VersionFile version = new VersionFile(one.getName());
					version.setLastModified(one.lastModified());
					answer.put(version.getVersionNumber(), version);
				}
			}
		}
		return answer;
	}

	/** Moves the current copy aside as the next version. */
	private void keepVersion(File file) throws IOException, AppException {
		if (!file.isFile()) {
			return;
		}
		TreeMap<Integer, VersionFile> existing = versions(file);
		int next = existing.isEmpty() ? 1 : existing.lastKey() + 1;
		File version = VersionFile.buildVersionFile(file, next, BLOCK_SIZE);
		long lastModified = file.lastModified();
		Files.move(file.toPath(), version.toPath());
		version.setLastModified(lastModified);
	}

	/**
	 * Renames the newest folders under the parent folder whose names match the pattern
	 * (up to maxRenames) to the requested name, so the client's new folder finds the old
	 * copy under its name.
	 */
	private ServerResponse rename(RenameRequest req, String user, String profile) throws IOException {
		File parent = access.getAbsoluteFile(user, profile, req.get("parentFolder"), "", FileType.ftFolder);
		int renamed = 0;
		java.util.List<File> candidates = new java.util.ArrayList<>();
		findFolders(parent, req.get("folderPattern"), candidates);
		candidates.sort(Comparator.comparingLong(File::lastModified).reversed());
		int max = (int) req.getLong("maxRenames", 1);
		for (File candidate : candidates) {
			File target = new File(candidate.getParentFile(), req.get("folderName"));
			if (renamed < max && !target.exists()) {
				Files.move(candidate.toPath(), target.toPath());
				renamed++;
			}
		}
		return new ServerResponse(ServerResponse.RENAMED, Integer.toString(renamed));
	}

	/** The folders below parent, at any depth (Windows Server Backup nests them in a folder per computer), whose names match. */
	private static void findFolders(File parent, String pattern, java.util.List<File> found) {
		File[] children = parent.listFiles(File::isDirectory);
		for (File child : children == null ? new File[0] : children) {
			if (child.getName().matches(pattern)) {
				found.add(child);
			} else {
				findFolders(child, pattern, found);
			}
		}
	}
}
