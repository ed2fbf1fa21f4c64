/*
 * Shows a dialog listing excluded files and folders, one table row per holder, each row with a
 * remove link. Clicking that link asks the DialogEventHandler to drop the entry, and the row is
 * hidden only if the handler agrees. The close button reports the close to the same handler and
 * then hides the dialog.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;

import java.util.List;

public class ExcludedFileDialog extends DialogBox {

	DialogEventHandler viewer;
	List<ExcludedFileHolderFE> holders;
	ScfeConfigHolder config;
	
	/**
	 * All three arguments are stored before createControls runs, because it reads both config and
	 * holders; a null holders list fails in its loop.
	 */
	ExcludedFileDialog(DialogEventHandler viewer, ScfeConfigHolder config, List<ExcludedFileHolderFE> holders){
		this.viewer = viewer;
		this.holders = holders;
		this.config = config;
		createControls();
	}
	
	private void createControls(){
		setText(config.getMenuItem("LBL_EXCLUDED_FILES_FOLDERS"));
		DockPanel dock=new DockPanel();

		FlowPanel btnPanel = new FlowPanel();			
		
		FlexTable fTable = new FlexTable();
		int row = 0;
		// Each holder takes the current row index, so three holders fill rows 0, 1 and 2; an empty
		// list leaves the table empty, with only the close button shown.
		for (final ExcludedFileHolderFE fHolder : holders){
			final Label pathLabel = new Label(fHolder.getLocalPath());
			final Anchor remAnchor = new Anchor("<span class='glyphicon glyphicon-remove'></span>", true);
			remAnchor.addClickHandler(new ClickHandler(){
				public void onClick(ClickEvent event) {
					// Hidden widgets keep their table cells, so later rows keep their indices and
					// the holders list is left unchanged.
					if (removeFileFolder(fHolder)){
						remAnchor.setVisible(false);
						pathLabel.setVisible(false);
					}
				}
			});
			fTable.setWidget(row, 0, pathLabel);
			fTable.setWidget(row, 1, remAnchor);
			row++;
		}

		Button closeBut = new Button(config.getMenuItem("BTN_CLOSE"));
		btnPanel.add(closeBut);
		
		closeBut.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event){
				viewer.dialogClosed(DialogEventHandler.DLG_ID_EXCLUDED_FILE_FOLDERS);
				ExcludedFileDialog.this.hide();
			}
		});
		
		setStyleName("excludedDlg", true);
		
		fTable.setWidth("100%");
		ScrollPanel scrTable = new ScrollPanel(fTable);
		scrTable.setStyleName("excludedScroll");
		
		dock.add(scrTable, DockPanel.CENTER);
		dock.add(btnPanel, DockPanel.SOUTH);
		setWidget(dock);		
	}
	
	protected boolean removeFileFolder(ExcludedFileHolderFE fHolder) {
		return viewer.handleDlgEvent(DialogEventHandler.DLG_ID_EXCLUDED_FILE_FOLDERS, DialogEventHandler.EVT_FILE_FOLDER_EXCLUDED, fHolder);
	}

}
