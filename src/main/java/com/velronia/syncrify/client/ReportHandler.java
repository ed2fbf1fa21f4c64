package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Swing main window: the folder tree of the profiles on this machine with each file's state against the server,
 * a status popup for a clicked file, and the Encrypt/Decrypt and File-diff report dialogs.
 */
public class ReportHandler extends JFrame implements FileDiffReportView
{
	/**
	 * Built on first use, and its constructor already loads the profile tree.
	 */
	private static ReportHandler singleton;

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Profiles");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree = new JTree(model);
	private final JLabel statusLabel = new JLabel(" ");
	private FileStatusPopup popup;
	private FileDiffReportDialog diffDialog;
	private DefaultMutableTreeNode diffNode;
	private ServerFilterHolder diffFilter;

	/**
	 * Synchronized so that concurrent first calls still build a single window.
	 */
	public static synchronized ReportHandler getInstance() {
		if (singleton == null)
			singleton = new ReportHandler();
		return singleton;
	}

	public static Frame getMainFrame() {
		return getInstance();
	}

	private ReportHandler() {
		super("Syncrify Client");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// The "Profiles" root is hidden, so profile nodes show as the top-level rows.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new FolderTreeCellRenderer());
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
				Object node = event.getPath().getLastPathComponent();
				// Only a folder holding just its placeholder and with no fill pending is listed,
				// so expanding it twice starts only one listing.
				if (node instanceof FileStatusTreeNode && ((FileStatusTreeNode) node).getPendingCount() == 0 && ((FileStatusTreeNode) node).getChildCount() == 1
						&& !(((FileStatusTreeNode) node).getFirstChild() instanceof FileStatusTreeNode))
					fillFolder((FileStatusTreeNode) node);
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path != null && path.getLastPathComponent() instanceof FileStatusTreeNode) {
					FileStatusTreeNode node = (FileStatusTreeNode) path.getLastPathComponent();
					// Only file nodes (type 0) holding a File open the popup; folders and profile
					// nodes do not.
					if (node.getObjectType() == 0 && node.getUserObject() instanceof File) {
						// One popup is built on the first click and reused after that.
						if (popup == null)
							popup = new FileStatusPopup();
						popup.showAt(tree, (File) node.getUserObject(), node);
					}
				}
			}
		});

		JMenuBar bar = new JMenuBar();
		JMenu tools = new JMenu("Tools");
		JMenuItem encrypt = new JMenuItem(LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"));
		encrypt.addActionListener(e -> new EncryptDecryptDialog(this).setVisible(true));
		JMenuItem diff = new JMenuItem(LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
		diff.addActionListener(e -> openFileDiffReport());
		JMenuItem refresh = new JMenuItem("Refresh");
		// Refresh rebuilds the whole tree and drops every folder listing already loaded.
		refresh.addActionListener(e -> loadProfiles());
		JMenuItem exit = new JMenuItem(LocalizedManager.getInstance().getMessage("BTN_EXIT"));
		exit.addActionListener(e -> System.exit(0));
		tools.add(encrypt);
		tools.add(diff);
		tools.add(refresh);
		tools.addSeparator();
		tools.add(exit);
		bar.add(tools);
		setJMenuBar(bar);

		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
		setSize(800, 600);
		setLocationRelativeTo(null);
		loadProfiles();
	}

	void loadProfiles() {
		root.removeAllChildren();
		for (String name : SyncProfile.listLocalProfiles()) {
			DefaultMutableTreeNode profileNode = new DefaultMutableTreeNode(name);
			SyncProfile profile = new SyncProfile(name);
			for (BackupHolder holder : profile.getIncludedObjects())
				profileNode.add(createFolderNode(holder.getFile(), holder.getClientPath()));
			root.add(profileNode);
		}
		model.reload();
		// getRowCount grows as rows open, so this loop also expands the newly shown top-level
		// folders, and each expansion starts that folder's listing.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	/**
	 * A new folder gets a plain placeholder child so it shows as expandable; treeWillExpand
	 * replaces it with the real listing.
	 */
	private FileStatusTreeNode createFolderNode(File folder, String label) {
		FileStatusTreeNode node = new FileStatusTreeNode(folder) {
			@Override
			public String toString() {
				return label;
			}
		};
		// Type 1 marks a folder, which clicks ignore.
		node.setObjectType(1);
		node.add(new DefaultMutableTreeNode(LocalizedManager.getInstance().getMessage("STS_PROCESSING_WAIT")));
		return node;
	}

	/** The profile and the top-level folder (client path) above a node */
	private Object[] locate(DefaultMutableTreeNode node) {
		// The user-object path is root label, profile name, top-level folder File, and so on;
		// fewer than 3 entries means the root or a profile node.
		Object[] path = node.getUserObjectPath();
		if (path.length < 3)
			return null;
		// Element 2 is always the top-level folder, so nodes at any depth below it resolve to the
		// same client path.
		return new Object[] { new SyncProfile((String) path[1]), ((File) path[2]).getAbsolutePath() };
	}

	private void fillFolder(final FileStatusTreeNode folderNode) {
		// Marked pending on the event thread before the worker starts, so a second expand sees the
		// fill in progress.
		folderNode.addPending(1);
		final Object[] where = locate(folderNode);
		// Disk listing and server comparison run off the event thread; the tree changes only
		// inside the invokeLater below.
		new Thread(() -> {
			final File folder = (File) folderNode.getUserObject();
			final java.util.List<FileStatusTreeNode> children = new java.util.ArrayList<>();
			// Subfolders come from the local disk, sorted by path; files come from
			// computeFileDiff, in the order it returns them.
			File[] subFolders = folder.listFiles(File::isDirectory);
			// listFiles returns null for an unreadable or vanished folder, which then gets no
			// subfolders.
			if (subFolders != null) {
				Arrays.sort(subFolders);
				for (File sub : subFolders)
					children.add(createFolderNode(sub, sub.getName()));
			}
			try {
				List<FileStatusHolder> list = ((SyncProfile) where[0]).computeFileDiff((String) where[1], folder, false, getPreferredHostIndex());
				for (final FileStatusHolder status : list) {
					FileStatusTreeNode node = new FileStatusTreeNode(status.getLocalFile()) {
						@Override
						public String toString() {
							return status.getLocalFile().getName();
						}
					};
					node.setObjectType(0);
					node.setFileType(toFileType(status.getStatus()));
					node.setRemoteFileSize(status.getSizeOnServer());
					node.setRemoteFileLMD(status.getLastModifiedOnServer());
					children.add(node);
				}
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to list " + folder + ". " + e.getMessage());
				displayStatus4FileDiffReport(e.getMessage());
			}
			SwingUtilities.invokeLater(() -> {
				// The placeholder is removed and the children added in one step, so the model sees
				// one structure change.
				folderNode.removeAllChildren();
				for (FileStatusTreeNode child : children)
					folderNode.add(child);
				// Once filled, the node no longer holds just a placeholder, so collapsing and
				// expanding again does not refetch it.
				folderNode.resetPending();
				model.nodeStructureChanged(folderNode);
			});
		}).start();
	}

	/** FileStatusHolder's status as the tree node's file type: 2 not on server, 3 not on client, 4 does not match, 0 matched */
	static int toFileType(int status) {
		// Any status not listed here, including ones added later, shows as matched (0).
		switch (status) {
			case FileStatusHolder.FS_NEW_ON_CLIENT:       return 2;
			case FileStatusHolder.FS_NOT_FOUND_ON_CLIENT: return 3;
			case FileStatusHolder.FS_NEWER_ON_CLIENT:
			case FileStatusHolder.FS_NEWER_ON_SERVER:
			case FileStatusHolder.FS_SIZE_MISMATCHED:     return 4;
			default:                                      return 0;
		}
	}

	private DefaultMutableTreeNode getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
	}

	private void openFileDiffReport() {
		diffNode = getSelectedNode();
		// The report needs a node below a top-level folder whose user object is a File; profile
		// nodes and placeholders are refused.
		if (diffNode == null || locate(diffNode) == null || !(diffNode.getUserObject() instanceof File)) {
			statusLabel.setText(LocalizedManager.getInstance().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		diffDialog = new FileDiffReportDialog(((File) diffNode.getUserObject()).getAbsolutePath());
		diffDialog.setLocationRelativeTo(this);
		diffDialog.setVisible(true);
	}

	/** Starts the file-diff report of the dialog's folder; the dialog closes and the report is shown when it is done */
	public void generate() {
		// Uses the node chosen in openFileDiffReport, even if the selection has changed since.
		final Object[] where = locate(diffNode);
		final File start = (File) diffNode.getUserObject();
		final boolean skipMatched = diffDialog.isSkipMatchedFiles();
		new Thread(() -> {
			SyncProfile profile = (SyncProfile) where[0];
			// The filter is fetched before the report starts, so getSelFilterFromServer has it
			// during the run.
			diffFilter = new ClientUtils().fetchFilterHolder(profile.getServerUrl(getPreferredHostIndex(), true), profile.getUserId(), profile.getPassword(), profile.getProfileId());
			try {
				// A file node is passed with no folder (null), leaving only the client path.
				new FileDiffReporter(profile, start.isDirectory() ? start : null, (String) where[1], this, skipMatched).generateReport();
			} catch (Exception e) {
				LoggingFW.log(40000, this, "File-diff report failed. " + e.getMessage());
				displayStatus4FileDiffReport(e.getMessage());
				// On failure the dialog is hidden here; on success finishingFileDiffReport hides
				// it.
				SwingUtilities.invokeLater(() -> diffDialog.setVisible(false));
			}
		}).start();
	}

	public void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Unable to open " + url + ". " + e.getMessage());
		}
	}

	@Override
	public boolean isAborted() {
		// False until a report dialog exists.
		return diffDialog != null && diffDialog.isAborted();
	}

	@Override
	public String getLangSpecificResource(String path) {
		return new LangResources().getLocalizedPath(path);
	}

	@Override
	public String getSelFilterFromServer() {
		// Empty until a report has fetched the filter.
		return diffFilter == null ? "" : diffFilter.selectionFilter;
	}

	@Override
	public void displayStatus4FileDiffReport(final String statusMessage) {
		// Reporter threads call this, so the label is set on the event thread.
		SwingUtilities.invokeLater(() -> statusLabel.setText(statusMessage));
	}

	@Override
	public int getPreferredHostIndex() {
		return 0;
	}

	@Override
	public void finishingFileDiffReport(final File reportFile) {
		SwingUtilities.invokeLater(() -> {
			diffDialog.setVisible(false);
			try {
				// The report is loaded through its file URL; the viewer is not modal, so the main
				// window stays usable.
				JEditorPane pane = new JEditorPane(reportFile.toURI().toURL());
				pane.setEditable(false);
				JDialog viewer = new JDialog(this, LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"), false);
				viewer.add(new JScrollPane(pane));
				viewer.setSize(760, 500);
				viewer.setLocationRelativeTo(this);
				viewer.setVisible(true);
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to show " + reportFile + ". " + e.getMessage());
			}
		});
	}
}
