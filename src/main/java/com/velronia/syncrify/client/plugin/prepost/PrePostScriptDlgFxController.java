/*
 * Backs an FXML dialog that edits a PrePostPlugin's settings in place. setPlugin fills the fields
 * from the plugin after initialize has set the labels and the three-entry direction list. Every
 * key press, browse or direction change reruns validateEntries, which enables OK only for a
 * non-blank name and an existing executable path. OK writes the fields back into the settings and
 * sets the proceed flag, which the caller reads through isProceed once the window closes.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.Plugin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.CustomTextField;

public class PrePostScriptDlgFxController implements Initializable {
	@FXML
    private Button btnBrowseEP;
    @FXML
    private Button btnBrowseOF;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnOkay;
    @FXML
    private ComboBox<String> cmbDirection;
    @FXML
    private Label lblDirection;
    @FXML
    private Label lblExecutablePath;
    @FXML
    private Label lblFriendlyName;
    @FXML
    private Label lblHeader;
    @FXML
    private Label lblOutputFile;
    @FXML
    private CustomTextField txtExecutablePath;
    @FXML
    private TextField txtFriendlyName;
    @FXML
    private TextField txtOutputFile;

	/**
	 * Stays false unless OK is pressed. Cancel or closing the window therefore leaves the plugin's
	 * settings untouched, since only handleOkayClicked writes them.
	 */
	private boolean proceed;
	private PrePostPlugin thePlugin;
	
	private void closeWindow() {
		((Stage) (btnBrowseEP.getScene().getWindow())).close();
	}
	
    @FXML
    protected void handleBrowseEPClicked(ActionEvent event) {
    	FileChooser fc = new FileChooser();
    	// Starts the chooser in the folder of the current script path when that folder exists;
    	// otherwise the chooser keeps its default folder.
    	if (thePlugin.getSettings().getScriptPath() != null) {
    		File selectedFile = new File(thePlugin.getSettings().getScriptPath());
    		if (selectedFile.getParentFile() != null && selectedFile.getParentFile().exists()) fc.setInitialDirectory(selectedFile.getParentFile());
    	}

    	File selectedFile = fc.showOpenDialog(btnBrowseEP.getScene().getWindow());
    	if (selectedFile != null) {
    		txtExecutablePath.setText(selectedFile.getAbsolutePath());
    		validateEntries();
    	}
    }
    
    /**
     * Same as the executable browse but for the log path, starting beside the current log file
     * when its folder exists, then revalidating.
     */
    @FXML
    protected void handleBrowseOFClicked(ActionEvent event) {
    	FileChooser fc = new FileChooser();
    	if (thePlugin.getSettings().getLogPath() != null) {
    		File selectedFile = new File(thePlugin.getSettings().getLogPath());
    		if (selectedFile.getParentFile() != null && selectedFile.getParentFile().exists()) fc.setInitialDirectory(selectedFile.getParentFile());
    	}
    	
    	File selectedFile = fc.showOpenDialog(btnBrowseEP.getScene().getWindow());
    	if (selectedFile != null) {
    		txtOutputFile.setText(selectedFile.getAbsolutePath());
    		validateEntries();
    	}
    	validateEntries();
    }	
    
    @FXML
    protected void handleCancelClicked(ActionEvent event) {
    	closeWindow();
    }
    
    
    @FXML
    protected void handleDirectionChanged(ActionEvent event) {
    	validateEntries();
    }
	
    /**
     * Revalidates on each key press so the OK button's state keeps up with typing.
     */
    @FXML
    protected void handleKeyPressed(KeyEvent event) {
    	validateEntries();
    }	
    
    @FXML
    protected void handleOkayClicked(ActionEvent event) {
    	// The combo index is stored as the direction, so the order of entries added in initialize
    	// fixes the saved values 0, 1 and 2.
    	thePlugin.getSettings().setDirection(cmbDirection.getSelectionModel().getSelectedIndex());
    	thePlugin.getSettings().setFriendlyName(txtFriendlyName.getText());
    	thePlugin.getSettings().setLogPath(txtOutputFile.getText());
    	thePlugin.getSettings().setScriptPath(txtExecutablePath.getText());
    	proceed = true;
    	
    	closeWindow();
    }    

	/**
	 * Must run before setPlugin, which replaces the default selection and fills the text fields.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
    	lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS"));
    	cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S"));
    	cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC"));
    	cmbDirection.getItems().add(LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C"));
    	cmbDirection.getSelectionModel().select(0);
    	
    	lblExecutablePath.setText(LocalizedManager.getInstance().getMessage("LBL_EXECUTABLE_PATH") + ":");
    	lblOutputFile.setText(LocalizedManager.getInstance().getMessage("LBL_LOG_FILE_PATH") + ":");
    	lblDirection.setText(LocalizedManager.getInstance().getMessage("LBL_DIRECTION") + ":");
    	lblFriendlyName.setText(LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME") + ":");
    	
    	btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK"));
    	btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));
    	    	
    	btnOkay.setGraphic(new ImageView(new Image("/images/save.gif")));
    	btnCancel.setGraphic(new ImageView(new Image("/images/cross.gif")));
    	
    	btnBrowseEP.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
    	btnBrowseOF.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
    	btnBrowseEP.setText("");
    	btnBrowseOF.setText("");

    	validateEntries();
	}

	/**
	 * Casts to PrePostPlugin, so any other plugin type fails here. Each field is filled only from
	 * a non-null value and otherwise left as it is.
	 */
	public void setPlugin(Plugin aPlugin) {
		thePlugin = (PrePostPlugin) aPlugin;
		
		if (thePlugin != null && thePlugin.getSettings() != null) {
			if (thePlugin.getLabel() != null) txtFriendlyName.setText(thePlugin.getLabel());
			if (thePlugin.getSettings().getScriptPath() != null) txtExecutablePath.setText(thePlugin.getSettings().getScriptPath());
			if (thePlugin.getSettings().getLogPath() != null) txtOutputFile.setText(thePlugin.getSettings().getLogPath());
		}
    	// Selects the entry whose index equals the stored direction; for example, 2 selects the
    	// third entry.
    	cmbDirection.getSelectionModel().select(thePlugin.getSettings().getDirection());
	}


	/**
	 * Both fields must be non-blank after trimming, and then the trimmed executable path must
	 * exist on disk. The tick or cross icon changes only when both fields are non-blank. For
	 * example, the name "Nightly" with a path that does not exist shows a cross and leaves OK
	 * disabled.
	 */
	private void validateEntries() {
		boolean okayToProceed = txtFriendlyName.getText().trim().length() > 0 && txtExecutablePath.getText().trim().length() > 0;
		
		if (okayToProceed) {
			okayToProceed = new File(txtExecutablePath.getText().trim()).exists();
			txtExecutablePath.setRight(new ImageView(new Image(okayToProceed 
					? "/images/tick.gif" : "/images/cross.gif")));	// Indicate if the executable path is valid or not
		}
		btnOkay.setDisable(!okayToProceed);	
	}

	public boolean isProceed() {
		return proceed;
	}

}
