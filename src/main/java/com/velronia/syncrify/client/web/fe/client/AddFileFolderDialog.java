/*
 * A modal picker that lets the user browse files and folders through scfeService and choose one.
 * The tree loads lazily: fillRootFolders adds the top-level entries, and each folder gets a
 * placeholder child. Opening a folder swaps that placeholder for its real contents. Selecting a
 * node records it, and OK builds the node's full path and hands it, with whether it is a file, to
 * viewer.topLevelFolderAdded.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;

import java.util.List;

public class AddFileFolderDialog extends DialogBox {

	/**
	 * Text of the placeholder child under each unloaded folder; handleNodeOpening uses this text
	 * to spot a folder whose contents have not been fetched.
	 */
	static final String DUMMY_PATH = "Loading...";
	AddFileFolderTree fileFolderTree = new AddFileFolderTree();
	ScfeConfigHolder config;
	ScfeServiceAsync scfeService;
	TopLevelFolderAddedHandler viewer; 

	Button btnAdd;
	Button btnCancel;
	
	DockPanel btnPanel = new DockPanel();
	/**
	 * Last node picked in the tree, set by the selection handler; null until the user selects
	 * something.
	 */
	AddFileFolderTreeItem selectedNode;

	VerticalPanel vPanel = new VerticalPanel();
	
	public AddFileFolderDialog(TopLevelFolderAddedHandler viewer, ScfeConfigHolder config, ScfeServiceAsync scfeService, String strBtnCancel, String strBtnOK) {
		this.scfeService = scfeService;
		this.config = config;
		this.viewer = viewer;
		createControls(strBtnCancel, strBtnOK);
	}

	/**
	 * Adds one item per entry, at top level when parent is null and under parent otherwise; a null
	 * list adds nothing. Each folder gets a placeholder child so the tree draws it as expandable
	 * before its contents arrive.
	 */
	protected void addFileFolders(AddFileFolderTreeItem parent, List<FileFolderPath> result) {
		if (result == null)
			return;
		for (FileFolderPath path : result) {
			AddFileFolderTreeItem item = new AddFileFolderTreeItem(path);
			if (parent == null) {
				fileFolderTree.addItem(item);
			} else {
				parent.addItem(item);
			}

			if (path.getType() == FileFolderPath.FFType.fftFolder) {
				FileFolderPath dummy = new FileFolderPath(DUMMY_PATH, FileFolderPath.FFType.fftFile);
				item.addItem(new AddFileFolderTreeItem(dummy));
			}
		}
	}

	private void createControls(String strBtnCancel, String strBtnOK) {
		ScrollPanel treeScroll = new ScrollPanel(fileFolderTree);
		treeScroll.setStyleName("browserContainer");

		// Button(String) takes HTML, so the span renders as an icon before the label.
		btnAdd = new Button("<span class='glyphicon glyphicon-ok'></span> " + strBtnOK);
		btnCancel = new Button("<span class='glyphicon glyphicon-remove'></span> " + strBtnCancel);
		
		btnAdd.setStyleName("btn btn-primary pull-right");
		btnCancel.setStyleName("btn btn-default");

		btnPanel.setWidth("100%");
		
		btnPanel.add(btnCancel, DockPanel.WEST);
		btnPanel.add(btnAdd, DockPanel.EAST);

		vPanel.add(treeScroll);
		vPanel.add(btnPanel);

		btnCancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				AddFileFolderDialog.this.hide();
			}
		});

		btnAdd.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				addSelectedNodeAsTlf();
			}
		});

		// This cast, like the others here, expects every tree item to be an AddFileFolderTreeItem,
		// which is what addFileFolders creates.
		fileFolderTree.addSelectionHandler(new SelectionHandler<TreeItem>() {
			@Override
			public void onSelection(SelectionEvent<TreeItem> event) {
				selectedNode = (AddFileFolderTreeItem) event.getSelectedItem();
			}
		});

		setWidget(vPanel);
		setStyleName("browserDlg", true);
		setText(config.getMenuItem("LBL_FILE_FOLDER_NAME"));

		fileFolderTree.addOpenHandler(new OpenHandler<TreeItem>() {
			@Override
			public void onOpen(OpenEvent<TreeItem> event) {
				handleNodeOpening(event);
			}
		});

	}

	/**
	 * With no node selected, nothing is reported and the dialog stays open.
	 */
	protected void addSelectedNodeAsTlf() {
		if (selectedNode != null) {
			String selectedPath = getFullPath(selectedNode);
			viewer.topLevelFolderAdded(selectedPath, selectedNode.isFile());
			hide();
		}
	}

	/**
	 * Asks the service for the children of item's full path and adds them under item when the
	 * reply arrives.
	 */
	private void fillDeeperChildren(final AddFileFolderTreeItem item) {
		String absolutePath = getFullPath(item);
		GWT.log("Absolute path: " + absolutePath);
		scfeService.getDeeperFileFolders(null, absolutePath, new AsyncCallback<List<FileFolderPath>>() {
			@Override
			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}

			@Override
			public void onSuccess(List<FileFolderPath> result) {
				addFileFolders(item, result);
			}
		});
	}

	/**
	 * The constructor does not call this, so the owner must call it before the tree shows
	 * anything.
	 */
	public void fillRootFolders() {
		scfeService.getRootFolders(new AsyncCallback<List<FileFolderPath>>() {
			@Override
			public void onFailure(Throwable caught) {
				Window.alert(caught.getMessage());
			}

			@Override
			public void onSuccess(List<FileFolderPath> result) {
				addFileFolders(null, result);
			}
		});
	}

	/**
	 * Walks up through getParentItem, prepending each node's path, with a separator only when that
	 * path does not already end in one. With separator "/" and nodes / > home > docs, the result
	 * grows as docs, home/docs, /home/docs. The walk is capped at 100000 levels.
	 */
	private String getFullPath(AddFileFolderTreeItem item) {
		String results = "";
		for (int i = 0; i < 100000; i++) {
			if (item.getPath().endsWith(config.getFileSeparator()) || results.isEmpty()) {
				results = item.getPath() + results;
			} else {
				results = item.getPath() + config.getFileSeparator() + results;
			}
			item = (AddFileFolderTreeItem) item.getParentItem();
			if (item == null) {
				GWT.log("Full path: " + results);
				return results;
			}
		}
		return results;
	}

	/**
	 * Fetches only when the single child is the placeholder; removing it first means reopening a
	 * loaded folder fetches nothing.
	 */
	protected void handleNodeOpening(OpenEvent<TreeItem> event) {
		AddFileFolderTreeItem item = (AddFileFolderTreeItem) event.getTarget();
		if (item.getChildCount() == 1 && ((AddFileFolderTreeItem) item.getChild(0)).getPath().equals(DUMMY_PATH)) {
			item.removeItems();
			fillDeeperChildren(item);
		}
	}

}
