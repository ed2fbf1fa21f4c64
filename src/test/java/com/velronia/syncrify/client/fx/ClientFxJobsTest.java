package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.DefaultSyncrifyViewer;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import util.FileUtils;

/**
 * The JavaFX window against the server stand-in, driven through its menus: a new profile, a backup, a restore
 * and the tree's file states, a previous version restored, encryption and the file-diff report.
 */
public class ClientFxJobsTest extends FxTestBase {
	private static String server;
	private static Stage shell;

	@BeforeClass
	public static void openWindow() throws Exception {
		server = startStandIn();
		shell = fx(() -> {
			Stage stage = new Stage();
			new ClientFX().start(stage);
			return stage;
		});
	}

	private static void menu(String text) {
		// Fires every item with that text, later on the FX thread, without waiting. Callers wait
		// for the window it opens.
		Platform.runLater(() -> {
			for (Menu m : ((MenuBar) ((BorderPane) shell.getScene().getRoot()).getTop()).getMenus())
				for (MenuItem item : m.getItems())
					if (text.equals(item.getText()))
						item.fire();
		});
	}

	private static TreeView<FileTreeNodeFx> tree() {
		return node(shell, "trvFiles");
	}

	/** The tree item under parent whose text is name (the shell's root when parent is null) */
	private static TreeItem<FileTreeNodeFx> item(TreeItem<FileTreeNodeFx> parent, String name) throws Exception {
		TreeItem<FileTreeNodeFx> p = parent == null ? fx(() -> tree().getRoot()) : parent;
		TreeItem<?>[] found = new TreeItem<?>[1];
		waitUntil("tree item " + name, () -> {
			// Expanded on every poll so the children load. Items match on their data, not on a
			// label.
			p.setExpanded(true);
			for (TreeItem<FileTreeNodeFx> c : p.getChildren())
				if (name.equals(c.getValue().getData()))
					found[0] = c;
			return found[0] != null;
		});
		@SuppressWarnings("unchecked")
		TreeItem<FileTreeNodeFx> answer = (TreeItem<FileTreeNodeFx>) found[0];
		return answer;
	}

	private static void select(TreeItem<FileTreeNodeFx> item) throws Exception {
		fxRun(() -> tree().getSelectionModel().select(item));
	}

	/**
	 * Saved at once, but the window only lists it after Refresh.
	 */
	private static SyncProfile profile(String name, File folder) {
		SyncProfile p = new SyncProfile((String) null);
		p.setProfileName(name);
		p.setServerUrl(server);
		p.setUserId(LOGIN);
		p.setPassword(PASSWORD);
		p.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), folder.getName(), ""));
		p.save();
		return p;
	}

	/** Runs the selected profile through the Yes/No/Cancel prompt, then closes the report it shows */
	private static String run(boolean backup) throws Exception {
		// Yes stays off until the confirm box is ticked. Yes backs up and No restores, and the
		// text of the report window is returned.
		menu("Backup / Restore...");
		Stage prompt = window("chkConfirm");
		assertTrue("Yes stays disabled until confirmed", fx(() -> node(prompt, "btnYes").isDisabled()));
		click(prompt, "chkConfirm");
		waitUntil("Yes enabled", () -> !node(prompt, "btnYes").isDisabled());
		click(prompt, backup ? "btnYes" : "btnNo");
		Stage report = window("txtMain");
		String log = fx(() -> ((TextArea) node(report, "txtMain")).getText());
		click(report, "btnClose");
		waitUntil("report closed", () -> !report.isShowing());
		return log;
	}

	@Test
	public void newProfileIsTestedListedAndCreated() throws Exception {
		File onServer = Files.createTempDirectory("onserver").toFile();
		FileUtils.writeFile(new File(onServer, "x.txt"), "x");
		// Backed up and then removed locally, so OnServer exists only on the server and must
		// appear among the pulled names.
		new BackupRunner(new DefaultSyncrifyViewer()).run(profile("OnServer", onServer), null, null, false, false);
		SyncProfile.removeProfile("OnServer");
		menu("New profile...");
		Stage dlg = window("txtRemoteServer");
		TextField url = node(dlg, "txtRemoteServer"), login = node(dlg, "txtLogin"), pwd = node(dlg, "txtPwd"), name = node(dlg, "txtProfileName");
		fxRun(() -> {
			url.setText(server);
			login.setText("nobody@xyzcorp.com");
			pwd.setText(PASSWORD);
		});
		click(dlg, "btnTest");
		// A refused login shows an alert and marks the login field red. A passed test marks it
		// green.
		assertTrue(answerAlert(javafx.scene.control.ButtonType.OK).length() > 0);
		assertTrue("a refused login is marked red", fx(() -> login.getStyle().contains("#f8d8d8")));

		fxRun(() -> login.setText(LOGIN));
		click(dlg, "btnTest");
		waitUntil("test passed", () -> login.getStyle().contains("#d8f5d8"));
		MenuButton names = node(dlg, "btnPullProfileNames");
		waitUntil("the server's profiles listed", () -> names.getItems().stream().anyMatch(i -> i.getText().equals("OnServer")));
		Platform.runLater(() -> names.getItems().stream().filter(i -> i.getText().equals("OnServer")).findFirst().get().fire());
		waitUntil("profile picked for restore", () -> "OnServer".equals(name.getText()) && ((CheckBox) node(dlg, "chkRestore")).isSelected());

		fxRun(() -> {
			name.setText("My Docs");
			// setText sends no key event, so a key release is fired for the dialog to react as if
			// typed. "My Docs" is stored as My_Docs.
			name.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.S, false, false, false, false));
		});
		click(dlg, "btnCreateProfile");
		waitUntil("dialog closed", () -> !dlg.isShowing());
		SyncProfile created = new SyncProfile("My_Docs");
		assertTrue(created.isValid());
		assertEquals(server, created.getServerUrl(0, false));
		assertEquals(LOGIN, created.getUserId());
		item(null, "My_Docs");
	}

	@Test
	public void backupRestoreVersionsAndTools() throws Exception {
		File folder = Files.createTempDirectory("work").toFile();
		File a = new File(folder, "a.txt"), b = new File(folder, "b.txt");
		FileUtils.writeFile(a, "first");
		FileUtils.writeFile(b, "bee");
		profile("Work", folder);
		menu("Refresh");
		TreeItem<FileTreeNodeFx> work = item(null, "Work");
		select(work);
		String log = run(true);
		assertTrue(log, log.contains("errors: 0"));

		TreeItem<FileTreeNodeFx> tlf = item(item(null, "Work"), folder.getAbsolutePath());
		assertEquals(FileState.FS_NO_CHANGE, item(tlf, "a.txt").getValue().getfState());

		FileUtils.writeFile(a, "second version");
		// Ten seconds ahead puts the change past the 4-second padding, so the tree shows it as
		// modified.
		a.setLastModified(System.currentTimeMillis() + 10000);
		menu("Refresh");
		tlf = item(item(null, "Work"), folder.getAbsolutePath());
		assertEquals(FileState.FS_MODIFIED, item(tlf, "a.txt").getValue().getfState());
		select(tlf);
		run(true);

		assertTrue(b.delete());
		menu("Refresh");
		tlf = item(item(null, "Work"), folder.getAbsolutePath());
		assertEquals(FileState.FS_NOT_ON_CLIENT, item(tlf, "b.txt").getValue().getfState());
		select(tlf);
		run(false);
		assertEquals("bee", FileUtils.readFile(b));

		tlf = item(item(null, "Work"), folder.getAbsolutePath());
		select(item(tlf, "a.txt"));
		menu("Restore previous versions...");
		Stage versions = window("grdVersions");
		TableView<FileVersionRecord> grid = node(versions, "grdVersions");
		waitUntil("two versions listed", () -> grid.getItems().size() == 2);
		// Row 1 holds the earlier content, restored beside the file as ver<n>_a.txt.
		fxRun(() -> grid.getSelectionModel().select(1));
		click(versions, "btnRestore");
		answerAlert(javafx.scene.control.ButtonType.OK);
		waitUntil("version dialog closed", () -> !versions.isShowing());
		assertEquals("first", FileUtils.readFile(new File(folder, "ver" + grid.getItems().get(1).getVersionNum() + "_a.txt")));

		menu("Encrypt / Decrypt...");
		Stage enc = window("cmbConvType");
		fxRun(() -> {
			((TextField) node(enc, "txtPassword")).setText("pass1234");
			((TextField) node(enc, "txtPath")).setText(b.getAbsolutePath());
		});
		Button start = node(enc, "btnStart");
		// Start is fired and checked in one FX call, before the run can finish and enable it
		// again.
		assertTrue("Start stays disabled while a run is in progress", fx(() -> { start.fire(); return start.isDisabled(); }));
		waitUntil("encrypted", () -> !start.isDisabled() && ((Label) node(enc, "lblStatus")).getText().startsWith("Processing completed"));
		assertFalse(new String(Files.readAllBytes(b.toPath())).contains("bee"));
		fxRun(() -> {
			((Label) node(enc, "lblStatus")).setText("");
			((ComboBox<?>) node(enc, "cmbConvType")).getSelectionModel().select(1);
		});
		click(enc, "btnStart");
		waitUntil("decrypted", () -> ((Label) node(enc, "lblStatus")).getText().startsWith("Processing completed"));
		assertArrayEquals("bee".getBytes(), Files.readAllBytes(b.toPath()));
		click(enc, "btnExit");

		select(item(item(null, "Work"), folder.getAbsolutePath()));
		menu("File-diff report...");
		Stage diff = window("btnGenerate");
		click(diff, "btnGenerate");
		// The report opens as a window whose root is a WebView, and the diff dialog closes.
		waitUntil("report shown", () -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof WebView));
		assertFalse(fx(() -> diff.isShowing()));
	}
}
