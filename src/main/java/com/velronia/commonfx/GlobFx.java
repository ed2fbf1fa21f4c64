package com.velronia.commonfx;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;
import javafx.util.Duration;

import java.util.concurrent.FutureTask;

/**
 * Small JavaFX helpers shared by the dialogs: message boxes, questions, busy cursor and a nudge for a field to fix.
 * Each may be called from any thread; the messages are shown on the FX thread.
 */
public class GlobFx
{
	public static void showError(String title, String msg)
	{
		showError(title, null, msg);
	}

	public static void showError(String title, String header, String msg)
	{
		show(AlertType.ERROR, title, header, msg);
	}

	public static void showMessage(String title, String msg)
	{
		show(AlertType.INFORMATION, title, null, msg);
	}

	/**
	 * Returns at once, without waiting for the user to close the box, when called off the FX
	 * thread.
	 */
	private static void show(final AlertType type, final String title, final String header, final String msg)
	{
		runOnFx(new Runnable() {
			@Override
			public void run() {
				Alert alert = new Alert(type, msg, ButtonType.OK);
				alert.setTitle(title);
				alert.setHeaderText(header);
				alert.showAndWait();
			}
		});
	}

	public static boolean askYesNo(Window owner, String msg)
	{
		return askYesNo(owner, null, null, msg);
	}

	/**
	 * Asks a question on the FX thread; true when the user answers Yes.
	 */
	public static boolean askYesNo(Window owner, String title, String header, String msg)
	{
		// Off the FX thread, the question is posted to the FX thread and this thread blocks until
		// it is answered. Interruption or failure counts as No.
		if ( !Platform.isFxApplicationThread() ) {
			FutureTask<Boolean> question = new FutureTask<Boolean>(() -> askYesNo(owner, title, header, msg));
			Platform.runLater(question);
			try {
				return question.get();
			} catch (Exception e) {
				return false;
			}
		}
		Alert alert = new Alert(AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
		if ( owner != null )
			alert.initOwner(owner);
		if ( title != null )
			alert.setTitle(title);
		alert.setHeaderText(header);
		// Closing the dialog without pressing a button counts as No.
		return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
	}

	/**
	 * Draws the user's attention to a field that is empty or invalid: focus and a short shake
	 */
	public static void nudgeControl(final Node control)
	{
		runOnFx(new Runnable() {
			@Override
			public void run() {
				control.requestFocus();
				// Six 50 ms legs of 6 px out and back, 300 ms in all. The even cycle count with
				// auto-reverse ends the node where it started.
				TranslateTransition shake = new TranslateTransition(Duration.millis(50), control);
				shake.setFromX(0);
				shake.setByX(6);
				shake.setCycleCount(6);
				shake.setAutoReverse(true);
				shake.play();
			}
		});
	}

	public static void hourGlass(final Scene scene, final boolean busy)
	{
		if ( scene == null )
			return;
		runOnFx(new Runnable() {
			@Override
			public void run() {
				scene.setCursor(busy ? Cursor.WAIT : Cursor.DEFAULT);
			}
		});
	}

	/**
	 * Runs the task at once on the FX thread and queues it otherwise, so callers need not know
	 * which thread they are on.
	 */
	private static void runOnFx(Runnable task)
	{
		if ( Platform.isFxApplicationThread() )
			task.run();
		else
			Platform.runLater(task);
	}
}
