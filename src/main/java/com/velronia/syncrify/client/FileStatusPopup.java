/*
 * Shows an undecorated, always-on-top, non-modal dialog beside a component as a tooltip with one
 * file's status, its local and server size and date, and an optional error note. buildLayout
 * places labels at fixed pixel positions on a null-layout panel, and that panel paints a status
 * icon chosen by showFileInfo. showAt runs on the event dispatch thread, fills the fields, stamps
 * lastShownTime and makes the dialog visible. A background thread, started on the first show,
 * hides the popup once more than five seconds pass after the last stamp, and a click on the panel
 * renews the stamp.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import panels.IconPanelBase;
import util.FileUtils;
import util.OperatingSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * This class displays a popup that shows file status
 */
public class FileStatusPopup extends JDialog
{
	/**
	 * Paints the base panel first, then the current status icon at (7,7); a null icon, for example
	 * after a failed image load, draws nothing.
	 */
	class StatusIconPanel extends IconPanelBase{
		private Image icon;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if(icon != null)
				g.drawImage(icon, 7, 7, null);
		}
	}
	
	private StatusIconPanel statusPanel = new StatusIconPanel();
	private JLabel fileNameLabel;
	private JLabel localSizeLabel;
	private JLabel remoteSizeLabel;
	private JLabel localDateLabel;
	private JLabel remoteDateLabel;
	private JLabel statusLabel;
	private JLabel serverHeaderLabel;
	private JLabel clientHeaderLabel;
	private JLabel errorLabel;
	
	private JLabel fileNameValue;
	private JLabel localSizeValue;
	private JLabel remoteSizeValue;
	private JLabel localDateValue;
	private JLabel remoteDateValue;
	private JLabel statusValue;
	
	private int popupWidth = 370;
	/**
	 * The starting value of 200 only sets the panel's preferred size; buildLayout then recomputes
	 * it, and the constructor sizes the dialog with the new value.
	 */
	private int popupHeight = 200;
	
	private Image redIcon;
	private Image blueIcon;
	private Image greenIcon;
	private Image greyIcon;
	/**
	 * Written on the event thread by showAt and the click listener, and read by the hide thread.
	 */
	private long lastShownTime = 0;
	/**
	 * Keeps startHideTimer to a single hide thread for this popup.
	 */
	private boolean timerStarted = false;
	
	public FileStatusPopup()
	{
		// Owned by the main frame; false makes the dialog non-modal.
		super(ReportHandler.getMainFrame(), false);
		buildLayout();
		// Must follow buildLayout, which raises popupHeight to 260, so the dialog ends up 370 by
		// 260.
		setSize(new Dimension(popupWidth, popupHeight));
		setUndecorated(true); // Remove title bar/border so it looks like a tooltip window
		setAlwaysOnTop(true);
	}	
	
	/**
	 * Polls once a second and hides the popup when the last stamp is older than 5000 ms, so it
	 * disappears between about 5 and 6 seconds after the last show or click.
	 */
	private void startHideTimer()
	{	if( timerStarted )
			return;
		Runnable task = new Runnable() {
			public void run() {
				while( true ){
					FileUtils.sleep(1000);
					if( lastShownTime < (System.currentTimeMillis()-5*1000) ){
						if( isVisible() )
							setVisible(false);
					}
				}
			}
		};
		new Thread(task).start();
		timerStarted = true;
	}
	
	private void loadStatusIcons()
	{	
		try {
			// A failure on any image skips the assignments that follow it, so that icon and the
			// later ones stay null while earlier ones are kept.
			redIcon = new ImageIcon(getClass().getClassLoader().getResource("images/docRed.gif")).getImage();			
			greenIcon = new ImageIcon(getClass().getClassLoader().getResource("images/docGreen.gif")).getImage();
			blueIcon = new ImageIcon(getClass().getClassLoader().getResource("images/docBlue.gif")).getImage();
			greyIcon = new ImageIcon(getClass().getClassLoader().getResource("images/docGrey.gif")).getImage();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to load star icons. "+e.getMessage());
		}		
	}
	
	private void buildLayout()
	{	
		loadStatusIcons();

		statusPanel.setLayout(null);
		statusPanel.setPreferredSize(new Dimension(popupWidth, popupHeight));
		// Wraps each caption in bold HTML and appends a colon, for example
		// "<html><b>Status:</b></html>".
		String prefix = "<html><b>";
		String suffix = ":</b></html>";
		
		fileNameLabel = new JLabel(prefix   + LocalizedManager.getInstance().getMessage("FDR_FILE_NAME")   + suffix);
		localSizeLabel = new JLabel(prefix  + LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE")+ suffix);
		// The client and server rows use the same size and date captions; only the underlined
		// headers tell them apart.
		remoteSizeLabel = new JLabel(prefix + LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE")+ suffix);
		localDateLabel = new JLabel(prefix  + LocalizedManager.getInstance().getMessage("FDR_FILE_DATE")+ suffix);
		remoteDateLabel = new JLabel(prefix + LocalizedManager.getInstance().getMessage("FDR_FILE_DATE")+ suffix);
		statusLabel = new JLabel(prefix     + LocalizedManager.getInstance().getMessage("FDR_STATUS")   + suffix);
		serverHeaderLabel = new JLabel(prefix + "<u>" +  LocalizedManager.getInstance().getMessage("FDR_SERVER") + "</u>" + suffix);
		clientHeaderLabel = new JLabel(prefix + "<u>" +  LocalizedManager.getInstance().getMessage("FDR_CLIENT") + "</u>" + suffix);
		errorLabel = new JLabel("");
		
		fileNameValue = new JLabel("");
		localSizeValue = new JLabel("");
		remoteSizeValue = new JLabel("");
		localDateValue = new JLabel("");
		remoteDateValue = new JLabel("");
		statusValue = new JLabel("");
		
		// Use a smaller font on these platforms
		if(OperatingSystem.isMac() || OperatingSystem.isLinux() || OperatingSystem.isUnix())
		{	Font modifiedFont = new Font(clientHeaderLabel.getFont().getName(), clientHeaderLabel.getFont().getStyle(), clientHeaderLabel.getFont().getSize()-2);
			fileNameLabel.setFont(modifiedFont);
			localSizeLabel.setFont(modifiedFont);
			remoteSizeLabel.setFont(modifiedFont);
			localDateLabel.setFont(modifiedFont);
			remoteDateLabel.setFont(modifiedFont);
			statusLabel.setFont(modifiedFont);
			serverHeaderLabel.setFont(modifiedFont);
			clientHeaderLabel.setFont(modifiedFont);
			errorLabel.setFont(modifiedFont);
			fileNameValue.setFont(modifiedFont);
			localSizeValue.setFont(modifiedFont);
			remoteSizeValue.setFont(modifiedFont);
			localDateValue.setFont(modifiedFont);
			remoteDateValue.setFont(modifiedFont);
			statusValue.setFont(modifiedFont);
		}
		
		// Captions sit right-aligned in a 70 px column at x=10, and values sit in a 260 px column
		// at x=85.
		int leftStart = 10;
		int rightStart = 85;
		int labelWidth = 70;
		int textWidth = 260;	
		int lableHeight = 20;
		int lineHeight = 20;
		int clientStartY = 30;
		
		// File name
		fileNameLabel.setBounds(leftStart, clientStartY, labelWidth, lableHeight);
		fileNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fileNameValue.setBounds(rightStart, clientStartY, textWidth, lableHeight);
		
		// The status row sits one line below the file name, at y=50.
		statusLabel.setBounds(leftStart, clientStartY+lineHeight, labelWidth, lableHeight);
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		statusValue.setBounds(rightStart, clientStartY+lineHeight, textWidth, lableHeight);
		
		// Client
		clientStartY+=50;
		// The client block starts at y=80, with size at y=100 and date at y=120.
		clientHeaderLabel.setBounds(leftStart, clientStartY, labelWidth, lableHeight);
		localSizeLabel.setBounds(leftStart, clientStartY+lineHeight*1, labelWidth, lableHeight);
		localSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		localSizeValue.setBounds(rightStart, clientStartY+lineHeight*1, textWidth, lableHeight);
		
		localDateLabel.setBounds(leftStart, clientStartY+lineHeight*2, labelWidth, lableHeight);
		localDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		localDateValue.setBounds(rightStart, clientStartY+lineHeight*2, textWidth, lableHeight);
		
		// Server
		clientStartY+=3*lineHeight;
		// The server block starts at y=140, with size at y=160 and date at y=180.
		serverHeaderLabel.setBounds(leftStart, clientStartY, labelWidth, lableHeight);
		remoteSizeLabel.setBounds(leftStart, clientStartY+lineHeight*1, labelWidth, lableHeight);
		remoteSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		remoteSizeValue.setBounds(rightStart, clientStartY+lineHeight*1, textWidth, lableHeight);
		
		remoteDateLabel.setBounds(leftStart, clientStartY+lineHeight*2, labelWidth, lableHeight);
		remoteDateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		remoteDateValue.setBounds(rightStart, clientStartY+lineHeight*2, textWidth, lableHeight);
		
		clientStartY+=4*lineHeight;
		// The error line sits at y=220 and spans 70+260+85=415 px.
		errorLabel.setBounds(leftStart, clientStartY, labelWidth+textWidth+rightStart, lableHeight);
		
		
		statusPanel.add(clientHeaderLabel);
		statusPanel.add(localDateLabel);
		statusPanel.add(remoteDateLabel);
		statusPanel.add(fileNameLabel);
		statusPanel.add(serverHeaderLabel);	
		statusPanel.add(localSizeLabel);
		statusPanel.add(remoteSizeLabel);
		statusPanel.add(statusLabel);
		statusPanel.add(errorLabel);
		
		statusPanel.add(localDateValue);
		statusPanel.add(remoteDateValue);
		statusPanel.add(fileNameValue);
		statusPanel.add(localSizeValue);
		statusPanel.add(remoteSizeValue);
		statusPanel.add(statusValue);
		
		// 220 + 40 gives a height of 260.
		popupHeight = clientStartY + 40;
		// A click only renews the stamp, so each click keeps the popup open for about five more
		// seconds.
		statusPanel.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				lastShownTime = System.currentTimeMillis();
			}
		});
		statusPanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
		setContentPane(statusPanel);
	}

	/**
	 * Sets file attributes on the model
	 * @param selectedFile File whose attributes are to be shown
	 * @param selectedNode Node holding server related attributes of the file
	 */
	public void showFileInfo( File selectedFile, FileStatusTreeNode selectedNode)
	{
		// With a null argument nothing changes, and a visible popup keeps its previous contents.
		if( selectedFile == null || selectedNode == null)
			return;
		fileNameValue.setText(selectedFile.getName());
		// Types 2, 3 and 4 map to their own message and icon; every other value, including the
		// default 0, is shown as matched with the grey icon.
		if( selectedNode.getFileType() == 2 ){
			statusValue.setText(LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER"));
			statusPanel.icon = blueIcon;
		}
		else if( selectedNode.getFileType() == 3 ){
			statusValue.setText( LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT"));
			statusPanel.icon = greenIcon;
		}
		else if( selectedNode.getFileType() == 4 ){
			statusValue.setText( LocalizedManager.getInstance().getMessage("STS_DOES_NOT_MATCH"));
			statusPanel.icon = redIcon;
		}
		else{
			statusValue.setText(LocalizedManager.getInstance().getMessage("FDS_MATCHED"));	
			statusPanel.icon = greyIcon;
		}
		
		// Local values are read from disk at display time; a file that no longer exists shows N/A.
		if( selectedFile.exists()){
			localSizeValue.setText(FileUtils.formatSize(selectedFile.length())+" (" + FileUtils.formatSizeInBytes(selectedFile.length()) +")");
			localDateValue.setText(FileUtils.formatDate(selectedFile.lastModified()));
		}
		else{
			localSizeValue.setText("N/A");
			localDateValue.setText("N/A");
		}
		
		// Type 2 has no server values; for every other type the node's values are shown, and they
		// are -2 when never set.
		if( selectedNode.getFileType() == 2 ){
			remoteSizeValue.setText("N/A"); 
			remoteDateValue.setText("N/A");
		}
		else{
			remoteSizeValue.setText(FileUtils.formatSize(selectedNode.getRemoteFileSize()) +" ("+ FileUtils.formatSizeInBytes(selectedNode.getRemoteFileSize()) + ")" );
			remoteDateValue.setText(FileUtils.formatDate(selectedNode.getRemoteFileLMD()));
		}
				
		// A non-null note, even an empty one, adds a red, underlined error line; null clears the
		// line.
		if( selectedNode.getNote() != null)
			errorLabel.setText("<html><u><font color='red'><b>" +LocalizedManager.getInstance().getMessage( "LOG_ERROR" ) +":</b> "+ selectedNode.getNote()+ "</font></u></b></html>");
		else
			errorLabel.setText("");
	}
	
	
	/**
	 * Places the popup's top-left corner at the component's screen position and shows the file's
	 * details there.
	 */
	public void showAt( final Component relativePositionControl, 
						final File selectedFile,  
						final FileStatusTreeNode selectedNode
					  )
	{
		Runnable task = new Runnable() {
			public void run() {
				java.awt.Point pt = relativePositionControl.getLocationOnScreen();
				setLocation(pt);
				showFileInfo(selectedFile, selectedNode);
				lastShownTime = System.currentTimeMillis();
				// An already visible popup is only repainted to show the new icon and text; a
				// hidden one is made visible.
				if( isVisible())
					statusPanel.repaint();					
				else
					setVisible(true);
				// Starts the hide thread on the first show; on later calls it returns at once.
				startHideTimer();
			}					
		};
	
		// Runs the task at once on the event thread, or queues it there otherwise, so that Swing
		// state is changed only on that thread.
		if (javax.swing.SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			javax.swing.SwingUtilities.invokeLater(task);
		}		
	}
}
