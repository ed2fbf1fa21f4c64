package com.velronia.syncrify.client.fx;

import com.velronia.commonfx.GlobFx;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.FileBackupInfo;
import com.velronia.syncrify.client.FileChangeHolder;
import com.velronia.syncrify.client.FileDiffReportView;
import com.velronia.syncrify.client.FileDiffReporter;
import com.velronia.syncrify.client.LangResources;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.ServerFilterHolder;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.PluginFactory;
import com.velronia.syncrify.client.plugin.PluginRestoreResult;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import util.FileUtils;

/**
 * The main window: the tree of the profiles on this machine (their top-level folders, plugins and files with
 * each file's state against the server), the menus that open every dialog, and the status bar of a running job.
 */
public class ClientFXOuterShellController implements Initializable, ClientFxOperations, BackupListener, FileDiffReportView
{
	@FXML private TreeView<FileTreeNodeFx> trvFiles;
	@FXML private Label lblStatus;
	@FXML private ProgressBar pgbStatus;

	private Scene theScene;
	private String appTitle;
	private FileDiffReportController diffController;
	private ServerFilterHolder diffFilter;
	private File lastLogFile;
	/**
	 * Cleared on job threads and read on the FX thread; volatile makes the reset visible to the
	 * next runProfile.
	 */
	private volatile boolean running;

	private static LocalizedManager lm() {
		return LocalizedManager.getInstance();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The hidden root has an empty name and the profile type; getProfileOf returns null for it
		// because it has no parent.
		trvFiles.setRoot(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx("", TvNodeType.NT_PROFILE_NAME)));
		trvFiles.setCellFactory(t -> new FilesTreeCell<FileTreeNodeFx>());
		lblStatus.setText(lm().getMessage("LBL_NOTHING_RUNNING"));
	}

	public void initializePlease(String theAppTitle) {
		appTitle = theAppTitle;
		loadProfiles();
	}

	public void setTheScene(Scene scene) {
		theScene = scene;
	}

	/** Drops the selection and reads the profiles again from this machine */
	public void resetProfile() {
		trvFiles.getSelectionModel().clearSelection();
		loadProfiles();
	}

	/** Marks a field after a credentials test: 1 passed (green), otherwise failed (red) */
	public static void changeColor(Control control, int state) {
		// Any state other than 1 shows red, so callers pass 1 only on success.
		control.setStyle("-fx-control-inner-background: " + (state == 1 ? "#d8f5d8" : "#f8d8d8") + ";");
	}

	// ---------------------------------------------------------------------------------------------- tree

	void loadProfiles() {
		// Rebuilds the tree from the saved profiles; folders that were filled before are read
		// again when next expanded.
		trvFiles.getRoot().getChildren().clear();
		for (String name : SyncProfile.listLocalProfiles()) {
			trvFiles.getRoot().getChildren().add(createProfileItem(new SyncProfile(name)));
		}
	}

	private TreeItem<FileTreeNodeFx> createProfileItem(SyncProfile profile) {
		TreeItem<FileTreeNodeFx> item = new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx(profile.getProfileName(), TvNodeType.NT_PROFILE_NAME));
		for (BackupHolder holder : profile.getIncludedObjects()) {
			// A top-level entry that is a single file gets no expand placeholder.
			FileTreeNodeFx node = new FileTreeNodeFx(holder.getClientPath(), TvNodeType.NT_TOP_LEVEL_FOLDER, holder.getFile().isFile() ? ObjType.OT_FILE : ObjType.OT_FOLDER);
			node.setTheFile(holder.getFile());
			node.setTopLevelObject(holder);
			item.getChildren().add(createFileItem(node));
		}
		// Plugins follow the top-level folders among a profile's children; handleModifyPlugin
		// relies on that order to find a plugin's index.
		for (Plugin plugin : profile.getPlugins()) {
			FileTreeNodeFx node = new FileTreeNodeFx(String.valueOf(plugin.getLabel()), TvNodeType.NT_LEAF, ObjType.OT_PLUGIN);
			node.setThePlugin(plugin);
			item.getChildren().add(new TreeItem<FileTreeNodeFx>(node));
		}
		item.setExpanded(true);
		return item;
	}

	private TreeItem<FileTreeNodeFx> createFileItem(FileTreeNodeFx node) {
		final TreeItem<FileTreeNodeFx> item = new TreeItem<FileTreeNodeFx>(node);
		if (node.getoType() == ObjType.OT_FOLDER) {
			// A placeholder child makes the expand arrow show before the folder is read.
			item.getChildren().add(new TreeItem<FileTreeNodeFx>(new FileTreeNodeFx(null, TvNodeType.NT_GARBAGE_NODE)));
			item.expandedProperty().addListener((o, was, expanded) -> {
				// Fills the folder only while the placeholder is its sole child, so a later
				// expansion of a filled folder does not reload it.
				if (expanded && item.getChildren().size() == 1 && item.getChildren().get(0).getValue().getnType() == TvNodeType.NT_GARBAGE_NODE)
					fillFolderMT(item);
			});
		}
		return item;
	}

	/** Lists a folder's files with their state on the server (and its local sub-folders) in the background */
	private void fillFolderMT(final TreeItem<FileTreeNodeFx> item) {
		// The node and profile are taken on the FX thread before the worker starts.
		final FileTreeNodeFx folderNode = item.getValue();
		final SyncProfile profile = getProfileOf(item);
		new Thread(() -> {
			final List<TreeItem<FileTreeNodeFx>> children = new ArrayList<TreeItem<FileTreeNodeFx>>();
			// Only local sub-folders become nodes; folders that exist only on the server are not
			// shown.
			File[] subFolders = folderNode.getTheFile().listFiles(File::isDirectory);
			if (subFolders != null) {
				java.util.Arrays.sort(subFolders);
				for (File sub : subFolders) {
					FileTreeNodeFx node = new FileTreeNodeFx(sub.getName(), TvNodeType.NT_LEAF, ObjType.OT_FOLDER);
					node.setTheFile(sub);
					node.setTopLevelObject(folderNode.getTopLevelObject());
					children.add(createFileItem(node));
				}
			}
			try {
				// Not recursive, so this gives only the folder's files, sorted, placed after the
				// sub-folders.
				for (FileStatusHolder status : profile.computeFileDiff(folderNode.getTopLevelObject().getClientPath(), folderNode.getTheFile(), false, getPreferredHostIndex())) {
					FileTreeNodeFx node = new FileTreeNodeFx(status.getLocalFile().getName(), TvNodeType.NT_LEAF, ObjType.OT_FILE);
					node.setTheFile(status.getLocalFile());
					node.setTopLevelObject(folderNode.getTopLevelObject());
					node.setFcHolder(new FileChangeHolder(status));
					node.setfState(toFileState(status.getStatus()));
					children.add(createFileItem(node));
				}
			} catch (Exception e) {
				// When the server call fails, the sub-folders are still shown, without files.
				displayError(lm().getPatternMessage("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage()));
			}
			// Tree items are changed only on the FX thread; setAll also removes the placeholder.
			Platform.runLater(() -> item.getChildren().setAll(children));
		}).start();
	}

	static FileState toFileState(int status) {
		switch (status) {
			case FileStatusHolder.FS_NEW_ON_CLIENT:       return FileState.FS_NOT_ON_SERVER;
			case FileStatusHolder.FS_NOT_FOUND_ON_CLIENT: return FileState.FS_NOT_ON_CLIENT;
			// Newer on either side and a size mismatch all show as modified; unknown codes show as
			// unknown.
			case FileStatusHolder.FS_NEWER_ON_CLIENT:
			case FileStatusHolder.FS_NEWER_ON_SERVER:
			case FileStatusHolder.FS_SIZE_MISMATCHED:     return FileState.FS_MODIFIED;
			case FileStatusHolder.FS_FILE_MATCHED:        return FileState.FS_NO_CHANGE;
			default:                                      return FileState.FS_UNKNOWN;
		}
	}

	private TreeItem<FileTreeNodeFx> getSelectedItem() {
		return trvFiles.getSelectionModel().getSelectedItem();
	}

	private SyncProfile getProfileOf(TreeItem<FileTreeNodeFx> item) {
		while (item != null && item.getValue().getnType() != TvNodeType.NT_PROFILE_NAME)
			item = item.getParent();
		// No profile above the item, or the item is the hidden root.
		if (item == null || item.getParent() == null)
			return null;
		// Reads the profile from disk each time, so changes to one instance must be saved before
		// the tree or another call sees them.
		return new SyncProfile(item.getValue().getData());
	}

	private File getSelectedFile() {
		TreeItem<FileTreeNodeFx> item = getSelectedItem();
		return item == null ? null : item.getValue().getTheFile();
	}

	private Plugin getSelectedPlugin() {
		TreeItem<FileTreeNodeFx> item = getSelectedItem();
		return item == null ? null : item.getValue().getThePlugin();
	}

	// ---------------------------------------------------------------------------------------------- ClientFxOperations

	@Override
	public SyncProfile getCurrentProfile() {
		TreeItem<FileTreeNodeFx> item = getSelectedItem();
		if (item == null && trvFiles.getRoot().getChildren().size() > 0)
			item = trvFiles.getRoot().getChildren().get(0);
		return getProfileOf(item);
	}

	@Override
	public BackupHolder getSelectedTopLevelFolder() {
		TreeItem<FileTreeNodeFx> item = getSelectedItem();
		return item == null ? null : item.getValue().getTopLevelObject();
	}

	/** Downloads the server's copy of the file (found from its place under the selected top-level folder) into localFile */
	@Override
	public boolean restoreOneFile(File localFile, FileBackupInfo info) {
		SyncProfile profile = getCurrentProfile();
		BackupHolder holder = getSelectedTopLevelFolder();
		if (profile == null || holder == null)
			return false;
		// An existing file is replaced only when info.overwrite is set.
		if (localFile.exists() && !info.overwrite)
			return false;
		try {
			ServerFile serverFile = new ClientUtils().createServerFile(profile, holder.getClientPath(), localFile);
			// -1 picks the first server in the profile's list.
			serverFile.setServerInfo(profile.getServerInfo(-1, false));
			// A negative download result counts as failure.
			return serverFile.download(localFile) >= 0;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to restore " + localFile + ". " + e.getMessage());
			// A silent restore only logs the failure.
			if (!info.silent)
				displayError(lm().getPatternMessage("ERROR_UNABLE_TO_RESTORE", localFile.getName(), e.getMessage()));
			return false;
		}
	}

	@Override
	public void openWebBrowser(String link) {
		if (ClientFX.getInstance() != null)
			ClientFX.getInstance().getHostServices().showDocument(link);
	}

	@Override
	public void displayError(String message) {
		GlobFx.showError(lm().getMessage("LOG_ERROR"), message);
	}

	/** Runs the file-diff report of the dialog's folder in the background; the report is shown when it is done */
	@Override
	public void runFileDiffReportMT() {
		final SyncProfile profile = getCurrentProfile();
		final BackupHolder holder = getSelectedTopLevelFolder();
		final File start = getSelectedFile();
		// Read on the FX thread before the worker starts.
		final boolean skipMatched = diffController.isSkipMatchedFiles();
		new Thread(() -> {
			// Fetched before the report runs, since the reporter reads it back through
			// getSelFilterFromServer.
			diffFilter = new ClientUtils().fetchFilterHolder(profile.getServerUrl(getPreferredHostIndex(), true), profile.getUserId(), profile.getPassword(), profile.getProfileId());
			try {
				// Only a selected folder narrows the report; a selected file or no selection gives
				// null.
				new FileDiffReporter(profile, start != null && start.isDirectory() ? start : null, holder == null ? null : holder.getClientPath(), this, skipMatched).generateReport();
			} catch (Exception e) {
				displayError(e.getMessage());
				// On failure the dialog is closed here; on success finishingFileDiffReport closes
				// it.
				diffController.close();
			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------------- FileDiffReportView

	@Override
	public boolean isAborted() {
		return diffController != null && diffController.isAborted();
	}

	@Override
	public String getLangSpecificResource(String path) {
		return new LangResources().getLocalizedPath(path);
	}

	@Override
	public String getSelFilterFromServer() {
		// Empty until a report has fetched the server's filter, and an empty filter selects every
		// file.
		return diffFilter == null ? "" : diffFilter.selectionFilter;
	}

	@Override
	public void displayStatus4FileDiffReport(String statusMessage) {
		displayStatus(statusMessage);
	}

	@Override
	public void finishingFileDiffReport(final File reportFile) {
		diffController.close();
		// The report window is built on the FX thread.
		Platform.runLater(() -> showHtml(lm().getMessage("TTL_FILE_DIFF_REPORT"), reportFile));
	}

	void showHtml(String title, File htmlFile) {
		WebView view = new WebView();
		view.getEngine().load(htmlFile.toURI().toString());
		Stage stage = new Stage();
		stage.setTitle(title);
		stage.setScene(new Scene(view, 760, 500));
		stage.initOwner(getWindow());
		stage.show();
	}

	// ---------------------------------------------------------------------------------------------- BackupListener

	@Override
	public boolean isBackupAborted() {
		return false;
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}

	@Override
	public int getPreferredHostIndex() {
		// Always the first server URL of the profile.
		return 0;
	}

	@Override
	public void setLogFile(File logFile) {
		lastLogFile = logFile;
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		displayStatus(filePath);
	}

	@Override
	public void incrementThreadCount() {
	}

	@Override
	public void decrementThreadCount() {
	}

	@Override
	public void displayInfoMessage(String message) {
		displayStatus(message);
	}

	@Override
	public void displayStatus(final String statusMessage) {
		// Called from job threads, so the label is changed on the FX thread.
		Platform.runLater(() -> lblStatus.setText(statusMessage));
	}

	@Override
	public void updatePercentComplete(final int percentCompleted) {
		// The job reports 0 to 100 and the bar takes 0.0 to 1.0: 45 becomes 0.45.
		Platform.runLater(() -> pgbStatus.setProgress(percentCompleted / 100.0));
	}

	@Override
	public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient, boolean htmlReport) {
		// A negative status adds the error label to the summary.
		jobCompleted(lm().getPatternMessage("STS_PROCESSING_COMLETED", FileUtils.formatElapsed(timeElapsed)) + (status < 0 ? " - " + lm().getMessage("LOG_ERROR") : ""));
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
		// A restore without a log file keeps the previous one for View Report.
		if (backupLogFile != null)
			lastLogFile = backupLogFile;
	}

	private void jobCompleted(final String summary) {
		// Cleared before the UI update so another job can start as soon as this one reports back.
		running = false;
		Platform.runLater(() -> {
			lblStatus.setText(summary);
			pgbStatus.setProgress(0);
			loadProfiles();
			// Shows the job's log at once; nothing happens if no log file was set.
			handleViewReport(null);
		});
	}

	// ---------------------------------------------------------------------------------------------- dialogs

	private Window getWindow() {
		return theScene == null ? null : theScene.getWindow();
	}

	/**
	 * Loads a dialog from its FXML, lets the caller set it up, shows it modal and returns its controller
	 */
	<T> T openDialog(URL fxml, String title, Consumer<T> setUp) {
		try {
			FXMLLoader loader = new FXMLLoader(fxml);
			Parent root = loader.load();
			T controller = loader.getController();
			Stage stage = new Stage();
			stage.setScene(new Scene(root));
			stage.setTitle(title);
			if (ClientFX.getInstance() != null && ClientFX.getInstance().getAppIcon() != null)
				stage.getIcons().add(ClientFX.getInstance().getAppIcon());
			if (getWindow() != null)
				stage.initOwner(getWindow());
			// Modal to the whole application; showAndWait below blocks until it closes, so the
			// returned controller holds the user's answers.
			stage.initModality(Modality.APPLICATION_MODAL);
			// setUp runs before the dialog shows, while the controller can still be filled.
			if (setUp != null)
				setUp.accept(controller);
			stage.showAndWait();
			return controller;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to open " + fxml + ". " + e.getMessage(), e);
			displayError(e.getMessage());
			// Null on a load failure, so callers check for it before reading answers.
			return null;
		}
	}

	private SyncProfile requireProfile() {
		SyncProfile profile = getCurrentProfile();
		if (profile == null)
			displayError(lm().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
		return profile;
	}

	@FXML protected void handleNewProfile(ActionEvent event) {
		NewProfileDlgController c = openDialog(getClass().getResource("NewProfileDlg.fxml"), lm().getMessage("BTN_CREATE_PROFILE"), (NewProfileDlgController d) -> d.setViewer(this));
		if (c == null || !c.profileCreated)
			return;
		// A new in-memory profile, then renamed, so save writes it under the name the dialog
		// sanitised.
		SyncProfile profile = new SyncProfile((String) null);
		profile.setProfileName(c.getSanitizedProfileName());
		profile.setServerUrl(c.getRemoteServer());
		profile.setUserId(c.getLogin());
		profile.setPassword(c.getPassword());
		// Direction 2 is the same value runProfile uses for a restore.
		if (c.isRestoreChecked())
			profile.setDirection(2);
		profile.save();
		loadProfiles();
	}

	@FXML protected void handleAddFolder(ActionEvent event) {
		SyncProfile profile = requireProfile();
		if (profile == null)
			return;
		File folder = new DirectoryChooser().showDialog(getWindow());
		if (folder == null)
			return;
		// The server path is the folder's own name, and the empty selection filter selects every
		// file.
		profile.getIncludedObjects().add(new BackupHolder(folder.getAbsolutePath(), folder.getName(), ""));
		profile.save();
		loadProfiles();
	}

	/** Backup (Yes) or restore (No) of the selected profile, as the user confirms */
	@FXML protected void handleRunProfile(ActionEvent event) {
		final SyncProfile profile = requireProfile();
		if (profile == null)
			return;
		YesNoCancelConfirmationController c = openDialog(getClass().getResource("YesNoCancelConfirmation.fxml"), lm().getMessage("LBL_QUESTION"),
				(YesNoCancelConfirmationController d) -> d.setHeader(lm().getPatternMessage("PROMPT_RUN_PROFILE", profile.getProfileName())));
		// Answer 0 cancels; 1 (Yes) runs a backup with direction 0, any other answer a restore
		// with direction 2.
		if (c == null || c.getAnswer() == 0)
			return;
		runProfile(profile, c.getAnswer() == 1 ? 0 : 2);
	}

	@FXML protected void handleTwoWaySync(ActionEvent event) {
		SyncProfile profile = requireProfile();
		if (profile != null)
			runProfile(profile, 1);
	}

	void runProfile(final SyncProfile profile, int direction) {
		// Only one job at a time; a request while one runs is ignored without notice.
		if (running)
			return;
		running = true;
		// The direction is set on this in-memory copy and is not saved.
		profile.setDirection(direction);
		lblStatus.setText(lm().getMessage("STS_PROCESSING_WAIT"));
		new Thread(() -> {
			try {
				new BackupRunner(this).run(profile, null, null, false, false);
			} catch (Throwable e) {
				LoggingFW.log(40000, this, "Run of " + profile.getProfileName() + " failed. " + e.getMessage(), e);
				displayError(e.getMessage());
				// Cleared here only on a throw; jobCompleted is the other place that clears it.
				running = false;
			}
		}).start();
	}

	@FXML protected void handleViewReport(ActionEvent event) {
		if (lastLogFile == null || !lastLogFile.exists())
			return;
		try {
			new ClientFxGlob().displayBackupReport(lastLogFile.getName(), FileUtils.readFile(lastLogFile), getWindow());
		} catch (Exception e) {
			displayError(e.getMessage());
		}
	}

	@FXML protected void handleRefresh(ActionEvent event) {
		loadProfiles();
	}

	@FXML protected void handleExit(ActionEvent event) {
		System.exit(0);
	}

	@FXML protected void handleOptions(ActionEvent event) {
		openDialog(getClass().getResource("OptionsDlg.fxml"), lm().getMessage("TTL_ADDITIONAL_OPTIONS"), null);
	}

	@FXML protected void handleEncryptDecrypt(ActionEvent event) {
		openDialog(getClass().getResource("EncryptDecrypt.fxml"), lm().getMessage("TTL_ENCRYPT_DECRYPT"), null);
	}

	@FXML protected void handleFileDiffReport(ActionEvent event) {
		final SyncProfile profile = requireProfile();
		if (profile == null)
			return;
		final File start = getSelectedFile();
		openDialog(getClass().getResource("FileDiffReport.fxml"), lm().getMessage("TTL_FILE_DIFF_REPORT"), (FileDiffReportController d) -> {
			diffController = d;
			d.setViewer(this);
			d.setFilePath(start != null ? start.getAbsolutePath() : profile.getProfileName());
		});
	}

	@FXML protected void handleVersions(ActionEvent event) {
		final SyncProfile profile = requireProfile();
		final File file = getSelectedFile();
		final BackupHolder holder = getSelectedTopLevelFolder();
		if (profile == null || file == null || holder == null || file.isDirectory()) {
			displayError(lm().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		openDialog(getClass().getResource("VersionDialog.fxml"), lm().getMessage("LBL_AVAILABLE_VERIONS"),
				(VersionDialogController d) -> d.fetchVersionsMT(profile, holder.getClientPath(), file, this));
		// Runs after the modal dialog closes, since openDialog blocks until then.
		loadProfiles();
	}

	@FXML protected void handleAddPreScript(ActionEvent event) {
		addPrePostPlugin(true);
	}

	@FXML protected void handleAddPostScript(ActionEvent event) {
		addPrePostPlugin(false);
	}

	private void addPrePostPlugin(boolean preScript) {
		PrePostPlugin plugin = (PrePostPlugin) PluginFactory.getInstance().createPlugin(2);
		plugin.getSettings().setPreScript(preScript);
		addPlugin(plugin);
	}

	@FXML protected void handleAddBareMetal(ActionEvent event) {
		addPlugin(PluginFactory.getInstance().createPlugin(5));
	}

	private void addPlugin(Plugin plugin) {
		SyncProfile profile = requireProfile();
		// Added and saved only when the user confirms the plugin's dialog, so types editPlugin
		// does not know are never added.
		if (profile != null && editPlugin(plugin)) {
			profile.getPlugins().add(plugin);
			profile.save();
			loadProfiles();
		}
	}

	/** Opens the plugin's own dialog; true when the user confirmed it */
	boolean editPlugin(final Plugin plugin) {
		if (plugin instanceof BareMetalPlugin) {
			BareMetalPluginDlgController c = openDialog(BareMetalPluginDlgController.class.getResource("BareMetalPluginDlg.fxml"), lm().getMessage("LBL_CONNECTION_PARAMS"),
					(BareMetalPluginDlgController d) -> d.setPlugin(plugin));
			return c != null && c.isProceed();
		}
		if (plugin instanceof PrePostPlugin) {
			PrePostScriptDlgFxController c = openDialog(PrePostScriptDlgFxController.class.getResource("PrePostScriptDlg.fxml"), lm().getMessage("LBL_CONNECTION_PARAMS"),
					(PrePostScriptDlgFxController d) -> d.setPlugin(plugin));
			return c != null && c.isProceed();
		}
		// Other plugin types have no dialog here and count as not confirmed.
		return false;
	}

	@FXML protected void handleModifyPlugin(ActionEvent event) {
		SyncProfile profile = getCurrentProfile();
		Plugin selected = getSelectedPlugin();
		if (profile == null || selected == null)
			return;
		// Tree children are the top-level folders, then the plugins in list order, so subtracting
		// the folder count gives the plugin's index in the freshly read profile.
		int index = getSelectedItem().getParent().getChildren().indexOf(getSelectedItem()) - profile.getIncludedObjects().size();
		// The plugin is taken from this profile, not from the tree, so saving the profile keeps
		// the edit.
		Plugin plugin = profile.getPlugins().get(index);
		if (editPlugin(plugin)) {
			profile.save();
			loadProfiles();
		}
	}

	/** Restores the selected (database) plugin's backup: the chosen version of a database is brought back to its staging folder */
	@FXML protected void handleRestorePlugin(ActionEvent event) {
		final SyncProfile profile = getCurrentProfile();
		final Plugin plugin = getSelectedPlugin();
		// Only the database plugins have this restore dialog.
		if (profile == null || !(plugin instanceof MySqlPlugin || plugin instanceof SqlServerPlugin))
			return;
		GenericPluginRestoreDlgFxController c = openDialog(GenericPluginRestoreDlgFxController.class.getResource("GenericPluginRestoreDlg.fxml"), lm().getMessage("BTN_RESTORE"),
				(GenericPluginRestoreDlgFxController d) -> d.setPlugin(plugin, profile));
		if (c == null)
			return;
		PluginRestoreResult result = c.getResults();
		// Confirming runs the whole profile as a restore (direction 2).
		if (result.isOkPressed())
			runProfile(profile, 2);
	}
}
