package com.velronia.syncrify.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.JobProgressListener;
import utils.FileEncryptor;

public class EncryptDecryptRunnerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Integer> percents = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private final JobProgressListener listener = new JobProgressListener() {
		public void updatePercentDone(int job, int pct) { percents.add(pct); }
		public void updateCurrentlyProcessing(int job, String msg) { messages.add(msg); }
	};

	private File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void encryptThenDecryptFolderGivesBackTheBytes() throws Exception {
		// The fixed seed keeps the data identical on every run, so a failure can be reproduced.
		byte[] big = new byte[200000];
		new Random(7).nextBytes(big);
		File dir = tmp.newFolder("docs");
		File a = write(new File(dir, "a.txt"), "hello world".getBytes("UTF-8"));
		File b = write(new File(dir, "sub/deep/b.bin"), big);
		File empty = write(new File(dir, "sub/empty"), new byte[0]);

		EncryptDecryptRunner runner = new EncryptDecryptRunner(listener, new StringBuffer());
		// Mode 0 encrypts and mode 1 decrypts, as the round trip below shows; the folder is
		// processed in place.
		assertTrue(runner.process(dir, 0, "pässwörd16chars!", true));
		// ISO-8859-1 maps every byte to one char, so any ciphertext decodes without errors.
		assertFalse(new String(read(a), "ISO-8859-1").contains("hello"));
		assertTrue(read(b).length > big.length);
		// Encryption adds bytes even to an empty file, so an empty result would mean it was
		// skipped.
		assertTrue(read(empty).length > 0);
		// The listener collects every update from every call, so these checks must run before the
		// decrypt pass adds more.
		assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
		// Three files give exactly three percent updates.
		assertEquals(3, percents.size());
		assertTrue(messages.get(0).contains(dir.getAbsolutePath()));

		assertTrue(runner.process(dir, 1, "pässwörd16chars!", true));
		assertEquals("hello world", new String(read(a), "UTF-8"));
		assertArrayEquals(big, read(b));
		assertEquals(0, read(empty).length);
		// In-place processing leaves no extra files: still exactly three regular files.
		assertEquals(3, Files.walk(dir.toPath()).filter(Files::isRegularFile).count());
	}

	@Test
	public void nonRecursiveAndSingleFileTouchOnlyTheirFiles() throws Exception {
		File dir = tmp.newFolder("docs");
		File top = write(new File(dir, "top.txt"), "top".getBytes());
		File inner = write(new File(dir, "sub/inner.txt"), "inner".getBytes());
		EncryptDecryptRunner runner = new EncryptDecryptRunner(listener, new StringBuffer());
		assertTrue(runner.process(dir, 0, "pw", false));
		assertEquals("inner", new String(read(inner)));
		assertNotEquals("top", new String(read(top)));
		// The overload without the recursion flag takes a single file.
		assertTrue(runner.process(inner, 0, "pw"));
		assertNotEquals("inner", new String(read(inner)));
		assertTrue(runner.process(inner, 1, "pw"));
		assertEquals("inner", new String(read(inner)));
	}

	@Test
	public void wrongPasswordOrPlainFileFailsAndKeepsTheFile() throws Exception {
		File dir = tmp.newFolder("docs");
		File secret = write(new File(dir, "secret.txt"), "my secret data".getBytes());
		File plain = write(new File(dir, "plain.txt"), "plain".getBytes());
		StringBuffer errorLog = new StringBuffer();
		EncryptDecryptRunner runner = new EncryptDecryptRunner(listener, errorLog);
		assertTrue(runner.process(secret, 0, "right"));
		byte[] encrypted = read(secret);

		assertFalse(runner.process(secret, 1, "wrong"));
		// A failed decrypt keeps the encrypted bytes unchanged.
		assertArrayEquals(encrypted, read(secret));
		assertFalse(runner.process(plain, 1, "right"));
		assertEquals("plain", new String(read(plain)));
		// A failed decrypt leaves no partial or temporary output beside the files.
		assertEquals(2, dir.list().length);
		// Each failure adds exactly one line to the error log.
		assertEquals(2, errorLog.toString().split(System.lineSeparator()).length);
		assertTrue(errorLog.toString().contains(plain.getAbsolutePath()));

		assertTrue(runner.process(secret, 1, "right"));
		assertEquals("my secret data", new String(read(secret)));
	}

	@Test
	public void withoutOverwriteAnExistingOutputIsKept() throws Exception {
		File dir = tmp.newFolder("docs");
		File in = write(new File(dir, "in.txt"), "data".getBytes());
		File enc = new File(dir, "in.enc");
		File out = write(new File(dir, "out.txt"), "keep".getBytes());
		FileEncryptor encryptor = new FileEncryptor();
		encryptor.encrypt(in, enc, "pw", true);
		// Without overwrite, an existing target makes encrypt and decrypt throw and leaves the
		// target as it was.
		assertThrows(IOException.class, () -> encryptor.encrypt(in, out, "pw", false));
		assertThrows(IOException.class, () -> encryptor.decrypt(enc, out, "pw", false));
		assertEquals("keep", new String(read(out)));
	}
}
