/*
 * Shows a dialog that asks for a selection filter and is prefilled with the existing one. Okay
 * sends the typed text to the DialogEventHandler as a filter change, reports the close and hides
 * the dialog. Cancel only reports the close and hides, leaving the filter as it was.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;

public class SelFilterDialog extends DialogBox {

	DialogEventHandler viewer;
	ScfeConfigHolder config;
	TextBox selFilterText;
	
	public SelFilterDialog(DialogEventHandler viewer, ScfeConfigHolder config, String existingFilter){
		this.viewer = viewer;
		this.config = config;
		createControls(existingFilter);		
	}

	private void createControls(String existingFilter){
		setText(config.getMenuItem("LBL_EXCLUDED_FILES_FOLDERS"));
		DockPanel dock=new DockPanel();

		FlowPanel btnPanel = new FlowPanel();			
		
		Button btnOkay = new Button("<span class='glyphicon glyphicon-ok'></span> " + config.getMenuItem("BTN_OK"));
		btnOkay.addClickHandler(new ClickHandler(){
			@Override
			public void onClick(ClickEvent event) {
				handleOkayClicked();
				SelFilterDialog.this.hide();
			}
		});

		Button btnCancel = new Button("<span class='glyphicon glyphicon-remove'></span> " + config.getMenuItem("BTN_CANCEL"));
		btnCancel.addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event){
				viewer.dialogClosed(1);
				SelFilterDialog.this.hide();
			}
		});
		
		// The single-argument setStyleName replaces any existing style names with these Bootstrap
		// button classes, and pull-right floats Okay to the right of Cancel.
		btnOkay.setStyleName("btn btn-primary pull-right");
		btnCancel.setStyleName("btn btn-default");
		
		btnOkay.setWidth("120px");
		btnCancel.setWidth("120px");
		
		btnPanel.setStyleName("justMargin");
		btnPanel.add(btnCancel);
		btnPanel.add(btnOkay);
		
		String question = config.getMenuItem("PROMPT_SEL_FILTER");
		// Only CRLF pairs become line breaks in the HTML label; a bare newline stays as it is.
		question = question.replace("\r\n", "<br>");
		HTML label = new HTML(question);
		label.setStyleName("justMargin");
		label.setWidth("100%");
		selFilterText = new TextBox();
		selFilterText.setText(existingFilter);
		selFilterText.setWidth("98%");
		selFilterText.setStyleName("justMargin");
		
		dock.setStyleName("selFilterDock");
		dock.add(label, DockPanel.CENTER);
		dock.add(btnPanel, DockPanel.SOUTH);
		// Each SOUTH widget is placed inside the previous one, so the text box sits above the
		// button panel.
		dock.add(selFilterText, DockPanel.SOUTH);
		
		setWidget(dock);
		// The second argument adds excludedDlg to the dialog's style names instead of replacing
		// them.
		setStyleName("excludedDlg", true);
	}
	
	private void handleOkayClicked(){
		// The boolean returned by handleDlgEvent is ignored, so the dialog closes whatever the
		// handler decides.
		viewer.handleDlgEvent(DialogEventHandler.DLG_ID_SELECTION_FILTER, DialogEventHandler.EVT_SEL_FILTER_CHANGED, selFilterText.getText());
		viewer.dialogClosed(1);
	}
}
