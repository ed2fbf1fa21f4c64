/*
 * Base for modal Swing restore dialogs that list a plugin's stored server versions and report
 * whether, and which, version was chosen. showDialog drives the flow. It stores the profile and
 * plugin, lays out the version panel and buttons, calls the onBeforeShow hook and starts loading
 * versions on a separate thread. It then blocks in setVisible until a button hides the dialog. The
 * buttons set restoreConfirmed, which decides whether fillResults runs; subclasses supply the
 * title and may extend onBeforeShow and fillResults.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientUtils;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ServerFile;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.SyncProfile;
import com.velronia.syncrify.util.ServerVersionInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import util.FileUtils;
import util.OperatingSystem;

public abstract class PluginRestoreDialog extends JDialog  {

	/**
	 * Extra width off Windows: 0 on Windows and 40 elsewhere; most widths add it three times, so
	 * the main panel is 275 wide on Windows and 275 + 120 = 395 elsewhere.
	 */
	protected static final int sideOffset = OperatingSystem.isWindows()?0:40;

	protected Border panelBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));

	protected EmptyBorder titleInnerBorder = new EmptyBorder(5, 5, 5, 5);
	protected JPanel mainPanel = new JPanel();
	protected JButton restoreButton;
	/**
	 * Set by the Restore and Cancel listeners and read by showDialog once the modal dialog is
	 * hidden.
	 */
	protected boolean restoreConfirmed = false;
	protected JComboBox<String> versionCombo = new JComboBox<>();
	protected SyncProfile profile;
	protected Plugin plugin;

	/**
	 * Server versions in the same order as versionCombo's entries; null until loadVersions
	 * receives a list.
	 */
	private List<ServerVersionInfo> availableVersions;

	/**
	 * The true argument makes the dialog modal, which is what makes setVisible(true) in showDialog
	 * wait. The title comes from the subclass during construction.
	 */
	public PluginRestoreDialog(JFrame frame) {
		super(frame, true);
		getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(275+(sideOffset * 3), 185));
		mainPanel.setLayout(new BorderLayout());
		setTitle(getDialogTitle());

		pack();
		this.setLocationRelativeTo(frame);
	}

	/**
	 * Any failure while loading the icon, such as a missing resource giving a null URL, is logged
	 * and the button is left without an icon.
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");
		}
	}

	protected void buildButtons(JPanel buttonPanel) {
		buttonPanel.setSize(25+(sideOffset * 3), 70);
		BevelBorder bottomBorder = new BevelBorder(BevelBorder.RAISED);
		buttonPanel.setBorder(bottomBorder);

		this.restoreButton = new JButton(LocalizedManager.getInstance().getMessage("BTN_RESTORE"));
		final JButton btnCancel = new JButton(LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

		restoreButton.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		setButtonIcon(restoreButton, "images/save.gif");
		setButtonIcon(btnCancel, "images/cross.gif");

		buttonPanel.add(restoreButton);
		buttonPanel.add(btnCancel);

		// Both buttons only hide the dialog; showDialog then resumes and reads restoreConfirmed.
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				restoreConfirmed = false;
				PluginRestoreDialog.this.setVisible(false);
			}
		});

		restoreButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				restoreConfirmed  = true;
				PluginRestoreDialog.this.setVisible(false);
			}
		});
	}

	/**
	 * Appends to versionCombo's model the server's versions of the plugin's file, asked for with a
	 * null database. With no versions, one localized "current" entry is added instead; an
	 * IOException is shown as an error over this dialog.
	 */
	protected void loadVersions() {
		final ClientUtils cUtils = new ClientUtils();

		// The holder is added to the profile before the server file is built from that profile and
		// the holder's client path.
		final BackupHolder temporaryHolder = plugin.createHolder();
		profile.getIncludedObjects().add(temporaryHolder);

		final ServerFile serverFile = cUtils.createServerFile(profile, temporaryHolder.getClientPath(), plugin.getDatabaseFile(null));
		serverFile.setServerInfo(profile.getServerInfo( -1, false));

		try {

			// The following code will list the versions and fill the versionCombo
			final DefaultComboBoxModel<String> versions = (DefaultComboBoxModel<String>)versionCombo.getModel();
			availableVersions = serverFile.getVersions(true);
			if (availableVersions == null || availableVersions.size()==0) {
				versions.addElement(LocalizedManager.getInstance().getMessage("VDLG_CURRENT"));
				return;
			}

			for (int i=0; i<availableVersions.size(); i++) {
				versions.addElement(availableVersions.get(i).getDisplayName());
			}
		} catch (IOException e) {
			FileUtils.showError(this, LocalizedManager.getInstance().getPatternMessage("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}
	}

	protected void loadVersionsAsync() {
		final Runnable task = new Runnable() {

			public void run() {
				loadVersions();
			}
		};

		new Thread(task).start();
	}

	protected abstract String getDialogTitle();

	private JPanel createVersionPanel() {

		final JPanel holderPanel = createBorderedPanel(2, this.getDialogTitle());
		holderPanel.setBounds(10, 10, 250+(sideOffset * 3), 110);
		// The null layout replaces the BoxLayout set by createBorderedPanel, so the setBounds
		// calls below take effect.
		holderPanel.setLayout(null);

		final JLabel lblVersions = new JLabel(LocalizedManager.getInstance().getMessage("LBL_AVAILABLE_VERIONS") + ":");
		final int Y_START = 0;
		final int Y_MARGIN = 25;
		// Rows sit at multiples of Y_MARGIN: the label at y 25 and the combo at y 50.
		lblVersions.setBounds(10, Y_START + (Y_MARGIN*1), 140 + sideOffset, 20);


		versionCombo.setBounds(10, Y_START + (Y_MARGIN*2), 225+sideOffset, 20);




		holderPanel.add(lblVersions);
		holderPanel.add(versionCombo);

		return holderPanel;
	}

	private void layoutDialog() {

		final JPanel centerPanel = new JPanel();

		final JPanel buttonPanel = new JPanel();
		buildButtons(buttonPanel);

		centerPanel.setSize(390+(sideOffset * 3), 220);
		// The null layout keeps the version panel at the (10, 10) position set in
		// createVersionPanel.
		centerPanel.setLayout(null);

		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// IMPORTANT:
		// Between the two panels defined above, centerPanel will contain all other panels below

		JPanel holderPanel = createVersionPanel();
		centerPanel.add(holderPanel);

	}


	/**
	 * Returns a bordered panel specified by the borderType. Type 1 uses the default border, type 2 a
	 * titled border. For any other type a panel without a border is returned.
	 * @param borderType 1 for the default border, 2 for a titled border
	 * @param borderTitle Title for the TitledBorder, ignored if unused
	 * @return
	 */
	private JPanel createBorderedPanel(int borderType, String borderTitle) {

		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (borderType == 1) {
			panel.setBorder(panelBorder);
		}
		else if (borderType == 2) {
			final Border titleBorder = new TitledBorder(null, borderTitle,
					TitledBorder.LEFT, TitledBorder.TOP);
			panel.setBorder(new CompoundBorder(titleBorder, titleInnerBorder));
		}

		return panel;
	}

	/**
	 * Builds a new result on each call. okPressed records which button closed the dialog, and a
	 * version is filled in only after Restore.
	 */
	public PluginRestoreResult showDialog(SyncProfile profile, Plugin selectedPlugin) {
		this.profile = profile;
		this.plugin = selectedPlugin;

		layoutDialog();
		onBeforeShow();
		loadVersionsAsync();
		// Blocks here until a button hides the modal dialog.
		setVisible(true);

		PluginRestoreResult results = new PluginRestoreResult();
		if (restoreConfirmed) {
			results.setOkPressed(true);
			fillResults(results);
		}
		else {
			results.setOkPressed(false);
		}

		return results;
	}

	protected void onBeforeShow() {
		// Do nothing by default
	}

	protected void fillResults(PluginRestoreResult results) {
		if (availableVersions == null) {
			results.setSelectedVersion(null);
		}

		// Only an index above 0 sets the version; index 0 leaves it null.
		if (versionCombo.getSelectedIndex() > 0) {
			results.setSelectedVersion(availableVersions.get(versionCombo.getSelectedIndex()));
		}
	}

}
