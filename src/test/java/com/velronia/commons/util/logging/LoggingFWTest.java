package com.velronia.commons.util.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoggingFWTest {

	@BeforeClass
	public static void shippedConfiguration() {
		// The first log call makes LoggingFW set up log4j from the shipped configuration.
		LoggingFW.log(20000, "LoggingFWTest", "start");
		// A root logger with no appenders means log4j was shut down earlier in this JVM; it is
		// configured again from the shipped file.
		if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
			// another test in this JVM called LoggingFW.terminate()
			PropertyConfigurator.configure(LoggingFW.class.getResource("/log4j.properties"));
		}
	}

	@Test
	public void writesThroughShippedConfigurationToLogFile() throws Exception {
		// A fresh marker, so lines left in the log file by earlier runs cannot satisfy the checks.
		String marker = "marker-" + System.nanoTime();
		// 20000, 10000, 30000 and 40000 are log4j's INFO, DEBUG, WARN and ERROR levels.
		LoggingFW.log(20000, "HackerLog", "info " + marker);
		LoggingFW.log(10000, "HackerLog", "debug " + marker);
		LoggingFW.log(40000, this, "error " + marker, new IllegalStateException("boom"));
		// Relative to the working folder; the shipped configuration writes here.
		String log = new String(Files.readAllBytes(new File("logs/sradef.log").toPath()), "UTF-8");
		// Expected layout: level padded to five characters, thread, logger name, then method name
		// and line.
		assertTrue(log.contains("INFO  [main] HackerLog writesThroughShippedConfigurationToLogFile(Line: "));
		assertTrue(log.contains("info " + marker));
		assertFalse("root level is INFO", log.contains("debug " + marker));
		// Passing an object as the source logs under its class name.
		assertTrue(log.contains("ERROR [main] " + getClass().getName()));
		assertTrue(log.contains("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void sourceNamesTheLoggerAndItsLevel() {
		Logger.getLogger("SQLQueries").setLevel(Level.DEBUG);
		assertTrue(LoggingFW.isDebugEnabled("SQLQueries"));
		assertFalse(LoggingFW.isDebugEnabled("HackerLog"));
		Logger.getLogger(getClass().getName()).setLevel(Level.DEBUG);
		assertTrue(LoggingFW.isDebugEnabled(this));
		// A null level makes the logger inherit again from the root, which is INFO.
		Logger.getLogger(getClass().getName()).setLevel(null);
		assertFalse(LoggingFW.isDebugEnabled(this));
	}

	@Test
	public void performanceInfoReachesLayoutAndRecordViewer() {
		StringWriter out = new StringWriter();
		Logger perf = Logger.getLogger("PerfTest");
		// Without additivity, the test's events stay out of the root appenders and the log file.
		perf.setAdditivity(false);
		perf.addAppender(new WriterAppender(new PerformanceLayout(), out));
		LoggingFW.log(20000, "PerfTest", "plain message");
		final List<PerformanceInfo> records = new ArrayList<>();
		// Added after the plain message, so records should hold only the PerformanceInfo event.
		perf.addAppender(new PerformanceRecordAppender(records::add));
		PerformanceInfo info = new PerformanceInfo(3, 42);
		info.setIdentifier("upload");
		info.setTransactionId("tx7");
		info.setStartTime(1000);
		info.setEndTime(1500);
		info.setServerIdentifier("srv1");
		info.setServerName("srv1");
		info.setDetails("done, no errors");
		info.setDescription("done, no errors");
		LoggingFW.log(20000, "PerfTest", info, null);
		assertEquals(1, records.size());
		assertEquals(info.getSummary(), records.get(0).getSummary());
		String text = out.toString();
		assertTrue(text, text.contains(" plain message"));
		// The layout must print the message, not the event object's toString.
		assertFalse(text.contains("LoggingEvent@"));
		assertTrue(text.contains(" - [PERFORMANCE] " + info.getSummary()));
	}

	@Test
	public void bufferedAndViewerAppendersReceiveEvents() throws Exception {
		File dir = Files.createTempDirectory("bfa").toFile();
		BufferedFileAppender buffered = new BufferedFileAppender(new org.apache.log4j.PatternLayout("%p %m%n"), new File(dir, "run.log").getPath());
		final List<String> entries = new ArrayList<>();
		ViewerAppender viewer = new ViewerAppender((msg, category, priority) -> entries.add(priority + " " + category + " " + msg));
		Logger gui = Logger.getLogger("GuiTest");
		gui.setAdditivity(false);
		gui.addAppender(buffered);
		gui.addAppender(viewer);
		LoggingFW.log(30000, "GuiTest", "disk almost full");
		assertEquals(1, entries.size());
		// The viewer gets the level number, the logger name, and "WARN: " plus the time to the
		// millisecond before the message.
		assertTrue(entries.get(0).matches("30000 GuiTest WARN: \\d\\d:\\d\\d:\\d\\d\\.\\d{3} - disk almost full"));
		// Nothing reaches the disk before close; close then writes one file whose name gains a
		// number, e.g. run_1234.log.
		assertEquals(0, dir.list().length);
		buffered.close();
		String[] names = dir.list();
		assertEquals(1, names.length);
		assertTrue(names[0].matches("run_\\d+\\.log"));
		assertEquals("WARN disk almost full" + System.lineSeparator(), new String(Files.readAllBytes(new File(dir, names[0]).toPath()), "UTF-8"));
	}

	@Test
	public void sequenceNumbersAreUniqueAcrossThreads() throws Exception {
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			// 4 × 100000 = 400000 calls, so the next value is 400001 only if no value was lost or
			// repeated.
			threads[i] = new Thread(() -> { for (int n = 0; n < 100000; n++) SequenceGenerator.nextValue("seqTest"); });
			threads[i].start();
		}
		for (Thread th : threads) th.join();
		assertEquals(400001, SequenceGenerator.nextValue("seqTest"));
	}

	@Test
	public void remoteAppenderSendsEventsUnderTheRemoteLoggerName() throws Exception {
		// Port 0 and loopback only; a backlog of 1 is enough for the single appender.
		try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RemoteLoggerSocketAppender remote = new RemoteLoggerSocketAppender("127.0.0.1", receiver.getLocalPort());
			Logger logger = Logger.getLogger("RemoteTest");
			logger.setAdditivity(false);
			logger.addAppender(remote);
			// accept blocks until the appender has connected, so it must connect before any event
			// is logged.
			try (Socket socket = receiver.accept()) {
				LoggingFW.log(30000, "RemoteTest", "sent away");
				// Events arrive as serialized LoggingEvent objects, renamed to the logger name
				// "RemoteLogger".
				LoggingEvent event = (LoggingEvent) new ObjectInputStream(socket.getInputStream()).readObject();
				assertEquals("RemoteLogger", event.getLoggerName());
				assertEquals(Level.WARN, event.getLevel());
				assertEquals("sent away", event.getMessage());
			} finally {
				// Removed in finally so that later logging on this logger does not reach the
				// closed socket.
				logger.removeAppender(remote);
				remote.close();
			}
		}
	}
}
