/*
 * Backs the options dialog. initialize copies proxy, reporting, monitoring, thread count and temp
 * path values from the ReportSettings singleton into the controls, and the strict SSL box shows
 * whether a marker file from ClientEnvironment exists. OK runs saveSettings, which validates the
 * two numeric fields, creates or deletes the marker file, writes each control back into
 * ReportSettings and saves it. The window closes only when saveSettings returns true, and Cancel
 * closes without writing anything.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ReportSettings;
import com.velronia.syncrify.client.SyncrifyClient;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import util.FileUtils;

public class OptionsDlgController implements Initializable {

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOkay;

    @FXML
    private Label lblHeader;

    @FXML
    private Label lblMaxThreads;

    @FXML
    private Label lblProxyConfig;

    @FXML
    private Label lblProxyHost;

    @FXML
    private Label lblProxyPort;

    @FXML
    private Label lblProxyPwd;

    @FXML
    private Label lblProxyUser;

    @FXML
    private Label lblTempFilePath;

    boolean settingsSaved = false;

    @FXML
    private CheckBox rdbDisableStoC;

    @FXML
    private CheckBox rdbEnableMonitoring;

    @FXML
    private CheckBox rdbRemoteControl;

    @FXML
    private CheckBox rdbSendEmailAMB;

    @FXML
    private CheckBox rdbStrictSSL;

    @FXML
    private CheckBox rdbSummarizedReports;

    @FXML
    private CheckBox rdbWebClient;

    @FXML
    private Tab tbAdditionalOptions;

    @FXML
    private Tab tbHttpProxy;

    @FXML
    private TextField txtMaxThreads;

    @FXML
    private TextField txtProxyHost;

    @FXML
    private TextField txtProxyPort;

    @FXML
    private TextField txtProxyPwd;

    @FXML
    private TextField txtProxyUser;

    @FXML
    private TextField txtTempFilePath;

    @FXML
    protected void btnCancelClicked(ActionEvent event) {
    	closeWindow();
    }

	/**
	 * Takes the stage from the OK button's scene, so both buttons close the same window.
	 */
	private void closeWindow() {
		Stage theStage = (Stage) btnOkay.getScene().getWindow();
		theStage.close();
	}

    @FXML
    protected void btnOkayClicked(ActionEvent event) {
    	
    	// A failed validation returns false and keeps the dialog open with the bad field focused.
    	if( saveSettings() ) {
    		closeWindow();
    	};
    }

	private boolean saveSettings() {
		
		try{
			// Only checks that a non-empty port parses as an int, e.g. '8o80' fails. The port is
			// still stored as text, and an empty port passes.
			if( txtProxyPort.getText().length() > 0 ) {
				Integer.parseInt(txtProxyPort.getText());
			}
		}catch(Exception e) {
	    	// Selects the tab at index 1 of the pane holding tbAdditionalOptions, so the port
	    	// field can take focus before the nudge.
	    	tbAdditionalOptions.getTabPane().getSelectionModel().select(1);    			
			txtProxyPort.requestFocus();
			GlobFx.nudgeControl(txtProxyPort);
			return false;
		}

		try{
			// Same check for the thread count, selecting tab index 0. The port is validated first,
			// so if both fields are bad only the port is reported.
			if( txtMaxThreads.getText().length() > 0 ) {
				Integer.parseInt(txtMaxThreads.getText());
			}
		}catch(Exception e) {
	    	tbAdditionalOptions.getTabPane().getSelectionModel().select(0);    			
			txtMaxThreads.requestFocus();
			GlobFx.nudgeControl(txtMaxThreads);
			return false;
		}
		
		rdbStrictSSL.setText(LocalizedManager.getInstance().getMessage("LBL_STRICT_SSL"));
		// Strict SSL is persisted as the presence of a file, not as a ReportSettings value. A
		// failure to create the file is logged at level 40000 and saving continues.
		if( rdbStrictSSL.isSelected()) {
			try {
				ClientEnvironment.getInstance().getStrictSslFile().createNewFile();
			}catch( Throwable e) {
				LoggingFW.log(40000, this, new StringBuilder().append("Unable to create ").append(ClientEnvironment.getInstance().getStrictSslFile()).append(". ").append(e.getMessage()).toString());
			}
		}else {
			ClientEnvironment.getInstance().getStrictSslFile().delete();			
		}
		
		// Set web client settings
		rdbWebClient.setText(LocalizedManager.getInstance().getMessage("LBL_WEB_CLIENT"));
		// Web viewer when ticked, otherwise the literal viewer type 2.
		ReportSettings.getInstance().setViewerType(rdbWebClient.isSelected() == true ? SyncrifyClient.VIEWER_WEB : 2 );
		ReportSettings.getInstance().setSummarizedReports(rdbSummarizedReports.isSelected());
		ReportSettings.getInstance().setGenerateManualEmail(rdbSendEmailAMB.isSelected());
		ReportSettings.getInstance().setDisableServerToClient(rdbDisableStoC.isSelected());
		ReportSettings.getInstance().setRemoteControlMode(rdbRemoteControl.isSelected() ? ReportSettings.REMOTE_CONTROL_ENABLED : ReportSettings.REMOTE_CONTROL_DISABLED);
		ReportSettings.getInstance().setMonitoringEnabled(rdbEnableMonitoring.isSelected());		
		ReportSettings.getInstance().setTempFilePath(txtTempFilePath.getText());
		// The stored thread count is passed along with the text. An empty field reaches this point
		// because validation skips empty input.
		ReportSettings.getInstance().setMaxThreads(FileUtils.parseInt(txtMaxThreads.getText(), ReportSettings.getInstance().getMaxThreads()));
				
		ReportSettings.getInstance().setProxyHost(txtProxyHost.getText());
		ReportSettings.getInstance().setProxyPort(txtProxyPort.getText());
		ReportSettings.getInstance().setProxyUser(txtProxyUser.getText());
		ReportSettings.getInstance().setProxyPassword(txtProxyPwd.getText());
		
		// Persists everything copied above in one call, after all the validation has passed.
		ReportSettings.getInstance().save();
		
		return true;
	}

    @Override
	public void initialize(URL location, ResourceBundle resources) {
        
        btnOkay.setGraphic(ImageGallery.createIV("/images/save.gif"));
        btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
        
        btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
        btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
        
        txtProxyHost.setText(ReportSettings.getInstance().getProxyHost());
        txtProxyPort.setText(ReportSettings.getInstance().getProxyPort());
        txtProxyUser.setText(ReportSettings.getInstance().getProxyUser());
        txtProxyPwd.setText(ReportSettings.getInstance().getProxyPassword());
        
        txtProxyHost.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_LBL_PROXY_HOST")));
        txtProxyPort.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_LBL_PROXY_PORT")));
        txtProxyUser.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_LBL_PROXY_USER")));
        txtProxyPwd.setTooltip(new Tooltip(LocalizedManager.getInstance().getMessage("TTP_LBL_PROXY_PASSWORD")));
        
        rdbDisableStoC.setText(LocalizedManager.getInstance().getMessage("CHK_DISABLE_SERVER_TO_CLIENT"));
        rdbSendEmailAMB.setText(LocalizedManager.getInstance().getMessage("CHK_GEN_MANUAL_EMAIL"));
        rdbSummarizedReports.setText(LocalizedManager.getInstance().getMessage("CHK_SUMMARIZED_REPORTS"));
        rdbRemoteControl.setText(LocalizedManager.getInstance().getMessage("CHK_REMOTE_CONTROL_ENABLED"));
        rdbEnableMonitoring.setText(LocalizedManager.getInstance().getMessage("CHK_ENABLE_MONITORING"));
        
    	txtProxyHost.setText(ReportSettings.getInstance().getProxyHost());
    	txtProxyPort.setText(ReportSettings.getInstance().getProxyPort());
    	txtProxyUser.setText(ReportSettings.getInstance().getProxyUser());
    	txtProxyPwd.setText(ReportSettings.getInstance().getProxyPassword());

    	rdbDisableStoC.setSelected(ReportSettings.getInstance().isDisableServerToClient());
    	rdbSendEmailAMB.setSelected(ReportSettings.getInstance().isGenerateManualEmail());
    	rdbSummarizedReports.setSelected(ReportSettings.getInstance().isSummarizedReports());
    	// Remote control is stored as a mode constant, so the box is ticked only for
    	// REMOTE_CONTROL_ENABLED.
    	rdbRemoteControl.setSelected(ReportSettings.getInstance().getRemoteControlMode() == ReportSettings.REMOTE_CONTROL_ENABLED );
    	rdbEnableMonitoring.setSelected(ReportSettings.getInstance().isMonitoringEnabled());

    	// Reads the marker file's existence, the same way saveSettings writes it.
    	rdbStrictSSL.setSelected(ClientEnvironment.getInstance().getStrictSslFile().exists());
    	rdbWebClient.setSelected(ReportSettings.getInstance().getViewerType() == SyncrifyClient.VIEWER_WEB);
        
    	lblHeader.setText(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
    	lblMaxThreads.setText(LocalizedManager.getInstance().getMessage("LBL_MAX_THREADS"));
    	lblProxyConfig.setText(LocalizedManager.getInstance().getMessage("TTL_HTTP_PROXY"));
    	lblProxyHost.setText(LocalizedManager.getInstance().getMessage("LBL_PROXY_HOST"));
    	lblProxyPort.setText(LocalizedManager.getInstance().getMessage("LBL_PROXY_PORT"));
    	lblProxyPwd.setText(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD"));
    	lblProxyUser.setText(LocalizedManager.getInstance().getMessage("LBL_USER_ID"));
    	lblTempFilePath.setText(LocalizedManager.getInstance().getMessage("LBL_TEMP_FILE_PATH"));
    	
    	txtTempFilePath.setText(ReportSettings.getInstance().getTempFilePath());
    	txtMaxThreads.setText(ReportSettings.getInstance().getMaxThreads()+ "");

    	// A blank or whitespace-only stored path is shown as the JVM temp directory. Because
    	// saveSettings copies the field as shown, OK then stores that directory.
    	if( txtTempFilePath.getText().trim().length() == 0 ) {
    		txtTempFilePath.setText(System.getProperty("java.io.tmpdir"));
    	}

    	tbAdditionalOptions.setText(LocalizedManager.getInstance().getMessage("TTL_ADDITIONAL_OPTIONS"));
    	tbHttpProxy.setText(LocalizedManager.getInstance().getMessage("TAB_HTTP_PROXY"));
	}
}
