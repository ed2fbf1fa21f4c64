package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.DefaultSyncrifyViewer;
import com.velronia.syncrify.client.FileStatusPopup;
import com.velronia.syncrify.client.FileStatusTreeNode;
import com.velronia.syncrify.client.ReportHandler;
import com.velronia.syncrify.client.SyncProfile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import util.FileUtils;

/** The Swing window: the folder tree with each file's state, the status popup, the file-diff report and encryption dialogs. */
public class SwingClientTest extends FxTestBase {

	/**
	 * Checked exceptions are wrapped so they can leave the Runnable; invokeAndWait then reports
	 * them as InvocationTargetException. This must not be called on the event dispatch thread.
	 */
	private static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> answer = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				answer.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return answer.get();
	}

	/**
	 * Walks all descendants depth-first. A JMenu's items are not among its components, so they are
	 * taken from getMenuComponents, one level deep.
	 */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		if (root instanceof javax.swing.JMenu)
			for (Component c : ((javax.swing.JMenu) root).getMenuComponents())
				if (type.isInstance(c))
					found.add(type.cast(c));
		return found;
	}

	/**
	 * Returns the first showing window of that type, and fails after 30 seconds.
	 */
	private static <T extends Window> T showing(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			T w = edt(() -> {
				for (Window one : Window.getWindows())
					if (type.isInstance(one) && one.isShowing())
						return type.cast(one);
				return null;
			});
			if (w != null)
				return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static void button(Container root, String text) {
		// invokeLater, so a button that opens a modal dialog does not block the caller. If no
		// button has exactly that text, get() throws on the event thread and the test then times
		// out waiting.
		SwingUtilities.invokeLater(() -> all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick());
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Checked before the first sleep, so a condition that already holds returns at once.
		while (!edt(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void swingWindowShowsStatesAndOpensItsDialogs() throws Exception {
		File folder = Files.createTempDirectory("swing").toFile();
		File backedUp = new File(folder, "n.txt"), fresh = new File(folder, "m.txt");
		FileUtils.writeFile(backedUp, "backed up");
		SyncProfile p = new SyncProfile((String) null);
		p.setProfileName("Swing");
		p.setServerUrl(startStandIn());
		p.setUserId(LOGIN);
		p.setPassword(PASSWORD);
		p.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), folder.getName(), ""));
		p.save();
		// One backup runs before m.txt is written, so the server holds only n.txt.
		new BackupRunner(new DefaultSyncrifyViewer()).run(p, null, null, false, false);
		FileUtils.writeFile(fresh, "only here");

		ReportHandler frame = edt(() -> {
			ReportHandler.getInstance().setVisible(true);
			return ReportHandler.getInstance();
		});
		// Refresh rebuilds the tree so that it includes the profile just saved.
		button(frame.getJMenuBar().getMenu(0), "Refresh");
		JTree tree = edt(() -> all(frame.getContentPane(), JTree.class).get(0));
		DefaultMutableTreeNode[] tlf = new DefaultMutableTreeNode[1];
		// Takes the first child of the "Swing" profile node, which is the backed-up folder.
		waitFor(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			for (int i = 0; i < root.getChildCount(); i++)
				if ("Swing".equals(((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()))
					tlf[0] = (DefaultMutableTreeNode) root.getChildAt(i).getChildAt(0);
			return tlf[0] != null;
		});
		edt(() -> {
			// Expanding loads the folder's files, and they arrive later, hence the wait below.
			tree.expandPath(new TreePath(tlf[0].getPath()));
			return null;
		});
		waitFor(() -> tlf[0].getChildCount() == 2 && tlf[0].getChildAt(0) instanceof FileStatusTreeNode);
		FileStatusTreeNode m = (FileStatusTreeNode) tlf[0].getChildAt(0), n = (FileStatusTreeNode) tlf[0].getChildAt(1);
		// m.txt exists only locally and must show as 2; n.txt matches the server and must show as
		// 0.
		assertEquals("m.txt not on server", 2, m.getFileType());
		assertEquals("n.txt matched", 0, n.getFileType());

		edt(() -> {
			Rectangle r = tree.getPathBounds(new TreePath(n.getPath()));
			// A single click 5 pixels inside the row's bounds opens the status popup.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
			return null;
		});
		FileStatusPopup popup = showing(FileStatusPopup.class);
		assertTrue(edt(() -> all(popup.getContentPane(), JLabel.class).stream().anyMatch(l -> "n.txt".equals(l.getText()))));

		edt(() -> {
			tree.setSelectionPath(new TreePath(tlf[0].getPath()));
			return null;
		});
		button(frame.getJMenuBar().getMenu(0), "File-diff report");
		JDialog diff = showing(com.velronia.syncrify.client.FileDiffReportDialog.class);
		button(diff.getContentPane(), "Generate report");
		// Finished when the report dialog has closed and a dialog holding a JEditorPane, the
		// report itself, is showing.
		waitFor(() -> !diff.isShowing()
				&& java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog && !all(((JDialog) w).getContentPane(), JEditorPane.class).isEmpty()));

		button(frame.getJMenuBar().getMenu(0), "Encrypt / Decrypt");
		JDialog enc = showing(com.velronia.syncrify.client.EncryptDecryptDialog.class);
		// Round 0 encrypts n.txt in place and round 1 decrypts it with the same password, so the
		// file must end up byte for byte as written.
		for (int convType = 0; convType < 2; convType++) {
			// Copy of the loop counter, because lambdas need an effectively final variable.
			int type = convType;
			edt(() -> {
				all(enc.getContentPane(), javax.swing.JComboBox.class).get(0).setSelectedIndex(type);
				all(enc.getContentPane(), JPasswordField.class).get(0).setText("pw");
				all(enc.getContentPane(), JTextField.class).stream().filter(t -> t.isVisible() && !(t instanceof JPasswordField)).findFirst().get().setText(backedUp.getAbsolutePath());
				return null;
			});
			AbstractButton start = edt(() -> all(enc.getContentPane(), AbstractButton.class).stream().filter(b -> "Start".equals(b.getText())).findFirst().get());
			// Clicking and reading the state in one task on the event thread shows Start is
			// disabled before any later event could re-enable it.
			assertFalse("Start stays disabled while a run is in progress", edt(() -> { start.doClick(); return start.isEnabled(); }));
			waitFor(() -> start.isEnabled() && all(enc.getContentPane(), JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).startsWith("Processing completed")));
			// After encrypting, the plain text must no longer be in the file.
			if (convType == 0)
				assertFalse(new String(Files.readAllBytes(backedUp.toPath())).contains("backed up"));
			edt(() -> {
				// Clears the completion message so the second round cannot match the first round's
				// text.
				all(enc.getContentPane(), JLabel.class).forEach(l -> { if (String.valueOf(l.getText()).startsWith("Processing")) l.setText(""); });
				return null;
			});
		}
		assertArrayEquals("backed up".getBytes(), Files.readAllBytes(backedUp.toPath()));
		button(enc.getContentPane(), "Exit");
	}
}
