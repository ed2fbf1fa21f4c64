package rsync;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import progress.JobProgressListener;

public class RsyncTest {

	@Test
	public void rollingChecksumEqualsFreshComputationAtEveryOffset() {
		byte[] data = new byte[3000];
		new Random(7).nextBytes(data);
		// A 701-byte window over 3000 bytes rolls through offsets 1 to 2299.
		int window = 701;
		RollingChecksum rolling = new RollingChecksum(31);
		rolling.computeChecksum(data, 0, window);
		for (int off = 1; off + window <= data.length; off++) {
			// rollByte gets only the byte entering the window, so the checksum has to keep the
			// window's bytes itself to drop the oldest one.
			rolling.rollByte(data[off + window - 1]);
			RollingChecksum fresh = new RollingChecksum(31);
			fresh.computeChecksum(data, off, window);
			assertEquals("offset " + off, fresh.getChecksum(), rolling.getChecksum());
			assertTrue(fresh.equals(rolling));
		}
		RollingChecksum other = new RollingChecksum(31);
		other.computeChecksum(data, 1, window);
		// The window at offset 1 must not equal the window rolled to the last offset.
		assertFalse(other.equals(rolling));
	}

	@Test
	public void cloneRollsApartFromTheOriginal() {
		byte[] data = new byte[64];
		new Random(3).nextBytes(data);
		RollingChecksum original = new RollingChecksum(31);
		original.computeChecksum(data, 0, 32);
		// The clone must own its window state; otherwise rolling the copy would also move the
		// original.
		RollingChecksum copy = (RollingChecksum) original.clone();
		copy.rollByte(data[32]);
		original.rollByte(data[32]);
		RollingChecksum fresh = new RollingChecksum(31);
		fresh.computeChecksum(data, 1, 32);
		assertEquals(fresh.getChecksum(), original.getChecksum());
		assertEquals(fresh.getChecksum(), copy.getChecksum());
	}

	@Test
	public void splitGivesPartsThatJoinToTheFileAndDeletePartFilesRemovesThem() throws Exception {
		File dir = Files.createTempDirectory("split").toFile();
		File input = new File(dir, "big.bin");
		// 4096 * 5 + 123 = 20603 bytes.
		byte[] data = new byte[4096 * 5 + 123];
		new Random(1).nextBytes(data);
		Files.write(input.toPath(), data);
		// A file with a different suffix must survive deletePartFiles.
		File keep = new File(dir, "big.bin.other_1of2");
		Files.write(keep.toPath(), new byte[1]);

		final List<Integer> percents = new ArrayList<>();
		FileSplitter splitter = new FileSplitter(new JobProgressListener() {
			public void updatePercentDone(int job, int percent) {
				assertEquals(9, job);
				percents.add(percent);
			}

			public void updateCurrentlyProcessing(int job, String message) {
			}
		});
		// The 8292-byte limit gives 8192-byte parts, so 20603 bytes need three parts; job 9 is
		// passed to every progress update.
		List<File> parts = splitter.split(input.getPath(), 8192 + 100, ".tsk", 9, -1);
		assertEquals(3, parts.size());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < parts.size(); i++) {
			assertEquals("big.bin.tsk_" + (i + 1) + "of3", parts.get(i).getName());
			joined.write(Files.readAllBytes(parts.get(i).toPath()));
		}
		assertEquals(8192, parts.get(0).length());
		assertArrayEquals(data, joined.toByteArray());
		assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));

		splitter.deletePartFiles(input.getPath(), ".tsk");
		for (File part : parts) {
			assertFalse(part.exists());
		}
		assertTrue(input.exists() && keep.exists());
	}

	@Test
	public void splitLimitsAndRefusals() throws Exception {
		File dir = Files.createTempDirectory("split").toFile();
		File out = new File(dir, "out");
		out.mkdir();
		File input = new File(dir, "f.dat");
		Files.write(input.toPath(), new byte[4096 * 4]);
		// A null listener is accepted.
		FileSplitter splitter = new FileSplitter(null);
		// At 4096 bytes per part the file needs four parts; a last argument of 0 makes split
		// return null.
		assertNull(splitter.split(input.getPath(), 4096, "_a", 1, 0));
		// A part size larger than the file gives null rather than a single part.
		assertNull(splitter.split(input.getPath(), 4096 * 5, "_a", 1, -1));
		assertNull(splitter.split(new File(dir, "missing").getPath(), 4096, "_a", 1, -1));

		splitter.setTargetFolder(out.getPath());
		// A last argument of 2 yields two parts even though the part size is 4096.
		List<File> parts = splitter.split(input.getPath(), 4096, "_a", 1, 2);
		assertEquals(2, parts.size());
		assertEquals(new File(out, "f.dat_a_2of2"), parts.get(1));
		assertEquals(2, out.list().length);
		splitter.deletePartFiles(input.getPath(), "_a");
		assertEquals(0, out.list().length);
	}

	@Test
	public void deletePartFilesOfABareFileNameLooksInTheWorkingFolder() throws Exception {
		// A relative path resolves against the working folder; deleteOnExit removes the file if
		// the assertion fails.
		File part = new File("bare.bin.rtmp_1of1");
		Files.write(part.toPath(), new byte[1]);
		part.deleteOnExit();
		new FileSplitter(null).deletePartFiles("bare.bin", ".rtmp");
		assertFalse(part.exists());
	}

	@Test
	public void circularBufferKeepsTheNewestBytesOldestFirst() throws Exception {
		// Capacity 3 starting with 1 and 2; adding 3 and 4 drops 1.
		CircularByteBuffer buffer = new CircularByteBuffer(3, new byte[] {1, 2});
		buffer.add((byte) 3);
		buffer.add((byte) 4);
		assertArrayEquals(new byte[] {2, 3, 4}, buffer.toArray());
		// Index 2 counts from the oldest byte, so it is the newest one.
		assertEquals(4, buffer.get(2));
		buffer.clear();
		assertEquals(0, buffer.size());
		try {
			// A capacity of 0 throws AppException.
			new CircularByteBuffer(0);
			fail();
		} catch (app.server.AppException expected) {
		}
	}
}
