/*
 * JavaFX controller for a restore dialog where the user picks one of a plugin's databases and one
 * of its stored server versions. setPlugin must be called first. It clones the profile, fills the
 * database list from a SQL Server or MySQL plugin's connection info, selects the first entry and
 * queues a version fetch on the FX thread. Choosing another database fetches versions again.
 * Restore or Cancel closes the window with the OK flag set, and getResults turns the current
 * selections into the result.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.fx.ImageGallery;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.util.ServerVersionInfo;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class GenericPluginRestoreDlgFxController implements Initializable {

	/**
	 * Versions the server returned for the selected database, in the same order as cmbVersion's
	 * entries; null until the first fetch.
	 */
	private List<ServerVersionInfo> availableVersionsList = null;

	@FXML private Button btnCancel;
	@FXML private Button btnRestore;
	@FXML private ComboBox<String> cmbDatabase;
	@FXML private ComboBox<String> cmbVersion;
	@FXML private Label lblDatabase;
	@FXML private Label lblVersion;
	/**
	 * getResults updates and returns this same object on every call.
	 */
	private PluginRestoreResult results = new PluginRestoreResult();

	private Plugin thePlugin;
	private SyncProfile theProfile;


	private void closeWindow() {
		((Stage) btnCancel.getScene().getWindow()).close();
	}

	/**
	 * Rebuilds cmbVersion from the server's stored versions of the database's file. With no
	 * versions, a single localized "current" entry is added and the method returns before any
	 * selection is queued. On an IOException the error is shown and the list is left cleared.
	 */
	protected void fetchOlderVersions(final String dbName) {
		final ClientUtils cUtils = new ClientUtils();

		// The plugin's holder is added to the cloned profile before the server file is built from
		// that profile and the holder's client path.
		final BackupHolder temporaryHolder = thePlugin.createHolder();
		theProfile.getIncludedObjects().add(temporaryHolder);

		final ServerFile serverFile = cUtils.createServerFile(theProfile, temporaryHolder.getClientPath(), thePlugin.getDatabaseFile(dbName));
		serverFile.setServerInfo(theProfile.getServerInfo( -1, false));

		try {
			cmbVersion.getItems().clear();

			availableVersionsList = serverFile.getVersions(true);
			if (availableVersionsList == null || availableVersionsList.size()==0) {
				cmbVersion.getItems().add(LocalizedManager.getInstance().getMessage("VDLG_CURRENT"));
				return;
			}

			for (int i=0; i<availableVersionsList.size(); i++) {
				cmbVersion.getItems().add(availableVersionsList.get(i).getDisplayName());
			}

		} catch (IOException e) {
			new ClientFXOuterShellController().displayError(LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}

		Runnable task = new Runnable() {

			public void run() {
				if (cmbVersion.getItems().size()>0) {
					cmbVersion.getSelectionModel().select(0);
				}
			}
		};

		// JavaFX selection changes belong on the FX thread, so the task runs inline there and is
		// posted otherwise.
		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}

	public PluginRestoreResult getResults() {
		if (availableVersionsList == null || availableVersionsList.size()==0) {
			results.setSelectedVersion(null);
		}

		// Only an index above 0 takes an entry from availableVersionsList, so index 0 leaves
		// selectedVersion as it is; choosing the third entry, index 2, yields
		// availableVersionsList.get(2).
		if (cmbVersion.getSelectionModel().getSelectedIndex() > 0) {
			results.setSelectedVersion(availableVersionsList.get(cmbVersion.getSelectionModel().getSelectedIndex()));
		}

		// The staging folder is the parent directory of the plugin's file for the selected
		// database.
		results.setStagingFolder(thePlugin.getDatabaseFile(cmbDatabase.getSelectionModel().getSelectedItem()).getParentFile());

		if (thePlugin instanceof SqlServerPlugin) {
			// Set the file name

			final String fileNameToRestore = thePlugin.getDatabaseFile(cmbDatabase.getSelectionModel().getSelectedItem()).getName();
			((SqlServerPlugin)thePlugin).setDatabaseFileName(fileNameToRestore);
		}

		return results;
	}

	@FXML protected void handleCancelClicked(ActionEvent event) {
		results.setOkPressed(false);
		closeWindow();
	}

	@FXML protected void handleDatabaseChanged(ActionEvent event) {
		final String selectedDb = cmbDatabase.getSelectionModel().getSelectedItem();
		if (selectedDb != null) {
			fetchOlderVersions(selectedDb);
		}
	}

	@FXML protected void handleRestoreClicked(ActionEvent event) {
		// A click with no database or no version selected is ignored, and the window stays open.
		if (cmbDatabase.getSelectionModel().getSelectedIndex() == -1 || cmbVersion.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}

		results.setOkPressed(true);
		closeWindow();
	}

	public void initialize(URL location, ResourceBundle resources) {
		lblDatabase.setText(LocalizedManager.getInstance().getMessage("LBL_SQL_DATABASE"));
		lblVersion.setText(LocalizedManager.getInstance().getMessage("VDLG_VERSION"));

		btnRestore.setText(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		btnCancel.setText(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		btnRestore.setGraphic(ImageGallery.createIV("/images/restore.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
	}


	public void setPlugin(Plugin selectedPlugin, SyncProfile currentProfile) {
		this.thePlugin = selectedPlugin;
		// fetchOlderVersions adds holders to this copy, never to currentProfile.
		this.theProfile = new SyncProfile(currentProfile.getConfig()); // Clone the profile as we don't want to change the original profile
		// Load the list of databases
		if (thePlugin instanceof MySqlPlugin) {
			final MySqlPlugin mysqlPlugin = (MySqlPlugin) thePlugin;
			cmbDatabase.getItems().addAll(mysqlPlugin.getConnectionInfo().getDatabaseNames());
		}
		else if (thePlugin instanceof SqlServerPlugin) {
			final SqlServerPlugin sqlPlugin = (SqlServerPlugin) thePlugin;
			cmbDatabase.getItems().addAll(sqlPlugin.getConnectionInfo().getDatabaseNames());
		}


		// Other plugin types leave the list empty, so no fetch starts.
		if (cmbDatabase.getItems().size() > 0) {
			cmbDatabase.getSelectionModel().select(0);
			fetchOlderVersionsMT();
		}
	}

	/**
	 * Posts the fetch for the selected database with runLater, so it runs on the FX thread after
	 * the caller returns; nothing happens when no database is selected.
	 */
	private void fetchOlderVersionsMT() {
		final String selectedDb = cmbDatabase.getSelectionModel().getSelectedItem();
		if (selectedDb == null) {
			return;
		}
		Runnable task = new Runnable() {
			public void run() {
				fetchOlderVersions(selectedDb);
			}
		};

		Platform.runLater(task);
	}

}
