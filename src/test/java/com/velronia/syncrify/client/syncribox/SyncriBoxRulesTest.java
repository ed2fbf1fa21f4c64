package com.velronia.syncrify.client.syncribox;

import static org.junit.Assert.*;

import app.server.CodedException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tasks.ShutdownTasks;
import utils.ZipUtils;

/**
 * The patcher's launch rule and zip extraction's refusal of paths outside the target folder.
 */
public class SyncriBoxRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void patcherLaunchesTheClientWhenItDoesNotAnswerAndThenOnlyOnceADay() throws Exception {
		File home = tmp.newFolder("home");
		int port;
		// A free port that is closed again, so the client configured on it never answers.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// ClientConfig.xml is a Java properties XML file; only the port entry is needed here.
		Files.write(new File(home, "ClientConfig.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"port\">" + port + "</entry></properties>").getBytes(StandardCharsets.UTF_8));
		File marker = new File(home, "launched");
		File jvm = new File(home, "fakejava");
		Files.write(jvm.toPath(), ("#!/bin/sh\necho \"$@\" >> " + marker + "\n").getBytes(StandardCharsets.UTF_8));
		jvm.setExecutable(true);
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		System.setProperty("custom.jvm.path", jvm.getAbsolutePath());

		SyncriBoxPatcher.getInstance();
		ShutdownTasks.getInstance().execute(true);
		ShutdownTasks.getInstance().execute(false);
		// Polls up to 100 × 50 ms = 5 s for the first launch.
		for (int i = 0; i < 100 && !marker.exists(); i++) {
			Thread.sleep(50);
		}
		// A short extra wait, so a second launch started by the same run would also show in the
		// marker.
		Thread.sleep(200);
		String launched = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
		// The client is started with only "-jar" and the path of clientRT.jar.
		assertTrue(launched, launched.matches("-jar .*clientRT\\.jar\\s*"));

		// A further run on the same day must leave the marker unchanged, so no second launch
		// happens.
		ShutdownTasks.getInstance().execute(false);
		Thread.sleep(300);
		assertEquals(launched, new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void extractZipRefusesEntriesOutsideTheTargetFolder() throws Exception {
		File zip = tmp.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ok.txt"));
			out.write(1);
			// An entry that climbs out of the target folder; extracted, it would land in the
			// temporary root.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(2);
		}
		File target = tmp.newFolder("target");
		try {
			ZipUtils.extractZip(zip.getPath(), target.getPath());
			fail();
		} catch (CodedException expected) {
			// The refusal comes before the bad entry is written, so nothing appears outside the
			// target folder.
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
	}
}
