package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.EncryptDecryptRunner;
import dialogs.TextDialog;
import progress.JobProgressListener;
import util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that encrypts or decrypts a file or folder on a background thread. It receives
 * progress callbacks as a JobProgressListener and routes every Swing update through the event
 * dispatch thread.
 */
public class EncryptDecryptDialog extends JDialog implements JobProgressListener {
	private JPanel contentPanel;
	private JPanel buttonPanel;

	/**
	 * The order matters because the combo index is passed straight to the runner: index 0 is
	 * encrypt and index 1 is decrypt.
	 */
	private String[] conversionOptions = {LocalizedManager.getInstance().getMessage("LBL_ENCRYPT"), LocalizedManager.getInstance().getMessage("LBL_DECRYPT")};
	private JComboBox<String> conversionCombo; // combo box for selecting the conversion type
	private JTextField pathField; // holds the path selection (a file or a folder) selected by user
	private JCheckBox includeSubFoldersBox; // checkbox for requesting subfolders selection (in case user picks a folder)
	private JCheckBox showPasswordBox;
	private JLabel statusLabel; // displays current status of the processing
	private JProgressBar progressBar; // displays the progress bar
	private JPasswordField passwordField; // holds the password
	private JTextField plainPasswordField; // identical to above, used for not hiding the password
	private JButton btnProcess; // starts the processing, disabled while it runs
	private StringBuffer errorLog; // contains errors logged during processing
	private String currentJobName = null; // currently running processing, this is part of the message displayed in the status bar 
	

	// -----------------------------------------------------------------------------------------------------------------------
	public EncryptDecryptDialog(Frame owner) {
		// Passing true makes the dialog modal, so setVisible(true) blocks the caller until the
		// dialog is hidden.
		super(owner, LocalizedManager.getInstance().getMessage("TTL_ENCRYPT_DECRYPT"), true);
		contentPanel = new JPanel();
		buttonPanel = new JPanel();
		
		// Initialize the member variables declared above
		conversionCombo = new JComboBox<String> (conversionOptions);		
		pathField = new JTextField();
		includeSubFoldersBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_INCLUDE_SUB_FOLDERS")); 
		showPasswordBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SHOW_PWD")); 
		statusLabel = new JLabel();
		progressBar = new JProgressBar(0, 100);
		passwordField = new JPasswordField();
		plainPasswordField = new JTextField(); 
		errorLog = new StringBuffer(2048 * 2); // initial capacity, will grow if needed
		// ---------------------------

		initDialog(owner);
	} // End

	// -----------------------------------------------------------------------------------------------------------------------
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			// If the image cannot be loaded, the exception is caught below and only logged, and
			// the button keeps its text without an icon.
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");		
		}
	} // End
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void createButtons() {        		
		 btnProcess = new JButton(LocalizedManager.getInstance().getMessage("BTN_START_PROCESSING"));
		 JButton btnExit = new JButton(LocalizedManager.getInstance().getMessage("BTN_EXIT"));	
		 
		 setButtonIcon(btnProcess, "images/test.gif");
		 setButtonIcon(btnExit, "images/exit16.gif");
		         
		 btnProcess.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_START_PROCESSING"));
		 btnExit.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_BTN_CLOSE_WINDOW")); 
		
		 Dimension d = new Dimension(150 , 30);
	     btnProcess.setPreferredSize(d);
	     btnExit.setPreferredSize(d);
	     
	     btnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {				
				// This hides the dialog rather than disposing it. A job already running on the
				// worker thread keeps going.
				setVisible(false);
			}
		});
	     
	     btnProcess.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {				
				startProcessing();
			}
		});	     
	     
		 buttonPanel.add(btnProcess);
	     buttonPanel.add(btnExit);     
	} //End

	// -----------------------------------------------------------------------------------------------------------------------
	private void createControls() {
		// Absolute layout where row n sits at Y_START + Y_MARGIN*n, with Y_MARGIN = 28. For
		// example, the password row (n = 2) is at y = 10 + 56 = 66.
		final int Y_START = 10;
		final int Y_HEIGHT = 20;
		final int Y_MARGIN = Y_HEIGHT + 8;
		final int CONT_HEIGHT = 23;
		
		// ===========================================================
        JLabel lblConversionType = new JLabel (LocalizedManager.getInstance().getMessage("LBL_CONVERSION_TYPE"));
        JLabel lblFileFolder = new JLabel(LocalizedManager.getInstance().getMessage("LBL_FILE_TREE_HEADER"));
        JLabel lblPassword = new JLabel(LocalizedManager.getInstance().getMessage("LBL_ENC_PASSWORD"));
        final JLabel lblHeader = new JLabel();
        lblHeader.setText(LocalizedManager.getInstance().getMessage("TTP_LBL_ENCRYPT_SCREEN")); 
        JButton btnBrowse = new JButton(LocalizedManager.getInstance().getMessage("BTN_BROWSE"));
        
        lblHeader.setBounds(10, Y_START + Y_MARGIN*0, 430, CONT_HEIGHT);
        lblConversionType.setBounds(10, Y_START + Y_MARGIN*1, 100, CONT_HEIGHT);
        // The file/folder row is 3 and the password row is 2. Vertical order follows the
        // multiplier, not the order of these statements.
        lblFileFolder.setBounds(10, Y_START + Y_MARGIN*3, 100, CONT_HEIGHT);
        lblPassword.setBounds(10, Y_START + Y_MARGIN*2, 100, CONT_HEIGHT);
        
        // Both password fields share the same bounds. updatePasswordVisibility shows exactly one
        // of them, so they overlap rather than sit side by side.
        plainPasswordField.setBounds(120, Y_START + Y_MARGIN*2, 100, CONT_HEIGHT);
        passwordField.setBounds(120, Y_START + Y_MARGIN*2, 100, CONT_HEIGHT);
        
        showPasswordBox.setBounds(230, Y_START + Y_MARGIN*2, 200, CONT_HEIGHT);
        showPasswordBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				updatePasswordVisibility();
			}
		});
        
        // Called once here so that the initial state (box unchecked) shows only the masked field.
        updatePasswordVisibility();
        
        conversionCombo.setBounds(120, Y_START + Y_MARGIN*1, 150, CONT_HEIGHT);
        pathField.setBounds(120, Y_START + Y_MARGIN*3, 180, CONT_HEIGHT);
        btnBrowse.setBounds(310, Y_START + Y_MARGIN*3, 100, CONT_HEIGHT);
        includeSubFoldersBox.setBounds(120, Y_START + Y_MARGIN*4, 180, CONT_HEIGHT);
        // Folders are processed with subfolders unless the user unchecks this. Its enabled state
        // changes only through Browse, so a path typed by hand leaves it as it is.
        includeSubFoldersBox.setSelected(true);
            
        statusLabel.setBounds(10, Y_START + Y_MARGIN*5, 400, CONT_HEIGHT);
        progressBar.setBounds(10, Y_START + Y_MARGIN*6, 430, CONT_HEIGHT);
        statusLabel.setText(LocalizedManager.getInstance().getMessage("LBL_NOTHING_RUNNING"));
        
        // Inside the listener, this refers to the ActionListener, so the dialog is captured here
        // to be the chooser's parent.
        final JDialog me = this;
        btnBrowse.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent arg0) {
        		File selectedFile =  FileUtils.chooseFile(me, 
        												null,
        												"", 
        												true, 
        												3);
        		
        		if(selectedFile != null) {
        			pathField.setText(selectedFile.getAbsolutePath());
        			// The flag only applies to folders, so it is disabled when a plain file is
        			// picked. runEncryption ignores it for files anyway.
        			includeSubFoldersBox.setEnabled(selectedFile.isDirectory());
        		}	
        	}
		});

        setButtonIcon(btnBrowse, "images/browseFiles.gif");
        
        // With a null layout, the setBounds calls are the only positioning. pack() relies on the
        // 450x230 preferred size set at the end.
        contentPanel.setLayout(null);
        contentPanel.add(lblHeader);
		contentPanel.add(lblConversionType);
		contentPanel.add(conversionCombo);
		contentPanel.add(lblFileFolder);
		contentPanel.add(pathField);
		contentPanel.add(btnBrowse);
		contentPanel.add(includeSubFoldersBox);
		contentPanel.add(statusLabel);
		contentPanel.add(progressBar);
		contentPanel.add(lblPassword);
		contentPanel.add(plainPasswordField);
		contentPanel.add(passwordField);
		contentPanel.add(showPasswordBox);
		contentPanel.setPreferredSize(new Dimension(450, 230));
	} // end method
	
	// -----------------------------------------------------------------------------------------------------------------------
	private String getPassword() {
		// Whichever field is visible holds the current text. The other field is synced only when
		// the checkbox toggles.
		if(showPasswordBox.isSelected()) return plainPasswordField.getText();
		
		return new String(passwordField.getPassword()); // do not show plain passwords
	} //End
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void initDialog(Frame owner) {		
		createButtons();
		createControls();
        
		add(contentPanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// pack() must run before setLocationRelativeTo so that centering uses the final size.
		pack();
        setLocationRelativeTo(owner);
	} // end method

	// -----------------------------------------------------------------------------------------------------------------------
	private void updatePasswordVisibility() {
		// sync the values between the two fields
		if(showPasswordBox.isSelected()) {
			// Copy the text across before switching, so the newly visible field shows what was
			// typed in the other one.
			plainPasswordField.setText(new String(passwordField.getPassword()));			
		} else {
			passwordField.setText(plainPasswordField.getText());
		}
		
		plainPasswordField.setVisible(showPasswordBox.isSelected());
		passwordField.setVisible(!showPasswordBox.isSelected());
	} // End
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void startProcessing() {
		// password must not be longer than 16 characters
		final String password = getPassword();
		
		// make sure the password is entered
		if(password == null || password.trim().length() == 0) {
			FileUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_BLANK"));
			return;
		}

		// make sure the password is not longer than 16 characters
		if(password.length() > 16) {
			FileUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_ENC_PWD_GT16"));
			return;
		}
		
		// a file or a folder must be selected
		if(pathField.getText().trim().length() == 0) {
			FileUtils.showError(this, LocalizedManager.getInstance().getMessage("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		
		// run the processing on a background thread
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					runEncryption();
				} finally {
					// This runs on the worker thread, so re-enabling goes through the event
					// dispatch thread. Because it sits in finally, it happens even if
					// runEncryption throws or returns early.
					SwingUtilities.invokeLater(() -> btnProcess.setEnabled(true));
				}
			}			
		};
		// Disabled before the thread starts, so a second click cannot launch a parallel job.
		btnProcess.setEnabled(false); // one job at a time
		new Thread(task).start();

	} // End

	// -----------------------------------------------------------------------------------------------------------------------	
	private void runEncryption() {
		final String password = getPassword();
		// Must be replaced before the runner is built, because the runner writes into this
		// instance. A fresh buffer keeps errors from an earlier run out of this run's log.
		errorLog = new StringBuffer(32000); // should grow automatically if needed
		File selectedFileFolder = new File(pathField.getText());
		
		// A missing path is reported only in the status line. The finally block in startProcessing
		// still re-enables the button.
		if (! selectedFileFolder.exists()) {
			setStatusText("File not found: " + selectedFileFolder.getAbsolutePath());
			return;
		}
		
		long startTime = System.currentTimeMillis(); // not very accurate but is fine			
		
		EncryptDecryptRunner edRunner = new EncryptDecryptRunner(this, errorLog);
		// Only folders take the subfolder flag. A single file uses the overload without it.
		if(selectedFileFolder.isDirectory()) {
			edRunner.process(selectedFileFolder, conversionCombo.getSelectedIndex(), password, includeSubFoldersBox.isSelected());
		} else {
			edRunner.process(selectedFileFolder, conversionCombo.getSelectedIndex(), password);
		}
		
		long endTime = System.currentTimeMillis();
		// A value of 0 resets the bar and leaves the status label untouched, so it does not
		// overwrite the completion message set next.
		updatePercentDone(0, 0); 
		setStatusText(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_COMLETED", FileUtils.formatElapsed(endTime - startTime)));
		
		// if we have errors, then ask the user if to view them or not
		if(errorLog.length() > 0) {
			String[] yesNo = new String[] {LocalizedManager.getInstance().getMessage("BTN_YES"), LocalizedManager.getInstance().getMessage("BTN_NO")};
			
			if(FileUtils.confirm(this, 
					LocalizedManager.getInstance().getMessage("LBL_QUESTION"), 
					LocalizedManager.getInstance().getMessage("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"), 
					yesNo)) {
				TextDialog viewer = new TextDialog(null, "Error log", true);
				viewer.setText(errorLog.toString());
				viewer.setVisible(true);
			}
		}
	} // End
		
	
	// -----------------------------------------------------------------------------------------------------------------------
	@Override	
	public void updateCurrentlyProcessing(int jobNumber, String message) {
		// Stored so that later percent updates can name the job in the status text.
		currentJobName = message;
		setStatusText(message);
	} //End
	
	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void updatePercentDone(int jobNumber, final int percentComplete) {
		
		// Captures this call's percentComplete, so a queued task shows its own value even if later
		// updates arrive first.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if(percentComplete > 0) { // 0 means it is completed, and we already have a message in it, so skip this 
					statusLabel.setText(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING_PERCENT", currentJobName,  percentComplete));
				}

				progressBar.setValue(percentComplete);				
			}
		};
		
		// we should be running this code in the AWT thread, but some AWT call may do a true thread, so just make sure we only call
		// Swing from the correct thread.
		if(SwingUtilities.isEventDispatchThread()) {							  
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}		
	} //End

	
	// -----------------------------------------------------------------------------------------------------------------------
	private void setStatusText(final String status) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(status);
			}
		};
		
		// we should be running this code in the AWT thread, but some AWT call may do a true thread, so just make sure we only call
		// Swing from the correct thread.
		if(SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	} // end
	
} // end class
