package com.velronia.syncrify.client.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * A simple controller for binding FXML with java code for the file viewer window
 */
public class FileViewerController implements Initializable {
    
    @FXML
    TextArea txtMain;   // this is the main text area where the content of the file is seen 

    @FXML
    Button btnClose;
    
    @FXML
    public void handleButtonClicked(ActionEvent event) {
        // The window holding the close button is the viewer window itself, so this closes the
        // viewer.
        Stage stage = (Stage) btnClose.getScene().getWindow();
        stage.close();
    }

    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // createIV returns an empty view if loading fails, so a missing icon cannot break
        // initialisation.
        btnClose.setGraphic(ImageGallery.createIV(ImageGallery.CLOSE_WINDOW));
    }    
}
