/*
 * Drives the encrypt/decrypt dialog: it validates the password and path on the FX thread, then
 * runs EncryptDecryptRunner on a new worker thread. The runner reports back through the
 * JobProgressListener callbacks, and each callback moves its UI update onto the FX thread. When
 * the run ends, the status shows the elapsed time, and a non-empty error log is offered in a
 * viewer window. The Start button is disabled for the length of a run and re-enabled in a finally
 * block, so only one run goes at a time.
 */
package com.velronia.syncrify.client.fx;

import progress.JobProgressListener;

import com.velronia.commonfx.GlobFx;
import com.velronia.syncrify.client.LocalizedManager;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import util.FileUtils;

/**
 * Encrypts or decrypts a file, all the files recursively or all the files only in a particular folder based on the options
 */
public class EncryptDecryptController implements JobProgressListener, Initializable
{
	// Top pane
	@FXML private Button btnExit;
	@FXML private Button btnStart;
	@FXML private Button btnBrowse;

	/**
	 * Set by updateCurrentlyProcessing on the worker thread and read later inside FX-thread tasks
	 * to build the percentage text.
	 */
	private String currentProcessingFileName = null;
	/**
	 * Replaced with a new buffer at the start of each run and handed to the runner;
	 * displayErrorIfNecessary treats any content as errors.
	 */
	private StringBuffer errorLog = new StringBuffer(4096);

	@FXML private Label           lblHeader;
	@FXML private Label           lblConvType;
	@FXML private Label           lblPassword;
	@FXML private Label           lblPath;
	@FXML private Label           lblStatus;
	@FXML private TextField       txtPath;
	@FXML private CheckBox        chkRecursive;
	@FXML private CheckBox        chkShowPassword;
	@FXML private ComboBox<String>cmbConvType;
	@FXML private ProgressBar     pgbStatus;
	@FXML private PasswordField txtPassword;

	private String getPasswordValue(){
		return txtPassword.getText();
	}


	@FXML protected void handleBrowseClicked(ActionEvent event)
	{
		FileChooser fc = new FileChooser();
		// The open dialog picks files only; a folder can be used only by typing its path.
		File selectedFile = fc.showOpenDialog(btnBrowse.getScene().getWindow());
		if ( selectedFile == null )
			return;


		txtPath.setText(selectedFile.getAbsolutePath());
	}

	@FXML protected void handleExitClicked(ActionEvent event)
	{
		 Stage theStage = (Stage)btnExit.getScene().getWindow();
		 theStage.close();
	}

	@FXML protected void handleStartClicked(ActionEvent event)
	{
		startProcessing();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		chkRecursive.setText(LocalizedManager.getInstance().getMessage("CHK_INCLUDE_SUB_FOLDERS"));
		chkShowPassword.setText(LocalizedManager.getInstance().getMessage("CHK_SHOW_PWD"));

		cmbConvType.getItems().add(LocalizedManager.getInstance().getMessage("LBL_ENCRYPT"));
		cmbConvType.getItems().add(LocalizedManager.getInstance().getMessage("LBL_DECRYPT"));

		btnExit.setText(LocalizedManager.getInstance().getMessage("BTN_EXIT"));
		btnStart.setText(LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING"));
		// The browse button shows just its icon and tooltip.
		btnBrowse.setText("");

		lblHeader.  setText(LocalizedManager.getInstance().getMessage("TTP_LBL_ENCRYPT_SCREEN"));
		lblConvType.setText(LocalizedManager.getInstance().getMessage("LBL_CONVERSION_TYPE") + ":");
		lblPassword.setText(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD")    + ":");
		lblPath.    setText(LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER") + ":");
		lblStatus.  setText(LocalizedManager.getInstance().getMessage("LBL_NOTHING_RUNNING")  + ":");

		btnExit.   setGraphic(ImageGallery.createIV("/images/closeWindow.png"));
		btnStart.  setGraphic(ImageGallery.createIV("/images/test.gif"));
		btnBrowse. setGraphic(ImageGallery.createIV("/images/browse.gif"));

		btnBrowse. setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_BROWSE")));
		btnExit.   setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_EXIT")));
		btnStart.  setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING")));

		// Let the progress bar use entire available width
		pgbStatus.setMaxWidth(Double.MAX_VALUE);

		chkRecursive.  setSelected(true);
		// Item order matters: the selected index goes to the runner as the conversion type, so 0
		// is encrypt and 1 is decrypt, matching the order the items were added in initialize.
		cmbConvType.   getSelectionModel().select(0);
	}

	private void startProcessing() {
		// Validate
		String password = getPasswordValue();
		// Blank and whitespace-only passwords are rejected, but the password is never trimmed for
		// use or for the length check, so " ab " counts as 4 characters.
		if ( (password == null) || (password.trim().length() == 0) ) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
			return; 														// Password is compulsory
		}

		// At most 16 characters: 16 passes and 17 is rejected.
		if ( password.length() > 16 ) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_GT16"));
			return; 														// Password is too long
		}

		// Only checks for blank input; whether the path exists is checked later on the worker
		// thread.
		if ( txtPath.getText().trim().length() == 0 ) {
			GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return; 														// Path is compulsory
		}

		Runnable task = new Runnable (){
			@Override
			public void run() {
				try {
					startProcessingMT();
				} finally {
					// In finally, so the button comes back even if the runner throws; runLater is
					// needed because this runs on the worker thread.
					Platform.runLater(() -> btnStart.setDisable(false));
				}
			}
		};

		// Disabled before the thread starts so a second click cannot begin a parallel run.
		btnStart.setDisable(true);											// One run at a time
		new Thread(task).start();
	}


	protected void startProcessingMT()
	{
		String password = getPasswordValue();

		// A new buffer each run keeps errors from an earlier run out of this run's report.
		errorLog = new StringBuffer(32000);

		File selectedFileFolder = new File(txtPath.getText());
		// A missing path ends the run with a status message only; the finally block in
		// startProcessing still re-enables Start.
		if ( ! selectedFileFolder.exists() ) {
			updateStatus("File not found: " + selectedFileFolder.getAbsolutePath());
			return;
		}

		long startTime = System.currentTimeMillis();

		com.velronia.syncrify.util.EncryptDecryptRunner edRunner = new com.velronia.syncrify.util.EncryptDecryptRunner(this, errorLog);
		// A folder uses the overload that takes the recursive flag; for a single file the checkbox
		// is ignored.
		if ( selectedFileFolder.isDirectory() )
			edRunner.process(selectedFileFolder, cmbConvType.getSelectionModel().getSelectedIndex(), password, chkRecursive.isSelected());
		else
			edRunner.process(selectedFileFolder, cmbConvType.getSelectionModel().getSelectedIndex(), password);

		long endTime = System.currentTimeMillis();

		// Clear message
		updatePercentDone(0,0);
		updateStatus(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_COMLETED", FileUtils.formatElapsed(endTime-startTime)));

		// Display window with errors on the FX thread
		Runnable task = new Runnable (){
			@Override
			public void run() {
				displayErrorIfNecessary();

			}
		};
		// The prompt and viewer are UI calls, so they run on the FX thread.
		Platform.runLater(task);
	}

	/**
	 * If there is an error log, then it displays the log
	 */
	private void displayErrorIfNecessary()
	{
		// Nothing is shown when the run logged no errors.
		if ( errorLog.length() > 0 ) {
			String[] yesNo = new String[2];
			yesNo[0] = LocalizedManager.getInstance().getMessage("BTN_YES"); // USELESS
			yesNo[1] = LocalizedManager.getInstance().getMessage("BTN_NO");

			if ( GlobFx.askYesNo(btnStart.getScene().getWindow(),
					LocalizedManager.getInstance().getMessage("LBL_QUESTION"),
					null,
					LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"))) {
				new ClientFxGlob().displayBackupReport("Error log", errorLog.toString(), btnExit.getScene().getWindow());
			}
		}
	}

	@Override
	public void updatePercentDone(int jobNumber, final int percentComplete) {
		Runnable task = new Runnable (){
			@Override
			public void run() {
				// For example, 45 sets a message naming the current file and a bar at 0.45, while
				// 0 only empties the bar.
				if ( percentComplete > 0 )
					lblStatus.setText(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_PERCENT", currentProcessingFileName, percentComplete));

				// Values outside 0 to 100 leave the bar as it is.
				if ( (percentComplete >= 0) && (percentComplete <= 100)) // Puny protection.
					pgbStatus.setProgress(percentComplete/100.0);
			}
		};

		// Runs inline on the FX thread and is queued otherwise, so the runner and this class can
		// both call it.
		if ( Platform.isFxApplicationThread() )
			task.run();
		else
			Platform.runLater(task);
	}

	private void updateStatus(final String status) {
		Runnable task = new Runnable (){
			@Override
			public void run() {
				lblStatus.setText(status);
			}
		};
		if ( Platform.isFxApplicationThread() )
			task.run();
		else
			Platform.runLater(task);
	}


	@Override
	public void updateCurrentlyProcessing(int jobNumber, String message) {
		// Stored so that later percentage updates can name this item; the plain message shows
		// until the next percentage above 0 replaces it.
		currentProcessingFileName = message;
		updateStatus(message);
	}
}
