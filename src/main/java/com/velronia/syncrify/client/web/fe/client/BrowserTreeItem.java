/*
 * A node of the browser tree, built in one of two ways. It is either a profile root showing only
 * the escaped profile name, or a file, folder or plugin entry with a checkbox and a label coloured
 * by comparison status. Checkbox changes and label clicks are passed on to the
 * FolderTreeEventHandler viewer.
 */
package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TreeItem;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;

public class BrowserTreeItem extends TreeItem {

	public enum TiNodeType {
		ntLeaf, ntRoot, ntTlf
	};

	private CheckBox checkbox;
	private FileFolderPath ffPath;
	private boolean checked;
	private HTML nodeLabel;
	private FolderTreeEventHandler viewer;
	private TiNodeType nodeType;

	/**
	 * isTLF marks the node ntTlf; otherwise it is ntLeaf.
	 */
	public BrowserTreeItem(FolderTreeEventHandler viewer, FileFolderPath ffPath, boolean checked, boolean isTLF) {
		this.ffPath = ffPath;
		this.checked = checked;
		this.viewer = viewer;
		if (isTLF)
			nodeType = TiNodeType.ntTlf;
		else
			nodeType = TiNodeType.ntLeaf;
		createContainer();
	}

	/**
	 * This constructor leaves ffPath and checkbox null; isSelected, equals and toString read them,
	 * so those methods apply to items built by the other constructor.
	 */
	public BrowserTreeItem(FolderTreeEventHandler viewer, String profileName) {
		this.checked = true;
		this.nodeType = TiNodeType.ntRoot;
		this.viewer = viewer;
		createProfileNameItem(profileName);
	}

	private void checkBoxClicked(boolean selected) {
		if (viewer != null)
			viewer.checkBoxClicked(this, selected);
		else
			GWT.log("Viewer is null, why?");
	}

	/**
	 * The icon is a file by default and is replaced for folders and plugins.
	 */
	protected void createContainer() {
		String fType = "<span style='color: #0799ba' class='glyphicon glyphicon-file'></span> ";
		if (ffPath.getType() == FileFolderPath.FFType.fftFolder) {
			fType = "<span style='color: #fac341' class='glyphicon glyphicon-folder-open'></span> ";
		} else if (ffPath.getType() == FileFolderPath.FFType.fftPlugin) {
			fType = "<span class='glyphicons glyphicons-electrical-plug'></span> ";
		}

		// Color the label according to the comparison status
		String colorPrefix = "";
		String colorSuffix = "";
		// Modified entries are red, entries missing on the client green and entries missing on the
		// server blue; any other status keeps the default colour.
		if (ffPath.getComparisonStatus() == FileFolderPath.CS_MODIFIED) {
			colorPrefix = "<span style='color:#FF0000'>";
			colorSuffix = "</span>";
		} else if (ffPath.getComparisonStatus() == FileFolderPath.CS_NOT_FOUND_ON_CLIENT) {
			colorPrefix = "<span style='color:#0c8f00'>";
			colorSuffix = "</span>";
		} else if (ffPath.getComparisonStatus() == FileFolderPath.CS_NOT_FOUND_ON_SERVER) {
			colorPrefix = "<span style='color:#003dcc'>";
			colorSuffix = "</span>";
		}

		String lblStr = "&nbsp;&nbsp;" + fType + "&nbsp;" + colorPrefix + SafeHtmlUtils.htmlEscape(ffPath.getPath()) + colorSuffix;

		// The second argument makes the label HTML. setValue without firing events does not reach
		// the handler below, so only later changes call checkBoxClicked.
		checkbox = new CheckBox("", true);
		checkbox.setValue(checked);
		checkbox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				checkBoxClicked(event.getValue());
			}
		});

		nodeLabel = new HTML(lblStr);
		nodeLabel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				nodeLabelClicked(event);
			}
		});

		DockPanel fp = new DockPanel();
		fp.add(checkbox, DockPanel.WEST);
		fp.add(nodeLabel, DockPanel.CENTER);

		setWidget(fp);
	}

	protected void createProfileNameItem(String profileName) {
		String fType = "<span class='glyphicon glyphicon-transfer'></span> &nbsp; " + SafeHtmlUtils.htmlEscape(profileName);
		HTML lblStr = new HTML(fType);
		setWidget(lblStr);
	}

	/**
	 * Two items are equal when their path text matches, whatever their parents.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BrowserTreeItem) {
			BrowserTreeItem other = (BrowserTreeItem) obj;
			return other.ffPath.getPath().equals(ffPath.getPath());
		}
		return false;
	}

	public FileFolderPath getFileFolderPath() {
		return ffPath;
	}

	public TiNodeType getNodeType() {
		return nodeType;
	}

	/**
	 * Returns the checkbox state rather than the tree's own selection.
	 */
	@Override
	public boolean isSelected() {
		return checkbox.getValue();
	}

	protected void nodeLabelClicked(ClickEvent event) {
		if (viewer != null)
			viewer.nodeLabelClicked(this);
		else
			GWT.log("Viewer is null when label was clicked. Weird");
	}

	@Override
	public String toString() {
		return ffPath.getPath();
	}

}
