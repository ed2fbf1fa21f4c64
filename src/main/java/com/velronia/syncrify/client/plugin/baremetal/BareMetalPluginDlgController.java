/*
 * Backs the JavaFX dialog where the user picks the source and destination drives for a bare-metal
 * backup. initialize localizes the labels and fills both combo boxes with the file-system roots.
 * setPlugin must come after initialize, because it selects saved values among those items. On OK,
 * the selections are checked, written into the plugin's BareMetalSettings and passed to
 * BareMetalValidator. Only if that succeeds is proceed set and the window closed, so the caller
 * reads isProceed afterwards to tell OK from Cancel.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ReportHandler;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.util.ClientBranding;
import app.server.CodedException;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class BareMetalPluginDlgController implements Initializable{
	@FXML private Label lblHeader;
	@FXML private Label lblSourceDrive;
	@FXML private Label lblTargetDrive;
	@FXML private ComboBox<String> cmbSourceDrive;
	@FXML private ComboBox<String> cmbTargetDrive;
	@FXML private Button btnOkay;
	@FXML private Button btnCancel;
	@FXML private ImageView imgWIT;

	/**
	 * Stays false unless OK passes both the selection check and the validator; Cancel leaves it
	 * false.
	 */
	private boolean proceed;
	private BareMetalPlugin thePlugin;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lblHeader.setText(LocalizedManager.getInstance().getMessage("LBL_CONNECTION_PARAMS") + ":");
		lblSourceDrive.setText(LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE") + ":");
		lblTargetDrive.setText(LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION") + ":");
		btnOkay.setText(LocalizedManager.getInstance().getMessage("BTN_OK") + ":");
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL") + ":");

		
		// Both lists get the same roots, for example C:\ and D:\ on Windows, so any root can serve
		// as either source or destination.
		File[] roots = File.listRoots();
		for (int i=0; i<roots.length; i++){
			String onePath = roots[i].getAbsolutePath();
			cmbSourceDrive.getItems().add(onePath);
			cmbTargetDrive.getItems().add(onePath);
		}
	}

	@FXML protected void handleOkayClicked(ActionEvent event) {
		if (!validateEntries()){
			return;
		}
		
		// The selections go into the plugin's settings before validation because the validator is
		// given those settings objects, not the combo boxes.
		thePlugin.getBareMetalSettings().setDestinationDrive(cmbTargetDrive.getSelectionModel().getSelectedItem());
		thePlugin.getBareMetalSettings().setSourceDrive(cmbSourceDrive.getSelectionModel().getSelectedItem());

		try {
			BareMetalValidator.validate(thePlugin.getSettings(), thePlugin.getBareMetalSettings());
		}catch (CodedException e){
			new ClientFXOuterShellController().displayError(e.getMessage());
			return;		
		}
		proceed = true;
		closeWindow();
	}

	@FXML protected void handleCancelClicked(ActionEvent event) {
		closeWindow();
	}

	/**
	 * The stage is found through btnOkay's scene, so both OK and Cancel close the same window.
	 */
	private void closeWindow(){
		((Stage) btnOkay.getScene().getWindow()).close();
	}

	@FXML protected void handleWITClicked(MouseEvent event) {
		ReportHandler.getInstance().openUrl(ClientBranding.getInstance().getLinksUrl() + "SyncrifyBareMetalSource.htm");
	}
	
	public void setPlugin(Plugin aPlugin){
		thePlugin = (BareMetalPlugin) aPlugin;

		if (thePlugin.getBareMetalSettings() != null) { 
			// A saved source drive is reselected, and a null or empty one falls back to the first
			// root. The destination is selected exactly as saved, with no fallback, so an unset
			// destination can leave that box unselected until the user picks one.
			if (thePlugin.getBareMetalSettings().getSourceDrive() != null && !thePlugin.getBareMetalSettings().getSourceDrive().isEmpty()){
				cmbSourceDrive.getSelectionModel().select(thePlugin.getBareMetalSettings().getSourceDrive());
			}else{
				cmbSourceDrive.getSelectionModel().select(0);	// select the first drive as default.
			}
			cmbTargetDrive.getSelectionModel().select(thePlugin.getBareMetalSettings().getDestinationDrive());
		}

	}

	public boolean isProceed(){
		return proceed;
	}

	/**
	 * A selected index of -1 means nothing is picked; the source is checked first, so at most one
	 * error dialog appears per click.
	 */
	private boolean validateEntries(){
		// Source Drive 
		if (cmbSourceDrive.getSelectionModel().getSelectedIndex() == -1){
			String fieldName = LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_SOURCE");
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
			new ClientFXOuterShellController().displayError(error);
			return false;
		}

		// Destination Drive
		if (cmbTargetDrive.getSelectionModel().getSelectedIndex() == -1){
			String fieldName = LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION");
			String error = LocalizedManager.getInstance().getPatternMessage("ERROR_BLANK_FIELD", fieldName);
			new ClientFXOuterShellController().displayError(error);
			return false;
		}

		return true;
	}

}
