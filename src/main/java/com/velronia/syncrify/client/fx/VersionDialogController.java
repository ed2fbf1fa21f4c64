package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.FileBackupInfo;
import com.velronia.syncrify.client.CommonStrings;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.util.ServerVersionInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.util.Callback;

import util.FileUtils;

/**
 * Dialog that lists the server-side versions of one file and restores either the current version
 * or an older one. Server calls run on worker threads, and every UI change from them is posted to
 * the FX thread.
 */
public class VersionDialogController implements Initializable {

    @FXML private Label     lblPreviousVer;
    @FXML private Label     lblFileName;
    @FXML private Label     lblRestorationType;
    @FXML private Label     lblStatus;

    @FXML private Button    btnRestore;
    @FXML private Button    btnClose;
    @FXML private RadioButton rdbReplaceOriginal;
    @FXML private RadioButton rdbSaveToNew;
    @FXML private TableView<FileVersionRecord> grdVersions;

    /**
     * -1 means the current-version row is selected. The restore thread reads this value when it
     * runs, not when Restore was clicked.
     */
    int                     selectedVersion             = -1;
    /**
     * Bound to the grid in initialize. Rows are only added through fillRecordsInGrid, which is
     * posted to the FX thread.
     */
    ObservableList<FileVersionRecord> versionRecords    = FXCollections.observableArrayList();
    File                    currentFile;
    ClientFxOperations      fileOperations;

    /**
     * Request the server to rebuild an older version of the file
     *
     * @return True on success or false on failure
     */
    private boolean askServerToRebuildFile() {
        // "dn" must match the subtype checked in sendMessageToServer, otherwise it returns false
        // without contacting the server.
        return sendMessageToServer("dn");
    }

    /**
     * After the file is rebuilt on the server and transmitted to the client, clean up the
     * rebuilt file on the server.
     */
    private boolean cleanupFileOnServer() {
        // "cleanup" must match the subtype checked in sendMessageToServer.
        return sendMessageToServer("cleanup");
    }

    /**
     * Display a success message and exit the dialog.
     */
    private void displaySuccessAndExit(File theFile) {
        // Called from restore worker threads, and closing the Stage must happen on the FX thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                GlobFx.showMessage(LocalizedManager.getInstance().getMessage("LBL_EMAIL_SUCCESS"),
                        LocalizedManager.getInstance().getPatternMessage("STS_RESTORED_SUCCESS", theFile.getName()));
                handleCloseClicked(null);
            }
        };

        //-- If the caller calls from the UI thread, then execute it immediately.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Fetches the available versions for the specified file this dialog was invoked on
     * and fills them in the grid.
     *
     * @param profile       Sync Profile
     * @param topLevelFolder    String topLevelFolder name
     * @param currentlySelectedFile File for which to list the previous versions
     */
    private void fetchVersions(SyncProfile profile, String topLevelFolder, File currentlySelectedFile) {
        ClientUtils      cUtils     = new ClientUtils();
        ServerFile       serverFile = cUtils.createServerFile(profile, topLevelFolder, currentlySelectedFile);
        serverFile.setServerInfo(profile.getServerInfo(-1, false));

        //-- Send request to server, get the response and fill the versions grid
        try {
            List<ServerVersionInfo> answer = serverFile.getVersions(true);
            // A null or empty reply leaves the grid empty with no row selected, so selectedVersion
            // stays -1.
            if (answer == null || answer.size() == 0) {
                GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getMessage("VDLG_NO_VERSIONS"));
                updateStatus(LocalizedManager.getInstance().getMessage("VDLG_NO_VERSIONS"));
                return;
            }
            
            // Runs on the worker thread, so filling and selecting are both posted. runLater keeps
            // posting order, so select(0) sees the filled rows. Selecting row 0 fires the
            // listener, which sets selectedVersion and the radio buttons.
            Platform.runLater(() -> fillRecordsInGrid(answer));
            updateStatus(LocalizedManager.getInstance().getPatternMessage("VDLG_AVAIL_VER_COUNT", answer.size()));
            
            //-- Select the top most row in the grid
            Platform.runLater(() -> grdVersions.getSelectionModel().select(0));
        } catch (IOException e) {
            // On a connection failure the grid stays empty and the status bar gets the short form
            // of the error.
            GlobFx.showError(LocalizedManager.getInstance().getMessage("LOG_ERROR"), LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
            updateStatus(LocalizedManager.getInstance().getMessage("VDLG_UNABLE_TO_CONNECT_STB"));
        }        
    }
    
    /**
     * Fetches the available versions for the specified file this dialog was invoked on. 
     * To prevent blocking the UI, this method spawns a separate thread to carry out the task.
     *
     * @param profile       Sync Profile
     * @param topLevelFolder    String topLevelFolder name
     * @param currentlySelectedFile File for which to list the previous versions
     */
    public void fetchVersionsMT(final SyncProfile profile, final String topLevelFolder, final File currentlySelectedFile, ClientFxOperations theFileOperations) {
        // Stored before the thread starts because the restore path and sendMessageToServer read
        // these fields later. This method touches controls, so it must be called on the FX thread.
        fileOperations    = theFileOperations;
        currentFile       = currentlySelectedFile;
        lblFileName.setText(currentFile.getName());
        rdbReplaceOriginal.setText(LocalizedManager.getInstance().getMessage("VDLG_REPLACE_ORIGINAL") + " (" + currentFile.getName() + ")");      
        
        //-- Run this block on another thread, while showing the hour glass cursor.
        Runnable task   = new Runnable() {
            @Override
            public void run() {
                //-- Brief pause before showing the busy cursor
                FileUtils.sleep(200);
                GlobFx.hourGlass(btnClose.getScene(), true);
                fetchVersions(profile, topLevelFolder, currentlySelectedFile);
                GlobFx.hourGlass(btnClose.getScene(), false);
            }
        };
        // Keeps the FX thread free while the server is queried.
        new Thread(task).start();
    }

    /**
     * Fills the rows in the GRID with the data received from the server
     */
    private void fillRecordsInGrid(List<ServerVersionInfo> answer) {
        //-- The list is bound to the grid, so adding records updates the grid
        for (ServerVersionInfo oneRec : answer) {
            versionRecords.add(oneRec.toFileVersionRecord());
        }
    }

    /**
     * Determines the file into which the selected older version of the file will be restored.
     *
     * @param selectedVersionNumber
     */
    private File getRestoredFileName(int selectedVersionNumber) {
        // The target name comes only from the current file and the version number. The same number
        // always gives the same target.
        return ServerVersionInfo.buildNamedVersionFile(currentFile, selectedVersionNumber);
    }

    @FXML protected void handleCloseClicked(ActionEvent event) {
        // The event is not used, so displaySuccessAndExit can call this with null.
        Stage stage = (Stage) lblStatus.getScene().getWindow();
        stage.close();
    }
    
    /**
     * Select the current file and disables the option of saving to another name,
     * when an older version is not selected. When an older version is selected, it
     * updates the text of the save-to-new radio button and selects it.
     * @param versionNum
     */
    protected void handleGridRowSelection(String versionNum) {
        // The current-version row allows only replacing the original, and -1 routes restoreFileMT
        // to restoreCurrentFile.
        if (versionNum.equalsIgnoreCase(CommonStrings.CURRENT_VERSION)) {
            rdbSaveToNew.setDisable(true);
            rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE"));
            rdbReplaceOriginal.setSelected(true);
            selectedVersion = -1;
        } else {
            rdbSaveToNew.setDisable(false);
            // Text that does not parse yields version 0, not -1.
            selectedVersion = FileUtils.parseInt(versionNum, 0);
            rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE")+" ("+getRestoredFileName(selectedVersion).getName()+")");
            // An older version defaults to saving under the new name, so the original is not
            // replaced unless the user chooses it.
            rdbSaveToNew.setSelected(true);
        }
    }   

    @FXML protected void handleRadioClicked(ActionEvent event) {
    }

    @FXML protected void handleRestoreClicked(ActionEvent event) {
        restoreFileMT();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        btnClose.setText(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
        btnRestore.setText(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
        lblPreviousVer.setText(LocalizedManager.getInstance().getMessage("VDLG_BANNER"));
        lblFileName.setText("");
        lblRestorationType.setText(LocalizedManager.getInstance().getMessage("VDLG_BORDER_TITLE"));
        lblStatus.setText("");
        rdbReplaceOriginal.setText(LocalizedManager.getInstance().getMessage("VDLG_REPLACE_ORIGINAL"));
        rdbSaveToNew.setText(LocalizedManager.getInstance().getMessage("VDLG_SAVE_TO_NEW_FILE"));
        
        //-- Display icons on the buttons
        btnRestore.setGraphic(ImageGallery.createIV("/images/backup.gif"));
        btnClose.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
        
        //-- Initialize the GRID columns for the version records
        TableColumn<FileVersionRecord, String> versionColumn    = (TableColumn) grdVersions.getColumns().get(0);
        TableColumn<FileVersionRecord, String> lmdColumn        = (TableColumn) grdVersions.getColumns().get(1);
        TableColumn<FileVersionRecord, String> fileSize         = (TableColumn) grdVersions.getColumns().get(2);
        
        versionColumn.setText(CommonStrings.COL_VERSION);
        lmdColumn.setText(CommonStrings.COL_LAST_MODIFIED);
        fileSize.setText(CommonStrings.COL_FILE_SIZE);
        // PropertyValueFactory looks these names up on FileVersionRecord by reflection. Renaming a
        // property there leaves its column empty without an error.
        versionColumn.setCellValueFactory((Callback) new PropertyValueFactory("versionNum"));
        lmdColumn.setCellValueFactory((Callback) new PropertyValueFactory("lastModifiedDate"));
        fileSize.setCellValueFactory((Callback) new PropertyValueFactory("fileSize"));
        grdVersions.setItems(versionRecords);
        
        //-- Group the radio buttons so only one can be selected at a time.
        ToggleGroup grpRadio = new ToggleGroup();
        rdbReplaceOriginal.setToggleGroup(grpRadio);
        rdbSaveToNew.setToggleGroup(grpRadio);
        // A null selection (cleared grid) is ignored, so the previous selectedVersion and radio
        // state remain.
        grdVersions.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FileVersionRecord>() {
            @Override
            public void changed(ObservableValue<? extends FileVersionRecord> observable,
                    FileVersionRecord oldValue, FileVersionRecord newValue) {
                if (newValue != null) {
                    handleGridRowSelection(newValue.getVersionNum());
                }
            }
        });
    }

    /**
     * Performs restoring operations for current file
     */
    protected void restoreCurrentFile() {
        // Runs on the worker thread started by restoreFileMT, which turned the hour glass on. It
        // is turned off here on both outcomes.
        updateStatus(LocalizedManager.getInstance().getMessage("VDLG_RESTORING"));

        if (runRestoreRoutines(currentFile)) {
            //-- Display a success message to the user, and exit the dialog
            updateStatus("   ");
            displaySuccessAndExit(currentFile);
        } else {
            updateStatus(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_RESTORE", currentFile.getName(), ""));
        }
        GlobFx.hourGlass(lblStatus.getScene(), false);
    }

    /**
     * Asks for confirmation where needed and performs the restoration on another thread
     */
    private void restoreFileMT() {
        // Computed on the FX thread before the worker starts. It is null only for the current
        // version, and every branch below that uses it has selectedVersion != -1.
        File newlyRebuildFile   = (selectedVersion==-1)?null:getRestoredFileName(selectedVersion);
        
        //-- If the user restores the current file, then ask for confirmation that the current
        //-- file is indeed ready to be replaced.
        if (selectedVersion == -1) {
            // Restoring the current version always overwrites the original, so confirmation is
            // always asked.
            if (!GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getMessage("VDLG_PROMPT_TO_REPLACE"))) {
                return;
            }
        } else if (rdbReplaceOriginal.isSelected() && currentFile.exists()) {
            if (!GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getMessage("VDLG_PROMPT_TO_REPLACE_OLDV"))) {
                return;
            }
        } else if (rdbSaveToNew.isSelected() && newlyRebuildFile.exists() 
                && !GlobFx.askYesNo(lblStatus.getScene().getWindow(), LocalizedManager.getInstance().getPatternMessage("VDLG_FILE_EXISTS", newlyRebuildFile.getName()))) {
                return;        
        }
        
        //-- Else run this block on another thread, while showing the hour glass cursor.
        GlobFx.hourGlass(lblStatus.getScene(), true);
        Runnable task   = new Runnable() {
            @Override
            public void run() {
                if (selectedVersion == -1) {
                    //-- Asked to restore the current-live file
                    restoreCurrentFile();
                } else {
                    //-- Asked to restore a file by the name of previous version
                    restoreOlderFile(newlyRebuildFile);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Restores an older version of a file. Note that the calling function has established 
     * the version to use, and the target file to get the restored version into.
     * @param newlyRebuildFile
     */
    protected void restoreOlderFile(File newlyRebuildFile) {
        // Order matters: rebuild on the server, download into newlyRebuildFile, clean up the
        // server copy, then optionally move it over the original.
        updateStatus(LocalizedManager.getInstance().getMessage("VDLG_REBUILDING"));
        boolean success = false;

        if (askServerToRebuildFile()) {
            //-- The file is rebuilt by now on the server and is ready to be downloaded.
            updateStatus(LocalizedManager.getInstance().getMessage("VDLG_DOWNLOADING"));

            //-- Run the restore routine specifying the name of the file to be restored to
            if (runRestoreRoutines(newlyRebuildFile)) {
                // The cleanup result does not affect success.
                cleanupFileOnServer();

                //-- Replace the original file, if the user has so chosen
                if (rdbReplaceOriginal.isSelected()) {
                    // The original is deleted first because File.renameTo onto an existing file
                    // may fail on some platforms.
                    currentFile.delete();
                    newlyRebuildFile.renameTo(currentFile);
                }
                success = true;
            }
        }

        //-- Display a success message to the user, and exit the dialog
        updateStatus("   ");
        // Reached on both outcomes. Failure details were already shown by sendMessageToServer or
        // fileOperations.
        GlobFx.hourGlass(lblStatus.getScene(), false);
        if (success) {
            displaySuccessAndExit(newlyRebuildFile);
        }      
    } 

    /**
     * Runs the restoration routine by talking to the Client File Operations and calling the appropriate
     * method.
     *
     * @param fileToRestore File name to which to restore
     */
    private boolean runRestoreRoutines(File fileToRestore) {
        // Overwrites silently because restoreFileMT has already asked for any needed confirmation.
        FileBackupInfo  results    = new FileBackupInfo();
        results.overwrite = true;
        results.silent = true;
        return fileOperations.restoreOneFile(fileToRestore, results);
    }
    
    /**
     * Communicates the actions to server, fetches the response and updates the status bar
     * of the dialog box on error.
     *
     * @param subtype
     */
    private boolean sendMessageToServer(String subtype) {
        ClientUtils      cUtils     = new ClientUtils();
        // Profile and folder come from fileOperations, not from the arguments given to
        // fetchVersionsMT.
        ServerFile       serverFile = cUtils.createServerFile(fileOperations.getCurrentProfile(), fileOperations.getSelectedTopLevelFolder().getClientPath(), currentFile);
        serverFile.setServerInfo(fileOperations.getCurrentProfile().getServerInfo(-1, false));
        
        try {
            if (subtype.equals("dn")) {
                return serverFile.reconstructVersion(selectedVersion);
            } else if (subtype.equals("cleanup")) {
                return serverFile.cleanupRestoredVersion(selectedVersion);
            } else {
                return false;
            }
        } catch(IOException e) {
            fileOperations.displayError(LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage()));
            LoggingFW.log(40000, this, "Unable to send request to rebuild older version of a file. Error: " + e.getMessage());
            updateStatus(LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT"));
            return false;
        }
    }

    /**
     * Updates the status bar
     */
    private void updateStatus(final String msg) {
        // Safe to call from any thread: it runs at once on the FX thread, otherwise it is queued.
        Runnable task                       = new Runnable() {
            @Override
            public void run() {
                lblStatus.setText(msg);                
            }
        };

        //-- If the caller calls from the UI thread, then execute it immediately.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }        
    }
}
