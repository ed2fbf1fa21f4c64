/*
 * A modal dialog that shows the base path, offers a "skip matched files" option and starts a file
 * difference report through the shared ReportHandler instance, which is also the dialog's owner.
 * The constructor builds the heading, the center panel and the button row, in that order, around a
 * BorderLayout. The start button becomes an abort button once clicked. Aborting only sets a flag,
 * which callers read through isAborted, and the checkbox state is read live through
 * isSkipMatchedFiles.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import gradient.GradientLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class FileDiffReportDialog extends JDialog {	
	private static final String generateLabel = LocalizedManager.getInstance().getMessage("BTN_GENERATE_REPORT");
	private static final String abortLabel = LocalizedManager.getInstance().getMessage("BTN_ABORT");
	private JCheckBox skipMatchedBox;
	private boolean aborted = false;
		
	FileDiffReportDialog(String startingPath){
		// The ReportHandler singleton is the owner and the dialog is modal, so setVisible(true)
		// blocks the caller until the dialog is hidden; the empty title is replaced at the end of
		// the constructor.
		super(ReportHandler.getInstance(), "", true);
		
		initLayout(startingPath);
		
		setResizable(false);
		// A fixed 500x300 size is set instead of calling pack(), so the preferred sizes given to
		// the heading and buttons only guide placement within this frame.
		setSize(500, 300);
		setTitle(LocalizedManager.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
	}
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, "Error loading " + imagePath + " file");		
		}
	} // End
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void initLayout(String startingPath) {
		setLayout(new BorderLayout());
		addHeading(startingPath);
		addCenterPanel();
		addButtons();
	} // end method
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void addButtons() {        
		 JPanel bottomPanel = new JPanel();
		 final JButton btnStartReport = new JButton(generateLabel);
		 final JButton btnCloseWindow = new JButton(LocalizedManager.getInstance().getMessage("BTN_CLOSE"));
	
	     // --------------------------------------------------------------------------------------------------------------------
	     btnStartReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The branch is chosen by comparing the button text with the static generate
				// label, so the first click starts the report and every later click aborts it.
				// startReport runs before the relabel, so the text changes and Close is disabled
				// only once generate() has returned.
				if(btnStartReport.getText().equals(generateLabel)) {
					startReport();	
					btnStartReport.setText(abortLabel);
					btnCloseWindow.setEnabled(false);
				} else { // abort label
					abort();
				}
			}
		}); // end

	     
	     // --------------------------------------------------------------------------------------------------------------------
	     btnCloseWindow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);				
			}
		});
	     
	     // --------------------------------------------------------------------------------------------------------------------

	     Dimension d = new Dimension(135 , 30);
	     btnStartReport.setPreferredSize(d);
	     btnCloseWindow.setPreferredSize(d);
	         
	     // --------------------------------------------------------------------------------------------------------------------
	     setButtonIcon(btnStartReport, "images/report.gif");
	     setButtonIcon(btnCloseWindow, "images/cross.gif");

	     // --------------------------------------------------------------------------------------------------------------------
	     bottomPanel.add(btnStartReport);
	     bottomPanel.add(btnCloseWindow);
	     add(bottomPanel, BorderLayout.SOUTH);	
	} //End

	// -----------------------------------------------------------------------------------------------------------------------
	protected void abort() {
		// Nothing here resets the flag, so once set it stays true for the rest of this dialog
		// instance's life.
		aborted = true;
	}
	
	public boolean isAborted() {
		return aborted;
	}
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void addCenterPanel() {
		JPanel centerPanel = new JPanel();
		// A null layout means every child must be given explicit bounds: the description takes the
		// top 100 pixels and the checkbox sits at y=165.
		centerPanel.setLayout(null);
		
		JLabel descrip = new JLabel();
		// Wrapping the message in html tags lets the JLabel wrap long text across its 480-pixel
		// width instead of clipping it to one line.
		descrip.setText("<html>" + LocalizedManager.getInstance().getMessage("LBL_FILE_DIFF_HEADER") + "</html>");
		descrip.setBounds(10, 0, 480, 100);

		skipMatchedBox = new JCheckBox(LocalizedManager.getInstance().getMessage("CHK_SKIP_MATCHED_FILES"));
		skipMatchedBox.setBounds(10, 165, 480, 25);
		skipMatchedBox.setToolTipText(LocalizedManager.getInstance().getMessage("TTP_CHK_SKIP_MATCHED_FILE")); 
		// Checked by default, so matched files are skipped unless the user clears the box.
		skipMatchedBox.setSelected(true);
		
		centerPanel.add(descrip);
		centerPanel.add(skipMatchedBox);
		
		centerPanel.setBorder(new EtchedBorder());
		
		add(centerPanel, BorderLayout.CENTER);
	} // end addCenterPanel
	
	// -----------------------------------------------------------------------------------------------------------------------
	public boolean isSkipMatchedFiles() {
		// Reads the checkbox at call time, so the value reflects whatever the user last chose;
		// skipMatchedBox is created during construction, so the method is usable as soon as the
		// constructor returns.
		return skipMatchedBox.isSelected();
	}
	
	// -----------------------------------------------------------------------------------------------------------------------
	private void addHeading(String startingPath) {
		GradientLabel lbl_heading = new GradientLabel();
		// The four leading spaces indent the text inside the gradient bar; the starting path fills
		// the placeholder of the LBL_BASE_PATH pattern.
		lbl_heading.setText("    " + LocalizedManager.getInstance().getPatternMessage("LBL_BASE_PATH", startingPath));
		lbl_heading.setStartColor(Color.gray);
		lbl_heading.setPreferredSize(new Dimension(450, 30));
		
		add(lbl_heading, BorderLayout.NORTH);
	} // end addHeading
	
	// -----------------------------------------------------------------------------------------------------------------------
	protected void startReport() {
		// No options are passed, so the handler can learn the skip choice and the abort state only
		// through isSkipMatchedFiles and isAborted.
		ReportHandler.getInstance().generate();	
	} // end method	
} // end class
