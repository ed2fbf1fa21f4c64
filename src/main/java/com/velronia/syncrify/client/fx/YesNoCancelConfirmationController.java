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
import javafx.stage.Stage;

/**
 * Three-way confirmation dialog. Yes stays disabled until the confirmation box is checked. The
 * caller reads getAnswer after the dialog closes, and closing the window any other way leaves 0,
 * the same as cancel.
 */
public class YesNoCancelConfirmationController  implements Initializable {

    @FXML
    private Button      btnCancel;
    @FXML
    private Button      btnNo;
    @FXML
    private Button      btnYes;
    @FXML
    private CheckBox    chkConfirm;
    @FXML
    private Label       lblHeader;

    //-- 0 = cancel, 1 = yes, 2 = no
    private int         answer  = 0;


    /**
     * Closes the dialog on the Java FX application thread.
     */
    public void close() {
        // Callable from any thread: it runs directly on the FX thread, otherwise it is queued.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Stage stage = (Stage) btnNo.getScene().getWindow();
                stage.close();
            }
        };

        //-- If the caller calls from the UI thread, then execute it immediately.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    @FXML
    public void handleBtnCancelClicked(ActionEvent event) {
        // Set before close so a caller waiting on the dialog sees the final value.
        answer  = 0;
        close();
    }

    @FXML
    public void handleBtnNoClicked(ActionEvent event) {
        answer  = 2;
        close();
    }

    /**
     * The Yes button, so it records 1.
     */
    @FXML
    public void handleBtnOkClicked(ActionEvent event) {
        answer  = 1;
        close();
    }
    
    @FXML
    public void handleConfirmClicked(ActionEvent event) {
        // Unchecking the box disables Yes again, so the checked state always governs it.
        btnYes.setDisable(!chkConfirm.isSelected());
    }

    /**
     * Returns the answer selected by the user
     */
    public int getAnswer() {
        return answer;
    }

    /**
     * Sets the text that be displayed within the header label
     * @param header
     */
    public void setHeader(String header) {
        lblHeader.setText(header);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        
        //-- Disable the Yes button, until the user checks the confirmation box
        btnYes.setDisable(true);
        
        //-- Display the icons on the buttons
        btnYes.setGraphic(ImageGallery.createIV("/images/backup.gif"));
        btnNo.setGraphic(ImageGallery.createIV("/images/restore.gif"));
        btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
        
        btnYes.setText(LocalizedManager.getInstance().getMessage("BTN_YES"));
        btnNo.setText(LocalizedManager.getInstance().getMessage("BTN_NO"));
        btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));   
    }
}
