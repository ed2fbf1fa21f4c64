package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertTrue;

import com.velronia.syncrify.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;

/** Starts the JavaFX toolkit once (a display is needed: run under xvfb-run) and drives windows as a user would. */
public abstract class FxTestBase {
	static File home;
	private static boolean started;

	@BeforeClass
	public static void startFx() throws Exception {
		// The temporary home is made once per JVM, but the property is set again for each test
		// class because other tests point it elsewhere.
		if (home == null)
			home = Files.createTempDirectory("syncrify-home").toFile();
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		if (!started) {
			// Without this, closing the last window would shut the toolkit down, and later
			// runLater calls would never run.
			Platform.setImplicitExit(false);
			try {
				// startup throws IllegalStateException when the toolkit is already running in this
				// JVM.
				Platform.startup(() -> { });
			} catch (IllegalStateException alreadyStarted) {
			}
			started = true;
		}
	}

	static final String LOGIN = "tester@xyzcorp.com", PASSWORD = "secret";
	private static String standIn;

	/** The Syncrify server stand-in, started once; returns its URL */
	static synchronized String startStandIn() throws Exception {
		if (standIn == null)
			standIn = StandIn.start(Files.createTempDirectory("standin").toFile());
		return standIn;
	}

	/**
	 * Waits up to 30 seconds, and an exception from the task comes back wrapped in
	 * ExecutionException. Called on the FX thread, this blocks that thread until the timeout.
	 */
	static <T> T fx(Callable<T> task) throws Exception {
		FutureTask<T> f = new FutureTask<T>(task);
		Platform.runLater(f);
		return f.get(30, TimeUnit.SECONDS);
	}

	static void fxRun(Runnable task) throws Exception {
		fx(() -> { task.run(); return null; });
	}

	/**
	 * Polls every 100 ms for up to 30 seconds, evaluating the condition on the FX thread.
	 */
	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (fx(() -> condition.getAsBoolean()))
				return;
			Thread.sleep(100);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** The showing window whose scene holds a node with that id (a dialog loaded from its FXML) */
	static Stage window(String nodeId) throws Exception {
		Stage[] found = new Stage[1];
		waitUntil("a window with #" + nodeId, () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Stage && w.getScene() != null && w.getScene().lookup("#" + nodeId) != null)
					found[0] = (Stage) w;
			return found[0] != null;
		});
		return found[0];
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Stage stage, String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	static void click(Stage stage, String id) throws Exception {
		// Does not wait for the handler, so a handler that opens a modal box cannot block the test
		// thread.
		Platform.runLater(() -> ((ButtonBase) node(stage, id)).fire());
	}

	/** Answers the open message box (an Alert) with that button; returns its text */
	static String answerAlert(ButtonType button) throws Exception {
		DialogPane[] pane = new DialogPane[1];
		waitUntil("a message box", () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane)
					pane[0] = (DialogPane) w.getScene().getRoot().lookup(".dialog-pane");
			return pane[0] != null;
		});
		// Read before firing, because the button closes the box.
		String text = fx(() -> pane[0].getContentText());
		Platform.runLater(() -> ((ButtonBase) pane[0].lookupButton(button)).fire());
		return text;
	}
}
