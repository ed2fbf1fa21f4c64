package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import utils.LoopbackClient;

/** The client's start (the loopback answer SyncriBoxPatcher relies on) and its localized texts. */
public class SyncrifyClientTest {

	@Test
	public void answersOnTheLoopbackPortAsThePatcherExpects() throws Exception {
		int port;
		// Port 0 picks a free port, released before the listener binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ServerSocket listener = SyncrifyClient.startLoopbackListener(port);
		try {
			// The patcher sends "dls " plus the config folder path and expects "ok" back.
			String answer = new LoopbackClient().send(InetAddress.getLoopbackAddress(), port, "dls " + ClientEnvironment.getInstance().getConfigFolderPath());
			assertEquals("ok", answer);
		} finally {
			listener.close();
		}
	}

	@Test
	public void everyTextTheCodeAsksForIsInTheBundle() throws Exception {
		// Finds only literal keys passed to getMessage or getPatternMessage, reading src/main/java
		// from the working directory. A missing key comes back ending in ResourceNotFound.
		Pattern call = Pattern.compile("get(?:Pattern)?Message\\(\\s*\"([A-Z0-9_]+)\"");
		StringBuilder missing = new StringBuilder();
		try (Stream<java.nio.file.Path> files = Files.walk(new File("src/main/java").toPath())) {
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = call.matcher(new String(Files.readAllBytes(f), "UTF-8"));
				while (m.find())
					if (LocalizedManager.getInstance().getMessage(m.group(1)).endsWith("ResourceNotFound"))
						missing.append(m.group(1)).append(' ');
			}
		}
		for (int i = 1; i <= 4; i++)
			if (LocalizedManager.getInstance().getMessage(LocalizedManager.getInstance().getHiddenKey(i)).endsWith("ResourceNotFound"))
				missing.append(LocalizedManager.getInstance().getHiddenKey(i));
		assertEquals("", missing.toString());
		assertEquals("Processing a.txt: 40%", LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_PERCENT", "a.txt", 40));
		// Every placeholder must be filled, so no "{" may remain.
		assertFalse(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", "a.txt", "gone").contains("{"));
		assertTrue(new File(ClientEnvironment.getInstance().getConfigFolderPath()).isDirectory());
	}

	@Test
	public void customResourcesOverrideSomeTextsAndTheBundleGivesTheRest() throws Exception {
		String restore = LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_RESTORE");
		File custom = new File("customResources.properties");
		Files.write(custom.toPath(), "STS_PROCESSING_PERCENT=Working on {0}\n".getBytes());
		try {
			// A fresh instance through the private constructor reads the custom file. The shared
			// instance may have been built before the file existed.
			java.lang.reflect.Constructor<LocalizedManager> c = LocalizedManager.class.getDeclaredConstructor();
			c.setAccessible(true);
			LocalizedManager m = c.newInstance();
			assertEquals("Working on a.txt", m.getPatternMessage("STS_PROCESSING_PERCENT", "a.txt"));
			assertEquals(restore, m.getMessage("ERROR_UNABLE_TO_RESTORE"));
		} finally {
			custom.delete();
		}
	}
}
