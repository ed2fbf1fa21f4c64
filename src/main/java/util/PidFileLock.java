package util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * An operating-system lock on a pid file, held until this process ends, so that a
 * second process can tell the file's owner still runs.
 */
public class PidFileLock {
	/**
	 * Keeps the locks reachable for the life of the process; nothing ever releases them.
	 */
	private static final List<FileLock> held = new ArrayList<>();

	/** @return true when no other process holds the file's lock */
	public boolean canLock(File file) {
		// Mode "rw" creates the file when it is missing.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileChannel channel = raf.getChannel()) {
			// Null means another process holds the lock. A lock already held in this JVM throws
			// instead, which also gives false.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return false;
			}
			// Released at once, because this only tests whether the file is free.
			lock.release();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Locks the file for the rest of this process's life. */
	public void lock(Path path) throws IOException {
		FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		FileLock lock = channel.tryLock();
		if (lock == null) {
			channel.close();
			throw new IOException(path + " is locked by another process");
		}
		synchronized (held) {
			// The channel is left open, since closing it would release the lock.
			held.add(lock);
		}
	}
}
