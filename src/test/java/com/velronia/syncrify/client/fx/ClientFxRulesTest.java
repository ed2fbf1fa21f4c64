package com.velronia.syncrify.client.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ReportSettings;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.Test;

import util.FileUtils;

/** Options and the rules of the dialogs: options validation, profile creation checks, version selection. */
public class ClientFxRulesTest extends FxTestBase {

	/**
	 * Creates the stage on the FX thread, where JavaFX requires it, and hands it back through the
	 * one-element array because the lambda cannot assign a local. The caller gets the FXML's
	 * controller.
	 */
	private static <T> T load(String fxml, Stage[] stage) throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(ClientFX.class.getResource(fxml));
			Parent root = loader.load();
			stage[0] = new Stage();
			stage[0].setScene(new Scene(root));
			stage[0].show();
			return loader.getController();
		});
	}

	@Test
	public void everyViewLoadsWithItsController() throws Exception {
		Object[][] views = { { ClientFXOuterShellController.class, "ClientFXOuterShell" }, { EncryptDecryptController.class, "EncryptDecrypt" },
				{ FileDiffReportController.class, "FileDiffReport" }, { NewProfileDlgController.class, "NewProfileDlg" }, { OptionsDlgController.class, "OptionsDlg" },
				{ VersionDialogController.class, "VersionDialog" }, { YesNoCancelConfirmationController.class, "YesNoCancelConfirmation" },
				{ FileViewerController.class, "FileViewerFx" }, { GenericPluginRestoreDlgFxController.class, "GenericPluginRestoreDlg" },
				{ BareMetalPluginDlgController.class, "BareMetalPluginDlg" }, { PrePostScriptDlgFxController.class, "PrePostScriptDlg" } };
		for (Object[] v : views) {
			// Each FXML is looked up beside its controller class, so the assertion also fails when
			// a file names a different fx:controller.
			java.net.URL fxml = ((Class<?>) v[0]).getResource(v[1] + ".fxml");
			assertEquals(v[0], fx(() -> { FXMLLoader l = new FXMLLoader(fxml); l.load(); return l.getController().getClass(); }));
		}
		// Empty.fxml has no controller to compare; it only has to load.
		assertTrue(fx(() -> new FXMLLoader(ClientFX.class.getResource("Empty.fxml")).load() != null));
	}

	@Test
	public void optionsAreValidatedSavedAndReadBack() throws Exception {
		Stage[] stage = new Stage[1];
		load("OptionsDlg.fxml", stage);
		Stage s = stage[0];
		fxRun(() -> {
			((TextField) node(s, "txtProxyPort")).setText("80a");
			((TextField) node(s, "txtMaxThreads")).setText("3");
		});
		// The click runs later on the FX thread, and a rejected port changes nothing that could be
		// waited for, hence the fixed pause.
		click(s, "btnOkay");
		Thread.sleep(300);
		assertTrue("a port that is not a number keeps the dialog open", fx(() -> s.isShowing()));

		fxRun(() -> {
			((TextField) node(s, "txtProxyPort")).setText("8080");
			((TextField) node(s, "txtProxyHost")).setText("proxy.local");
			((TextField) node(s, "txtMaxThreads")).setText("");
			((CheckBox) node(s, "rdbSummarizedReports")).setSelected(true);
			((CheckBox) node(s, "rdbStrictSSL")).setSelected(true);
		});
		// Read before saving, because an empty thread field must leave this value as it was.
		int threadsBefore = ReportSettings.getInstance().getMaxThreads();
		click(s, "btnOkay");
		waitUntil("the dialog to close", () -> !s.isShowing());
		assertEquals("8080", ReportSettings.getInstance().getProxyPort());
		assertEquals("an empty thread count keeps the old one", threadsBefore, ReportSettings.getInstance().getMaxThreads());
		assertTrue(ReportSettings.getInstance().isSummarizedReports());
		// Strict SSL is kept as the presence of this file, so unticking it must delete the file
		// again.
		assertTrue(ClientEnvironment.getInstance().getStrictSslFile().exists());
		String saved = FileUtils.readFile(new File(ClientEnvironment.getInstance().getConfigFolderPath(), "ReportSettings.xml"));
		assertTrue(saved, saved.contains("proxy.local"));

		// A fresh load shows what was saved, not what the previous stage still held.
		load("OptionsDlg.fxml", stage);
		Stage again = stage[0];
		assertEquals("proxy.local", fx(() -> ((TextField) node(again, "txtProxyHost")).getText()));
		assertTrue(fx(() -> ((CheckBox) node(again, "rdbStrictSSL")).isSelected()));
		fxRun(() -> ((CheckBox) node(again, "rdbStrictSSL")).setSelected(false));
		click(again, "btnOkay");
		waitUntil("the dialog to close", () -> !again.isShowing());
		assertFalse(ClientEnvironment.getInstance().getStrictSslFile().exists());
	}

	@Test
	public void newProfileNeedsANameNotUsedOnThisMachine() throws Exception {
		// Saved first so that "Existing" counts as a name already in use.
		SyncProfile existing = new SyncProfile((String) null);
		existing.setProfileName("Existing");
		existing.save();
		Stage[] stage = new Stage[1];
		load("NewProfileDlg.fxml", stage);
		Stage s = stage[0];
		TextField name = fx(() -> node(s, "txtProfileName"));
		Button create = fx(() -> node(s, "btnCreateProfile"));
		// Each pair is a name and whether Create must then be disabled. Empty and taken names
		// disable it; a new name enables it.
		for (String[] c : Arrays.asList(new String[] { "", "true" }, new String[] { "Existing", "true" }, new String[] { "Fresh one", "false" })) {
			fxRun(() -> {
				name.setText(c[0]);
				// A key release follows setText, as typing would, for a check that runs on keys.
				name.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
			});
			assertEquals("Create disabled for '" + c[0] + "'", Boolean.valueOf(c[1]), fx(() -> create.isDisabled()));
		}
		fxRun(() -> s.close());
	}

	@Test
	public void createWithoutTestKeepsTheDialogAnsweringWhileTheServerIsSilent() throws Exception {
		Stage[] stage = new Stage[1];
		load("NewProfileDlg.fxml", stage);
		Stage s = stage[0];
		// Port 0 binds any free port, and nothing ever reads from this socket, so the request gets
		// no reply.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			fxRun(() -> {
				((TextField) node(s, "txtRemoteServer")).setText("http://localhost:" + silent.getLocalPort());
				((TextField) node(s, "txtProfileName")).setText("Silent");
				// Enabled directly to skip the name check, which the test above covers.
				node(s, "btnCreateProfile").setDisable(false);
			});
			click(s, "btnCreateProfile");
			// fx() gives up after 30 seconds if the FX thread is stuck in the request, so any
			// answer here shows the dialog kept responding.
			Thread.sleep(500);
			assertTrue(fx(() -> s.isShowing()));
		}
		// A message box is expected once the socket has closed, and it must be answered before the
		// stage can close.
		answerAlert(ButtonType.OK);
		fxRun(() -> s.close());
	}

	@Test
	public void aQuestionAskedOffTheFxThreadIsShown() throws Exception {
		// askYesNo is called from a plain thread, not the FX thread, and the box must still
		// appear.
		FutureTask<Boolean> ask = new FutureTask<Boolean>(() -> GlobFx.askYesNo(null, "Go on?"));
		new Thread(ask).start();
		assertEquals("Go on?", answerAlert(ButtonType.YES));
		assertTrue(ask.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void versionSelectionPicksTheRestoreTarget() throws Exception {
		Stage[] stage = new Stage[1];
		VersionDialogController c = load("VersionDialog.fxml", stage);
		File file = new File(home, "report.txt");
		fxRun(() -> {
			// Set on the FX thread, like everything else the controller touches.
			c.currentFile = file;
			// The grid passes the version as text; "3" names the copy ver3_report.txt.
			c.handleGridRowSelection("3");
		});
		RadioButton saveToNew = node(stage[0], "rdbSaveToNew");
		assertEquals(3, c.selectedVersion);
		assertTrue(fx(() -> saveToNew.isSelected() && !saveToNew.isDisabled() && saveToNew.getText().contains("ver3_report.txt")));

		// -1 is passed in the same form the grid would use for that record.
		fxRun(() -> c.handleGridRowSelection(new FileVersionRecord(-1, 0, 0).getVersionNum()));
		assertEquals("the current version restores over the original", -1, c.selectedVersion);
		assertTrue(fx(() -> saveToNew.isDisabled() && ((RadioButton) node(stage[0], "rdbReplaceOriginal")).isSelected()));
		fxRun(() -> stage[0].close());
	}
}
