package com.velronia.sradef.handler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Shows the last 256 kilobytes of the server's log file (the file of the root logger's file appender).
 */
public class LogViewer extends WorkerHandler {

	@Override
	public boolean handle() throws Exception {
		// Used when the root logger has no file appender. With several file appenders, the last
		// one listed wins.
		File logFile = new File("logs/sradef.log");
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender a = (Appender) appenders.nextElement();
			if (a instanceof FileAppender && ((FileAppender) a).getFile() != null) {
				logFile = new File(((FileAppender) a).getFile());
			}
		}

		String text = "The log file " + logFile.getAbsolutePath() + " does not exist.";
		if (logFile.exists()) {
			try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
				// Reads at most the last 256 KiB: a 1,000,000-byte file is read from byte 737,856,
				// so the text may start mid-line. A smaller file is read whole.
				long start = Math.max(0, raf.length() - 256 * 1024);
				byte[] bytes = new byte[(int) (raf.length() - start)];
				raf.seek(start);
				raf.readFully(bytes);
				text = new String(bytes, StandardCharsets.UTF_8);
			}
		}
		// The path and the text are HTML-escaped, so markup in log lines shows as text.
		displayRawHtml("<html><head><title>Server log</title></head><body><h2>" + StringEscapeUtils.escapeHtml(logFile.getAbsolutePath())
				+ "</h2><pre>" + StringEscapeUtils.escapeHtml(text) + "</pre></body></html>");
		return true;
	}
}
