/*
 * Controls the file-difference report dialog. The Generate button works as a start/abort toggle,
 * keyed on its current label: the first click asks the owner passed to setViewer to run the report
 * and turns the button into Abort, and a later click only raises the aborted flag. The code that
 * runs the report reads isAborted and isSkipMatchedFiles to learn the user's choices. close may be
 * called from any thread.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.LocalizedManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class FileDiffReportController implements Initializable
{
	/**
	 * Resolved once when the class loads; the toggle in btnGenerateClicked compares the button
	 * text against START_REPORT, so both must come from these same strings.
	 */
	private static final String ABORT_REPORT    = LocalizedManager.getInstance().getMessage("BTN_ABORT");
	private static final String START_REPORT   = LocalizedManager.getInstance().getMessage("BTN_GENERATE_REPORT");

	/**
	 * Never reset, so once set it stays true for this dialog instance.
	 */
	private boolean aborted = false;

	@FXML
	private Button btnClose;
	@FXML
	private Button btnGenerate;

	@FXML
	private CheckBox chkSkip;

	@FXML
	private Label lblHeading;

	/**
	 * Must be set through setViewer before Generate is clicked, because the first click calls it.
	 */
	ClientFxOperations operations;

	@FXML
	private WebView webMsg;

    @FXML
    protected void btnCloseClicked(ActionEvent event) {
    	close();
    }

    @FXML protected void btnGenerateClicked(ActionEvent event){
    	if ( btnGenerate.getText().equals(START_REPORT ) ) {
    		operations.runFileDiffReportMT();
    		btnGenerate.setText(ABORT_REPORT);
    		// Close stays disabled while the report runs, so the dialog cannot be dismissed from
    		// this button mid-run.
    		btnClose.setDisable(true);
    	} else {
    		aborted = true;
    	}
    }


    public void close() {
    	Runnable task = new Runnable(){
			@Override
			public void run() {
				((Stage)btnClose.getScene().getWindow()).close();
			}
		};

		// Closes inline on the FX thread and queues the close otherwise, so the report's worker
		// thread can dismiss the dialog.
		if ( Platform.isFxApplicationThread() )
			task.run();
		else
			Platform.runLater(task);
    }



	@Override
	public void initialize(URL location, ResourceBundle resources) {
		btnGenerate.setText(START_REPORT);
		btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
		lblHeading.setText(LocalizedManager.getInstance().getMessage("LBL_BASE_PATH"));

		chkSkip.setText(LocalizedManager.getInstance().getMessage("CHK_SKIP_MATCHED_FILES"));
		chkSkip.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_CHK_SKIP_MATCHED_FILE")));

		// Wraps the localized intro text in minimal HTML so the WebView renders it in a 12px
		// sans-serif font.
		String header = "<html><head><style>body{font-family: \"Arial\", \"Sans-serif\";\tfont-size: 12px;}</style></head>";
		String footer = "</html>";

		WebEngine engine = webMsg.getEngine();
		engine.loadContent(header + LocalizedManager.getInstance().getMessage("LBL_FILE_DIFF_HEADER") + footer);

		btnGenerate.setGraphic(ImageGallery.createIV("/images/report.gif"));
		btnClose.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

		// Matched files are skipped by default.
		chkSkip.setSelected(true);
	}

	public void setFilePath(String path) {
		// Replaces the unfilled heading set in initialize with the same message pattern filled
		// with the path.
		lblHeading.setText(LocalizedManager.getInstance().getPatternMessage("LBL_BASE_PATH", path));
	}

	public boolean isAborted(){
		return aborted;
	}

	public boolean isSkipMatchedFiles(){
		return chkSkip.isSelected();
	}

	public void setViewer(ClientFxOperations viewer) {
		this.operations = viewer;
	}
}
