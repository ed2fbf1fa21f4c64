/*
 * A yes/no/cancel dialog that asks whether to delete from the server. Yes stays disabled until the
 * confirm checkbox is ticked. Each button records its FA_ code in answer, hides the dialog, then
 * passes the code to viewer.answerConfirmed.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;

public class ConfirmTlfRemovalDlg extends DialogBox {

	static final int FA_YES = 1;
	static final int FA_NO = 2;
	static final int FA_CANCEL = 3;

	CheckBox confirmed;
	Button yes;
	Button no;
	Button cancel;
	/**
	 * Stays FA_CANCEL until one of the buttons overwrites it.
	 */
	int answer = FA_CANCEL;
	ConfirmationAnswer viewer;

	public ConfirmTlfRemovalDlg(ConfirmationAnswer viewer, ScfeConfigHolder config) {
		this.viewer = viewer;
		createControls(config);
	}

	private void createControls(ScfeConfigHolder config) {
		VerticalPanel vPanel = new VerticalPanel();

		setText(config.getMenuItem("LBL_QUESTION"));
		Label question = new Label(config.getMenuItem("PROMPT_DELETE_FROM_SERVER"));

		// The true flag treats the label as HTML, so the &nbsp; entities render as spaces.
		confirmed = new CheckBox("&nbsp;&nbsp;" + config.getMenuItem("LBL_CONFIRM"), true);
		confirmed.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				confirmClicked(event);
			}
		});

		vPanel.add(question);
		vPanel.add(new HTML("<br>"));
		vPanel.add(confirmed);
		vPanel.add(new HTML("<br>"));

		yes = new Button(config.getMenuItem("BTN_YES"));
		no = new Button(config.getMenuItem("BTN_NO"));
		cancel = new Button(config.getMenuItem("BTN_CANCEL"));

		yes.setWidth("100px");
		no.setWidth("100px");
		cancel.setWidth("100px");

		// Starts disabled, so deleting requires ticking the confirm checkbox first.
		yes.setEnabled(false);

		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				answer = FA_CANCEL;
				ConfirmTlfRemovalDlg.this.hide();
				viewer.answerConfirmed(answer);
			}
		});

		yes.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				answer = FA_YES;
				ConfirmTlfRemovalDlg.this.hide();
				viewer.answerConfirmed(answer);
			}
		});

		no.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				answer = FA_NO;
				ConfirmTlfRemovalDlg.this.hide();
				viewer.answerConfirmed(answer);
			}
		});

		// One row of five cells, with the buttons in cells 0, 2 and 4 and blank spacers between
		// them.
		Grid grid = new Grid(1, 5);
		grid.setCellPadding(15);
		grid.setCellSpacing(15);
		grid.setWidget(0, 0, yes);
		grid.setWidget(0, 1, new HTML("&nbsp;"));
		grid.setWidget(0, 2, no);
		grid.setWidget(0, 3, new HTML("&nbsp;"));
		grid.setWidget(0, 4, cancel);

		vPanel.add(grid);

		setWidget(vPanel);

	}

	/**
	 * Follows the checkbox both ways: unticking it disables Yes again.
	 */
	protected void confirmClicked(ClickEvent event) {
		yes.setEnabled(confirmed.getValue());
	}

}
