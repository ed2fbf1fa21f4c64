package com.velronia.syncrify.client.web.fe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TreeItem;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.util.ArrayList;
import java.util.List;

public class SyncrifyClientFE implements EntryPoint, FolderTreeEventHandler, TopLevelFolderAddedHandler, DialogEventHandler {

	static final String DUMMY_PATH = "Loading...";
    TextBox activePath;

    MenuItem addFileFolder;
    Button addTlfObject;

	MenuItem backupEntireProfile;
	MenuItem backupSelectedFolder;
    MenuItem blockDiff;
    Button btnSave;

    ScfeConfigHolder config;
    MenuItem deleteProfile;

    MenuItem excludedFileFolders;
    MenuItem explore;
    HTML fileDetails;
    MenuItem fileDiffReport;
    BrowserTree fileFolderTree;
    boolean fullInterface = true;

	int jumpIteration;
    BrowserTreeItem lastSelectedTreeItem;
	int lastTextIndexForFileBrowser = 0;
    MenuItem modifyPlugin;
    MenuBar newPlugin;
	MenuItem newPluginParent;		// This is the top level element for the "New Plugin" menu item
    List<String> pluginList = new ArrayList<String>();
    MenuBar pluginMenuBar;
    MenuItem pluginRoot;
	PopupPanel popupMenu;
    BrowserTreeItem profileRootNode;
	boolean refreshNeeded = false;
    MenuItem removeSelectedTlf;
    MenuItem restoreEntireProfile;
	MenuItem restorePreviousVersion;
	MenuItem restoreSelectedFile;
	MenuItem restoreSelectedFolder;
	MenuItem restoreSelectedPlugin;
    private final ScfeServiceAsync scfeService = GWT.create(ScfeService.class);
    MenuItem selectionFilter;

    
	/**
	 * Adds a specified path to the tree
	 * @param parentNode	TreeItem to which were are adding a folder/file ("folder" from hereon); 
	 * 	  					specify null, if adding a top level folder
	 * @param path			Path of the folder
	 * @param checked		Specifies is the folder candidate for backup
	 * @return				Reference to the newly created entry
	 */
	private BrowserTreeItem addAFolder(TreeItem parentNode, FileFolderPath path, boolean checked, boolean isTlf) {
		BrowserTreeItem tItem = new BrowserTreeItem(this, path, checked, isTlf);
		
		// A null parent puts the item at the tree's top level.
		if (parentNode != null)
			parentNode.addItem(tItem);
		else 
			fileFolderTree.addItem(tItem);

		return tItem;
	}
    
	protected void addANewPlugin(final int pk) {
		scfeService.addPlugin(pk, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(final String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

    protected void addNewFileFolderToProfile() {

    	AddFileFolderDialog dlg = new AddFileFolderDialog(this, config, scfeService,
    			config.getMenuItem("BTN_CANCEL"),
    			config.getMenuItem("BTN_ADD_SCHED"));
    	dlg.setGlassEnabled(true);
    	dlg.setAnimationEnabled(true);
    	dlg.center();
    	dlg.fillRootFolders();;
    	dlg.show();
	}

    private BrowserTreeItem addRootNode() {
		BrowserTreeItem tItem = new BrowserTreeItem(this, config.getProfileName());
		fileFolderTree.addItem(tItem);
		return tItem;
	}

	protected void assignCaptionToButton() {
		if (fullInterface)
			addTlfObject.setText(config.getMenuItem("PPM_ADD_FILE_FOLDER"));
	}

	protected void browseButtonClicked(int index) {
		lastTextIndexForFileBrowser = index;
    	AddFileFolderDialog dlg = new AddFileFolderDialog(this, config, scfeService,
    			config.getMenuItem("BTN_CANCEL"),
    			config.getMenuItem("BTN_OK"));
    	dlg.setGlassEnabled(true);
    	dlg.setAnimationEnabled(true);
    	dlg.center();
    	dlg.fillRootFolders();;
    	dlg.show();
	}

    /*
     * (non-Javadoc)
     * @see com.velronia.syncrify.client.web.fe.client.FolderTreeEventHandler#checkBoxClicked(com.velronia.syncrify.client.web.fe.client.BrowserTreeItem, boolean)
     */
	public void checkBoxClicked(final BrowserTreeItem item, final boolean selected) {
		
		final String tlfPath = getTlfPath(item).getPath();
		final String deeperPath = getFullPath(item);
		
		scfeService.modifyExcludedObject(selected, tlfPath, deeperPath, new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(Void result) {
				// A newly included folder gets a placeholder so it can be expanded. An excluded
				// entry loses all children.
				if (selected) {
					if (item.getFileFolderPath().getType() == FileFolderPath.FFType.fftFolder)
						addAFolder(item, SyncrifyClientFE.this.getDummyChild(), false, false);
				} else {
					item.removeItems();
				}
				enableSaveButton(true);
			}
		});
	}
    
	protected void collapseAll() {
		collapseChildren(profileRootNode, 1);
	}

	/**
	 * Recurses through this TreeItem and all of its children and closes all branches.
	 * @param item Item to close, 
	 * @param depth Depth of current item. Must be set to 1 when calling the first time.
	 */
	protected void collapseChildren(TreeItem item, int depth) {
		// Nodes down to depth 5 are closed, counting the root as 1; deeper nodes keep their state.
		// setState(false, false) fires no events, so collapsing never triggers a fetch.
		if (depth > 4)
			return;
		for (int i=0; i< item.getChildCount(); i++) {
			collapseChildren(item.getChild(i), depth + 1);
			item.getChild(i).setState(false, false);
		}
		item.setState(false, false);
	}
	
	/**
	 * Adds the button which is used for adding a file/folder to the profile
	 */
    private void createAddButton() {
    	addTlfObject = new Button("Add");
    	addTlfObject.addClickHandler(new ClickHandler() {
    		public void onClick(ClickEvent event) {
    			addNewFileFolderToProfile();
    		}
    	});

    	RootPanel bPanel = RootPanel.get("addButtonHolder");
    	if (bPanel != null)
    		bPanel.add(addTlfObject);
    }
   
	/**
	 * Construct the File Browser icons/buttons (making them ajaxified)
	 */
    private void createFileBrowser() {
    	
    	// The ids must run from btnAjaxBrowser_1 upward without gaps. Scanning stops at the first
    	// missing id, and at most 10 are wired.
    	for (int i=1; i <= 10; i++) {
    		RootPanel btnRoot = RootPanel.get("btnAjaxBrowser_" + i);

    		if (btnRoot == null)
    			return;

    		Button aButton = new Button("<span class='glyphicon glyphicon-search'> </span>");

        	final int btnIndex = i;
        	
        	aButton.addClickHandler(new ClickHandler() {
        		public void onClick(ClickEvent event) {
        			browseButtonClicked(btnIndex);
        		}
        	});

        	btnRoot.add(aButton);
    	
    	}

    }

	/**
	 * This function creates the TREE that contains the file/folder specifications
	 * and the relevant GUI around that tree.
	 */
	private void createFullTreeInterface() {
    	
        fullInterface = true;
        
    	RootPanel rootFolderTree = RootPanel.get("fileFolderTree");
    	
    	// Without a "fileFolderTree" element the page gets only the browse buttons.
    	// fullInterface=false then stops tree filling and the Add caption, because those widgets
    	// are never created.
    	if (rootFolderTree == null) {
    		fullInterface = false;
    		createFileBrowser();
    		return;
    	}

    	fileFolderTree = new BrowserTree();
    	fileDetails = new HTML("<h3></h3>");
    

    	fileFolderTree.sinkEvents(Event.ONCONTEXTMENU);
    	fileFolderTree.setScrollOnSelectEnabled(true);
    	fileFolderTree.addHandler(new ContextMenuHandler() {
			public void onContextMenu(ContextMenuEvent event) {
				// Suppresses the browser's own menu and keeps the event from reaching enclosing
				// handlers.
				event.preventDefault();
				event.stopPropagation();
				createPopupMenu().setPopupPosition(event.getNativeEvent().getClientX(), 
						event.getNativeEvent().getClientY());
				// Visibility is adjusted after positioning and before showing, for the current
				// selection.
				popupMenuAboutToOpen();
				createPopupMenu().show();
			}
		}, ContextMenuEvent.getType());
    	
    	ScrollPanel treeScroll = new ScrollPanel(fileFolderTree);
    	treeScroll.setStyleName("fileFolderContainer");
		rootFolderTree.add(treeScroll);

		ScrollPanel infoScroll = new ScrollPanel(fileDetails);
		infoScroll.setStyleName("fileInfoBlock");
		// When the tree element is present, the page must also provide "fileDetails".
		RootPanel.get("fileDetails").add(infoScroll);
		
		createPathHolder();

		createAddButton();
		
		enableSaveButton(false);
		
		
		fileFolderTree.addOpenHandler(new OpenHandler<TreeItem>() {
			public void onOpen(OpenEvent<TreeItem> event) {
				handleTreeNodeOpened(event);
			}
		});		
    }
	
	private void createPathHolder() {
		activePath = new TextBox();
		activePath.setStyleName("form-control");

		RootPanel pPanel = RootPanel.get("pathHolder");
    	if (pPanel != null)
    		pPanel.add(activePath);

    	activePath.addKeyUpHandler(new KeyUpHandler() {
    		public void onKeyUp(KeyUpEvent event) {
    			if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
    				jumpToAFolder();
    			}
    		}
    	});

	}
	 
	/**
	 * The menu is built once on first use, and its captions come from config, so config must be
	 * loaded before the first right-click.
	 */
	private PopupPanel createPopupMenu() {
		if (this.popupMenu != null)
			return this.popupMenu;
		
		popupMenu = new DecoratedPopupPanel(true, true);

		this.explore = new MenuItem("<span class='glyphicon glyphicon-search'></span> " + config.getMenuItem("MENU_EXPLORE"),
				true, new Command() {
					public void execute() {
						explorePath();
						popupMenu.hide();
					}

					private void explorePath() {
						BrowserTreeItem selected = getSelectedTreeItem();
						final String tlfPath = getTlfPath(selected).getPath();
						final String deeperPath = getFullPath(selected);
						
						scfeService.explore(tlfPath, deeperPath, new AsyncCallback<Void>() {
							public void onFailure(Throwable caught) {
								SyncrifyClientFE.this.showError(caught.getMessage());
							}
							public void onSuccess(Void result) {

							}
						});
					}
				});

		this.addFileFolder = new MenuItem("<span class='glyphicon glyphicon-folder-close'></span> " + config.getMenuItem("PPM_ADD_FILE_FOLDER"),
				true, new Command() {
					public void execute() {
						addNewFileFolderToProfile();
						popupMenu.hide();
					}
				});

		selectionFilter = new MenuItem("<span class='glyphicon glyphicon-filter'></span> " + config.getMenuItem("PPM_SELECTION_FILTER"),
				true, new Command() {
				public void execute() {
					displaySelectionFilter();
					popupMenu.hide();
				}
		});

		
		this.backupSelectedFolder = new MenuItem("<span class='glyphicon glyphicon-log-out'></span> " + config.getMenuItem("PPM_RESTORE_SELECTED_FOLDER"),
				true, new Command() {
			public void execute() {
				submitRequestForBackupRestore(false, true, false);		// not entire, is backup, items files)
				popupMenu.hide();
			}
		});

		this.backupEntireProfile = new MenuItem("<span class='glyphicon glyphicon-expand'></span> " + config.getMenuItem("PPM_RUN_BACKUP"),
				true, new Command() {
			public void execute() {
				submitRequestForBackupRestore(true, true, false);	// entire profile, is backup, items files
				popupMenu.hide();
			}
		});

		
		this.restoreSelectedFolder = new MenuItem("<span class='glyphicon glyphicon-log-out'></span> " + config.getMenuItem("PPM_RESTORE_SELECTED_FOLDER"),
			true, new Command() {
				public void execute() {
					submitRequestForBackupRestore(false, false, false);		// not entire, is restore, items files)
					popupMenu.hide();
				}
		});

		this.restoreSelectedPlugin = new MenuItem("<span class='glyphicon glyphicon-open'></span> " + config.getMenuItem("PPM_RESTORE_SELECTED_PLUGIN"),
				true, new Command() {
					public void execute() {
						submitRequestForRestorePlugin();
						popupMenu.hide();
					}
			});

		this.restoreSelectedFile = new MenuItem("<span class='glyphicon glyphicon-save'></span> " + config.getMenuItem("PPM_RESTORE_SELECTED_FILE"),
				true, new Command() {
			public void execute() {
				submitRequestForBackupRestore(false, false, true);	// not entire, is restore, its file
				popupMenu.hide();
			}
		});

		this.restorePreviousVersion = new MenuItem("<span class='glyphicon glyphicon-transfer'></span> " + config.getMenuItem("PPM_RESTORE_PREVIOUS_VERSION"),
				true, new Command() {
			public void execute() {
				submitRequestForRestorePreviousVersion();
				popupMenu.hide();
			}
		});

		this.restoreEntireProfile = new MenuItem("<span class='glyphicon glyphicon-expand'></span> " + config.getMenuItem("PPM_RUN_BACKUP"),
				true, new Command() {
			public void execute() {
				submitRequestForBackupRestore(true, false, false);		// entire profile, is restore, its not a file
				popupMenu.hide();
			}
		});
		
		this.fileDiffReport = new MenuItem("<span class='glyphicon glyphicon-indent-left'></span> " + config.getMenuItem("PPM_FILE_DIFF_REPORT"),
				true, new Command() {
			public void execute() {
				runFileDiffReport();
				popupMenu.hide();
			}
		});

		this.blockDiff = new MenuItem("<span class='glyphicon glyphicon-tasks'></span> " + config.getMenuItem("PPM_BLOCK_DIFF"),
				true, new Command() {
			public void execute() {
				runBlockDiff();
				popupMenu.hide();
			}
		});
		
		this.deleteProfile = new MenuItem("<span class='glyphicon glyphicon-trash'></span> " + config.getMenuItem("PPM_DELETE_PROFILE"),
				true, new Command() {
			public void execute() {
				deleteCurrentProfile();
				popupMenu.hide();
			}
		});
		
		this.excludedFileFolders= new MenuItem("<span class='glyphicon glyphicon-floppy-remove'></span> " + config.getMenuItem("LBL_EXCLUDED_FILES_FOLDERS"),
				true, new Command() {
			public void execute() {
				displayExcludedFileFolders();
				popupMenu.hide();
			}
		});

		newPlugin = new MenuBar(true);
		newPlugin.setAnimationEnabled(true);
		newPlugin.setAutoOpen(true);
		
		
		int index = 0;
		
		for (final String onePlugin : config.getAvailablePlugin()) {
			// Each plugin item sends its position in config.getAvailablePlugin(), so the third
			// plugin sends 2. The final copy gives each command its own value.
			final int pk = index;
			
			MenuItem onePluginMenu = new MenuItem(onePlugin, true, new Command() {

				public void execute() {
					addANewPlugin(pk);
				}
				
			});
			newPlugin.addItem(onePluginMenu);
			index++;
		}

		this.modifyPlugin = new MenuItem("<span class='glyphicon glyphicon-cog'></span> " + config.getMenuItem("BTN_MODIFY_SCHED"),
				true, new Command() {
			public void execute() {
				modifySelectedPlugin();
				popupMenu.hide();
			}
		});

		this.removeSelectedTlf = new MenuItem("<span class='glyphicon glyphicon-remove'></span> " + config.getMenuItem("PPM_REMOVE_SELECTED_ENTRY"),
				true, new Command() {
			public void execute() {
				removeSelectedTlf();
				popupMenu.hide();
			}
		});

		final MenuBar popupMenuBar = new MenuBar(true);
		popupMenuBar.setAnimationEnabled(true);
		popupMenuBar.setAutoOpen(true);

		final MenuBar backupMenuBar = new MenuBar(true);
		backupMenuBar.setAnimationEnabled(true);
		backupMenuBar.setAutoOpen(true);

		final MenuBar restoreMenuBar = new MenuBar(true);
		restoreMenuBar.setAnimationEnabled(true);
		restoreMenuBar.setAutoOpen(true);
		
		this.pluginMenuBar = new MenuBar(true);
		pluginMenuBar.setAnimationEnabled(true);
		pluginMenuBar.setAutoOpen(true);
		newPluginParent = pluginMenuBar.addItem("<span class='glyphicon glyphicon-asterisk'></span> " + config.getMenuItem("PPM_NEW"), true, newPlugin);
		pluginMenuBar.addItem(modifyPlugin);
		
		backupMenuBar.addItem(backupSelectedFolder);
		backupMenuBar.addItem(backupEntireProfile);
		
		restoreMenuBar.addItem(restoreSelectedFolder);
		restoreMenuBar.addItem(restoreSelectedFile);
		restoreMenuBar.addItem(restoreSelectedPlugin);
		restoreMenuBar.addItem(restorePreviousVersion);		
		restoreMenuBar.addItem(restoreEntireProfile);

		popupMenuBar.addItem(explore);
		popupMenuBar.addItem(addFileFolder);
		popupMenuBar.addSeparator();
		
		popupMenuBar.addItem(this.selectionFilter);
		popupMenuBar.addItem(this.fileDiffReport);
		if (config.isBlockDiffSupported())
			popupMenuBar.addItem(this.blockDiff);

		this.pluginRoot = popupMenuBar.addItem("<span class='glyphicon glyphicon-object-align-bottom'></span> " + config.getMenuItem("MENU_PLUGINS"), true, pluginMenuBar);
		

		popupMenuBar.addSeparator();
		
		popupMenuBar.addItem("<span class='glyphicon glyphicon-menu-right'></span> " + config.getMenuItem("BTN_BACKUP"), true, backupMenuBar);
		popupMenuBar.addItem("<span class='glyphicon glyphicon-menu-left'></span> " + config.getMenuItem("BTN_RESTORE"), true, restoreMenuBar);

		popupMenuBar.addSeparator();
		popupMenuBar.addItem(this.excludedFileFolders);
		popupMenuBar.addItem(this.removeSelectedTlf);
		popupMenuBar.addItem(this.deleteProfile);
		
		// Set the popup menu to contain this menu bar
		popupMenu.setWidget(popupMenuBar);
		
		return popupMenu;
	}

	protected void deleteCurrentProfile() {
		scfeService.deleteCurrentProfile(new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.syncrify.client.web.fe.client.DialogEventHandler#dialogClosed(int)
	 */
	public void dialogClosed(int dialogId) {
		// Removals in the excluded-files dialog only set refreshNeeded, so the tree is rebuilt
		// once when the dialog closes.
		if (dialogId == DLG_ID_EXCLUDED_FILE_FOLDERS && refreshNeeded) {
			refreshTree();
		}
		
	}

    protected void displayExcludedFileFolders() {
		BrowserTreeItem selected = getSelectedTreeItem();
		
		// With no selection or with the root selected, null is sent as the top-level path.
		String tlfPath = null;
		if (selected != null && selected != profileRootNode)
			tlfPath = getTlfPath(selected).getPath();
		
		scfeService.getExcludedFileHolders(tlfPath, new AsyncCallback<List<ExcludedFileHolderFE>>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(List<ExcludedFileHolderFE> result) {
				SyncrifyClientFE.this.displayExcludedFileFolders(result);
			}
		});
	}


	protected void displayExcludedFileFolders(
			List<ExcludedFileHolderFE> holders) {
		
		// A null or empty list opens no dialog.
		if (holders == null || holders.size() == 0)
			return;
		
		ExcludedFileDialog dlg = new ExcludedFileDialog(this, config, holders);
		
		dlg.setGlassEnabled(true);
		dlg.setAnimationEnabled(true);
		dlg.center();
		dlg.show();

	}

	protected void displaySelectionFilter() {
		BrowserTreeItem selected = getSelectedTreeItem();
		String tlfPath = getTlfPath(selected).getPath();
		scfeService.getSelectionFilter(tlfPath, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.openSelectionFilterDialog(result);
			}
		});
		
	}

    public void enableSaveButton(boolean enabled) {
	    // This reads the page element with id "btnSave", not the btnSave field, and does nothing
	    // when that element is absent.
	    Element element = DOM.getElementById("btnSave");
	    if (element != null) {
	    	if (enabled) 
	    		element.removeAttribute("disabled");
	    	else
	    		element.setAttribute("disabled", "disabled");
	    }
    }

	/**
	 * Initial launch of the application, connects to the server and gets the config
	 */
	private void fetchConfig() {

		scfeService.getConfig(new AsyncCallback<ScfeConfigHolder>() {
			public void onFailure(Throwable caught) {
				Window.alert("Unable to pull config. Error: " + caught);
			}

			public void onSuccess(ScfeConfigHolder result) {
				if (result != null) {
					// config is stored before fetchTlf and assignCaptionToButton, because both
					// read it.
					SyncrifyClientFE.this.config = result;
					fetchTlf();
					assignCaptionToButton();
				} else {
					Window.alert("Unable to pull config. It is null.");
				}
			}
		});

	}

	/**
	 * This function assists with the jump functionality.
	 * 
	 * When user types in a folder that may be deep in the tree that has
	 * not been fetched in the tree yet, this is what we do, recursively.
	 * 
	 * If a folder is not found, it returns the parent in which it was not found.
	 * 
	 * @param parentNode	The parent node in which we are hunting. 
	 * @param path			The folders that we are looking for.
	 * @param startingIndex	Index in the list (named path), that we are looking for in this iteration
	 *                      When we start this search it should be pointing to index 0.
	 * @param indexFound 	A StringBuffer to which the index of the first non-matching folder is appended
	 * @return				Returns the node which contains the next folder.
	 * 
	 */
	protected TreeItem fetchFirstAvailableNode(TreeItem parentNode, List<String> path, int startingIndex, StringBuffer indexFound) {

		// The top call needs a non-empty path, or it returns null and appends nothing. Deeper
		// calls never reach this, because the match branch stops at the last segment.
		if (startingIndex >= path.size()) {
			return null;
		}

		
		final String oneCandidate = path.get(startingIndex);

		for (int i=0; i< parentNode.getChildCount(); i++) {
			final BrowserTreeItem child = (BrowserTreeItem) parentNode.getChild(i);
			final String nodeText = child.getFileFolderPath().getPath();
			// Unlike searchForAnItem, this ignores case, so a typed "c:\data" still finds
			// "C:\Data".
			if (nodeText.equalsIgnoreCase(oneCandidate)) {
				
				// match!
				if (startingIndex + 1 == path.size()) {
					// We found the ultimate!
					return parentNode.getChild(i);	
				} else {
					// We have more work to do (keep digging deeper)
					return fetchFirstAvailableNode(parentNode.getChild(i), path, startingIndex + 1, indexFound);
				}
				
			}
		}

		// if we end up here, it means search term not found among the loaded nodes
		indexFound.append(startingIndex); 
		return parentNode;
	}

	/** 
	 * This function gets the 'children' for a specific Folder (TreeItem) and 
	 * then find the next folder in the given path (foldersInMemory) and 
	 * repeats. 
	 * @param firstValidNode	Contains the first node that is in memory (download children in)
	 * @param foldersInMemory	All the folders user wants to locate (those he typed printed in the path)
	 * @param startingIndex		Index at which we need to continue looking for
	 */
	 
	private void fetchMissingFolders(TreeItem firstValidNode, final List<String> foldersInMemory, final int startingIndex) {
		
		if (firstValidNode == null)
		    return;
		
		final BrowserTreeItem selected = (BrowserTreeItem) firstValidNode;
		
		if (selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftFile)
			return;

		if (startingIndex >= foldersInMemory.size()) 
		    return;
		
		final String tlfPath = getTlfPath(selected).getPath();
		final String deeperPath = getFullPath(selected);
		scfeService.getDeeperFileFolders(tlfPath, deeperPath, new AsyncCallback<List<FileFolderPath>>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(final List<FileFolderPath> result) {
				
				if (result == null || result.size() == 0)
				    return;
				
				// Children are fetched and searched only while this node still holds just the
				// placeholder. If its children were already loaded, the jump ends here.
				if (isChildDummy(selected)) {
			    	selected.removeItems();
			    	fillIncomingFileFoldersFromServer(selected, result);

					for (int i=0; i< selected.getChildCount(); i++) {
						final BrowserTreeItem aChild = (BrowserTreeItem) selected.getChild(i);
						String foundFolderName = aChild.getFileFolderPath().getPath();
						if (foundFolderName.equalsIgnoreCase(foldersInMemory.get(startingIndex))) {
							fileFolderTree.setSelectedItem(aChild);
					    	fileFolderTree.ensureSelectedItemVisible();
					    	// The recursion stops at a file, at the end of the typed path, or when
					    	// the server returns no children.
					    	fetchMissingFolders(aChild, foldersInMemory, startingIndex + 1);
						}
					}
			    	
			    }
			}
		});		

	}

	private void fetchTlf() {
		
		scfeService.getTopLevelFolders(new AsyncCallback<List<TLFPath>>() {
			public void onFailure(Throwable caught) {
				Window.alert("Unable to pull top-level folders. " + caught.getMessage());
			}

			public void onSuccess(List<TLFPath> result) {
				fillTopLevelFolders(result);
			}
		});

	}

	final void fetchUrl(final String url) {
		// replace() swaps the current history entry, so Back does not return to this page.
		Window.Location.replace(url);
	}
	
	private void fillIncomingFileFoldersFromServer(BrowserTreeItem selected,
			List<FileFolderPath> result) {
		if (result != null) {
    		for (FileFolderPath onePath : result) {
    			final BrowserTreeItem newNode = addAFolder(selected, onePath, onePath.isChecked(), false);
    			if (onePath.getType() == FileFolderPath.FFType.fftFolder) 
    				addAFolder(newNode, getDummyChild(), false, false);
    			// An unchecked entry loses its placeholder, so it cannot be expanded.
    			if (!onePath.isChecked()) 
    				newNode.removeItems();
    		}
    	}
		// The wait message is cleared even when the result is null.
		showProcessing(false);
	}

	private void fillTopLevelFolders(List<TLFPath> result) {
		if (!fullInterface)
			return;
		
		profileRootNode = addRootNode();
		for(TLFPath path : result) {
			BrowserTreeItem oneNode = addAFolder(profileRootNode, path, path.isChecked(), true);

			if (oneNode.getFileFolderPath().getType() == FileFolderPath.FFType.fftFolder)
				addAFolder(oneNode, getDummyChild(), false, false);
		}
		// Opening the root without events avoids an OpenHandler call for it.
		profileRootNode.setState(true, false);
	}

	/************************************************************************************
	 * Everything else 
	 */

	/**
	 * This creates a "temporary" child which does simple 
	 * but crucial function of an extra "level" to an entry
	 * so it shows up as a parent (aka folder). It is replaced
	 * with the real children once they are fetched from the server.
	 * 
	 * @return Returns a TLFPath object representing the "dummy" child
	 */
	private TLFPath getDummyChild() {
		return new TLFPath(DUMMY_PATH, "", true);
	}

	/**
	 * Fetches and displays the summary of the selected file or folder.
	 * @param selected
	 */
	private void getFolderSummary(BrowserTreeItem selected) {

		final String tlfPath = getTlfPath(selected).getPath();
		final String deeperPath = getFullPath(selected);
		final boolean itsAFile = selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftFile;
		
		scfeService.getFolderSummary(tlfPath, deeperPath, itsAFile, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				// Null or blank results are replaced so the panel does not keep the wait message.
				if (result == null)
					result = "Result is null";
				else if (result.trim().isEmpty())
					result = "Result is an empty string :-(";
				SyncrifyClientFE.this.fileDetails.setHTML(result);
			}
		});
	}

	/**
	 * Joins the names from the top-level folder down to the item. For example "C:\Data", "Docs"
	 * and "a.txt" give "C:\Data\Docs\a.txt". The separator comes from config, with a backslash
	 * before config has arrived.
	 */
	private String getFullPath(BrowserTreeItem item) {
		String results="";
		
		// The walk is capped at 100000 levels.
		for (int i=0; i< 100000; i++ ){
			if (item.getNodeType() == BrowserTreeItem.TiNodeType.ntTlf) {
				if (results.length() > 0) {
					results = item.getFileFolderPath().getPath() + (config == null ? "\\" : config.getFileSeparator()) + results;
				} else {
					results = item.getFileFolderPath().getPath() + results;
				}
				break;
			} else {
				String currentPath = item.getFileFolderPath().getPath();
				item = (BrowserTreeItem) item.getParentItem();
				if (results.length() > 0) {
					results = currentPath + (config == null ? "\\" : config.getFileSeparator()) + results;
				} else {
					results = currentPath;
				}
			}
		}
		
		return results;
	}


	private void getPluginSummary(BrowserTreeItem selected) {
		String pluginName = selected.getFileFolderPath().getPath();
		
		scfeService.getPluginSummary(pluginName, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				if (result == null)
					result = "Result is null";
				else if (result.trim().isEmpty())
					result = "Result is an empty string :-(";
				SyncrifyClientFE.this.fileDetails.setHTML(result);
			}
		});
	}

	private BrowserTreeItem getSelectedTreeItem() {
		return (BrowserTreeItem) fileFolderTree.getSelectedItem();
	}

	/**
	 * Walks up to the nearest top-level folder node. It returns null only if none is found within
	 * 100000 levels.
	 */
	private FileFolderPath getTlfPath(BrowserTreeItem item) {
		for (int i=0; i< 100000; i++ ){
			if (item.getNodeType() == BrowserTreeItem.TiNodeType.ntTlf) {
				return item.getFileFolderPath();
			} else {
				item = (BrowserTreeItem) item.getParentItem();
			}
		}
			
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.syncrify.client.web.fe.client.DialogEventHandler#handleDlgEvent(int, int, java.lang.Object)
	 */
	public boolean handleDlgEvent(int dialogId, int eventId, Object payload) {
		if (dialogId == DLG_ID_EXCLUDED_FILE_FOLDERS) {
			handleExcludedFilesModified(payload);
		} else if (dialogId == DLG_ID_SELECTION_FILTER) {
			handleSelectionFilterModified(payload);
		}
		// Every event is reported as handled, including unknown dialog ids.
		return true;
	}

	private void handleExcludedFilesModified(Object payload) {
		ExcludedFileHolderFE fHolder = (ExcludedFileHolderFE) payload;
		scfeService.removeExcludedObject(fHolder.getServerPath(), fHolder.getLocalPath(), new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(Void result) {
				refreshNeeded = true;
				enableSaveButton(true);
			}
		});
		
	}

	private void handleSelectionFilterModified(Object payload) {
		final String value = payload.toString();
		BrowserTreeItem selected = getSelectedTreeItem();
		final String tlfPath = getTlfPath(selected).getPath();
		scfeService.setSelectionFilter(tlfPath, value, new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(Void result) {
				enableSaveButton(true);
			}
		});
	}

    /**
     * This method deals with all the opening of the tree
     * (aka pulling data from server)
     * @param event Tree Event for which this is called back
     */
	private void handleTreeNodeOpened(OpenEvent<TreeItem> event) {
	    // Not every item needs an expansion, there may already
	    // be a deeper level in which case, we move on.
	    
	    final BrowserTreeItem selected = (BrowserTreeItem) event.getTarget();
	    
	    // The placeholder is removed before the request. While the request is pending the node has
	    // no children, so isChildDummy is false and a second open does not fetch again.
	    if (isChildDummy(selected)) {
	    	selected.removeItems();
	    	
			showProcessing(true);
	
			final String tlfPath = getTlfPath(selected).getPath();
			final String deeperPath = getFullPath(selected);
			activePath.setText(deeperPath);
			
			scfeService.getDeeperFileFolders(tlfPath, deeperPath, new AsyncCallback<List<FileFolderPath>>() {
				public void onFailure(Throwable caught) {
					SyncrifyClientFE.this.showError(caught.getMessage());
				}

				public void onSuccess(final List<FileFolderPath> result) {
					fillIncomingFileFoldersFromServer(selected, result);
				}
			});		
	    }
	}

	private void handleTreeNodeSelected(BrowserTreeItem selected) {
		// Clicking the item that is already selected does nothing, which avoids repeating the
		// summary request.
		if (lastSelectedTreeItem == null) {
			lastSelectedTreeItem = selected;
		} else if (lastSelectedTreeItem.equals(selected)) {
			return;
		} else {
			lastSelectedTreeItem = selected;
		}
		
		showProcessing(true);

		if (selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftPlugin) 
			getPluginSummary(selected);
		else
			getFolderSummary(selected);

		activePath.setText(getFullPath(selected));

	}


	/**
	 * A node counts as unexpanded only when its single child is the placeholder.
	 */
	private boolean isChildDummy(BrowserTreeItem item) {
		if (item.getChildCount() == 1) {
			// A new placeholder is never the same instance as the tree's child, so the two are
			// matched by their text.
			return item.getChild(0).toString().equals(getDummyChild().toString());
		}
		return false;
	}

	protected void jumpToAFolder() {

		String desiredPath = activePath.getText();
		
		// Empty or blank input is ignored.
		if (desiredPath == null || desiredPath.trim().length() == 0)
			return;
		
		List<String> foldersInMemory = parsePathToFolders(desiredPath);
		
		// jumpIteration holds the segment count of the last typed path.
		jumpIteration = foldersInMemory.size(); 
		
		if (foldersInMemory.size() == 0)
			return;

		// Collapsing first leaves open only the branch the selection opens.
		collapseAll();
		
		// Lets get to the very bottom of what we have locally
		TreeItem selectedCandidate = searchForAnItem(profileRootNode, foldersInMemory, 0);
		
		// An exact match of the whole path is selected directly, with no server calls.
		if (selectedCandidate != null) {
			fileFolderTree.setSelectedItem(selectedCandidate);
			selectedCandidate.setSelected(true);
			fileFolderTree.ensureSelectedItemVisible();
		} else  {
			// The buffer stays empty when every segment matched; otherwise it holds the index of
			// the first segment not in the tree.
			StringBuffer indexFound = new StringBuffer();
			TreeItem firstValidNode = fetchFirstAvailableNode(profileRootNode, foldersInMemory, 0, indexFound);
			// An empty buffer means the case-insensitive pass matched every segment.
			if (indexFound.length() == 0) {
				// The whole path was found when ignoring case; select it directly
				if (firstValidNode != null) {
					fileFolderTree.setSelectedItem(firstValidNode);
					firstValidNode.setSelected(true);
					fileFolderTree.ensureSelectedItemVisible();
				}
				return;
			}
			// Loading resumes at the deepest loaded node, beginning with the first missing
			// segment.
			fetchMissingFolders(firstValidNode, foldersInMemory, Integer.parseInt(indexFound.toString()));
		}
		
		
	}

	protected void modifySelectedPlugin() {
		final BrowserTreeItem selected = getSelectedTreeItem();
		scfeService.modifyPlugin(selected.getFileFolderPath().getPath(), new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(final String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.syncrify.client.web.fe.client.FolderTreeEventHandler#nodeLabelClicked(com.velronia.syncrify.client.web.fe.client.BrowserTreeItem)
	 */
    public void nodeLabelClicked(final BrowserTreeItem item) {
		handleTreeNodeSelected(item);
    }
	
	
    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {
    	
    	// The widgets are built before config is requested. The tree is filled only after config
    	// arrives.
    	createFullTreeInterface();
    	fetchConfig();

    }
    
	protected void openSelectionFilterDialog(String result) {
		SelFilterDialog dlg = new SelFilterDialog(this, config, result);
		
		dlg.setGlassEnabled(true);
    	dlg.setAnimationEnabled(true);
    	dlg.center();
    	dlg.show();
		
	}


    /**
     * Parses a path supplied by the user and splits them into folder names
     * including cleaning up as required.
     * 
     * For example, if we receive \Temp\New\\Dir, we will be passed back
     * a List with three (3) items; [Temp], [New], [Dir] (0-based)
     * 
     * @param path Path supplied by the user
     * @return Returns a list containing individual folders in the the path
     */
	protected List<String> parsePathToFolders(String path) {
		String driveLetter = "";

		// A drive prefix counts only when a separator follows it. "C:\Temp\New" and "C:/Temp/New"
		// both give ["C:\Temp", "New"], always with a backslash after the drive. A bare "C:" stays
		// an ordinary segment. "C:\" alone gives an empty list because no folder follows the
		// drive.
		if (path.length() > 2 && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/') ){
			driveLetter = path.substring(0, 2);
			path = path.substring(2);
		}
			

		List<String> answer = new ArrayList<String>();
		
		char[] pathArray = path.toCharArray();

		StringBuffer oneFolder = new StringBuffer();

		for (int i=0; i< pathArray.length; i++) {
			switch (pathArray[i]) {
			case '\\':
			case '/':
				// Repeated separators never yield empty names, so "\Temp\New\\Dir" gives three
				// entries.
				if (oneFolder.length() > 0) {
					if (answer.size() == 0 && driveLetter.length() > 0) {
						answer.add(driveLetter + "\\"+ oneFolder.toString());
					} else {
						answer.add(oneFolder.toString());
					}
					oneFolder.setLength(0);
				}
				break;
			default:
				oneFolder.append(pathArray[i]);
			}
		}
		if (oneFolder.length() > 0) {
			if (answer.size() == 0 && driveLetter.length() > 0) {
				answer.add(driveLetter + "\\"+ oneFolder.toString());
			} else {
				answer.add(oneFolder.toString());
			}
		}
		
		return answer;
	}
	
	private void popupMenuAboutToOpen() {
		BrowserTreeItem selected = getSelectedTreeItem();
		
		if (selected == null)
			return;
		
	
		// The menu instance is reused, so visibility is set again on every open. The root shows
		// only profile-wide entries and returns before the per-type settings below.
		if (profileRootNode == selected) {					// Root node
			removeSelectedTlf.setVisible(false);
			explore.setVisible(false);
			selectionFilter.setVisible(false);

			backupSelectedFolder.setVisible(false);
			restoreSelectedFolder.setVisible(false);
			restoreSelectedPlugin.setVisible(false);
			
			restoreSelectedFile.setVisible(false);
			restorePreviousVersion.setVisible(false);
			
			blockDiff.setVisible(false);
			return;
		} else {
			explore.setVisible(true);

			if (selected.getFileFolderPath() != null 
					&& selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftFile) {

				restoreSelectedFile.setVisible(true);
				restorePreviousVersion.setVisible(true);
				
				restoreSelectedFolder.setVisible(false);		// Since a file is selected, we don't want to see this
				restoreSelectedPlugin.setVisible(false);

				backupSelectedFolder.setVisible(true);
				blockDiff.setVisible(true);
			}
			else if (selected.getFileFolderPath() != null 
					&& selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftFolder) {

				restoreSelectedFile.setVisible(false);			// Since folder is selected, we don't see option to restore a file
				restorePreviousVersion.setVisible(false);			

				restoreSelectedFolder.setVisible(true);
				restoreSelectedPlugin.setVisible(false);

				backupSelectedFolder.setVisible(true);
				blockDiff.setVisible(false);
			}

			else if (selected.getFileFolderPath() != null 
					&& selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftPlugin) {

				restoreSelectedFile.setVisible(false);			// Since plugin is selected, we don't see option to restore a file/folder
				restorePreviousVersion.setVisible(false);			
				restoreSelectedFolder.setVisible(false);			

				restoreSelectedPlugin.setVisible(true);

				backupSelectedFolder.setVisible(false);
				blockDiff.setVisible(false);

			}			

		}
		
		// These three depend only on the item's own flags and so apply to every non-root type.
		modifyPlugin.setVisible(selected.getFileFolderPath().getType() == FileFolderPath.FFType.fftPlugin);
		removeSelectedTlf.setVisible(selected.getFileFolderPath().isTLF());
		selectionFilter.setVisible(selected.getFileFolderPath().isTLF());

	}

	private void refreshTree() {
		// Clearing also drops the root node; fillTopLevelFolders creates a new profileRootNode.
		fileFolderTree.clear();
		fetchTlf();
		
	}

	protected void removeSelectedTlf() {
		
		ConfirmationAnswer cAnswer = new ConfirmationAnswer() {
			@Override
			public void answerConfirmed(int answer) {
				removeSelectedTlf(answer);
			}
		};

		ConfirmTlfRemovalDlg dlg = new ConfirmTlfRemovalDlg(cAnswer, config);
		
		dlg.setGlassEnabled(true);
		dlg.setAnimationEnabled(true);
		dlg.center();
		dlg.show();
	}

	private void removeSelectedTlf(final int answer) {
		// Cancel sends nothing. Yes and No both send the request, with the answer passed as a
		// boolean.
		if (answer == ConfirmTlfRemovalDlg.FA_CANCEL) {
			return;
		}
		
		final BrowserTreeItem selected = getSelectedTreeItem();
		scfeService.removeTLF(answer == ConfirmTlfRemovalDlg.FA_YES, selected.getFileFolderPath().getPath(), new AsyncCallback<Void>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(Void result) {
				// The node is removed only after the server confirms.
				profileRootNode.removeItem(selected);
				enableSaveButton(true);
			}
		});		
	}

	protected void runBlockDiff() {

		BrowserTreeItem selected = getSelectedTreeItem();
		final String tlfPath = getTlfPath(selected).getPath();
		final String deeperPath = getFullPath(selected);
		
		scfeService.runBlockDiff(tlfPath, deeperPath, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

	protected void runFileDiffReport() {

		BrowserTreeItem selected = getSelectedTreeItem();
		final String tlfPath = getTlfPath(selected).getPath();
		final String deeperPath = getFullPath(selected);
		
		scfeService.runFileDiffReport(tlfPath, deeperPath, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

	/**
	 * This function assists with the jump functionality.
	 * 
	 * When user types in a folder that may be deep in the tree that has
	 * already been fetched and showing, this is the function we use to locate
	 * it also recursively.
	 * 
	 * @param parentNode	The parent node in which we are hunting. 
	 * @param path			The folders that we are looking for.
	 * @param startingIndex	Index in the list (named path), that we are looking for in this iteration
	 *                      When we start this search it should be pointing to index 0.
	 * @return				Returns the child folder if found, null if not found.
	 */
	protected TreeItem searchForAnItem(TreeItem parentNode, List<String> path, int startingIndex) {

		if (startingIndex >= path.size()) {
			return null;
		}

		final String oneCandidate = path.get(startingIndex);

		for (int i=0; i< parentNode.getChildCount(); i++) {
			final BrowserTreeItem child = (BrowserTreeItem) parentNode.getChild(i);
			final String nodeText = child.getFileFolderPath().getPath();
			
			// This is an exact, case-sensitive match against nodes already in memory. It returns
			// null when any segment is missing.
			if (nodeText.equals(oneCandidate)) {
				
				// match!
				if (startingIndex + 1 == path.size()){
					// We found the ultimate!
					return parentNode.getChild(i);
					
				} else {
					// We have more work to do (keep digging deeper)
					return searchForAnItem(parentNode.getChild(i), path, startingIndex + 1);
				}
				
			}
		}
		
		// if we end up here, it means search term not found among the loaded nodes
		return null;
	}


	final void showError(final String message) {
		// The message is escaped; String.valueOf turns a null message into "null".
		fileDetails.setHTML("<h4>Error:</h4>" + SafeHtmlUtils.htmlEscape(String.valueOf(message)));
	}

	private void showProcessing(boolean show) {
		if (show) {
		    fileDetails.setHTML("<h3>" + config.getPleaseWait() +"</h3>");
		} else {
		    fileDetails.setHTML("<p></p>");
		}
	}

	private void submitRequestForBackupRestore(boolean entireProfile, boolean backup, boolean itsAFile) {
		BrowserTreeItem selected = getSelectedTreeItem();
		String tlfPath = null;
		String deeperPath = null;

		// Whole-profile requests send null paths.
		if (!entireProfile) {
			tlfPath = getTlfPath(selected).getPath();
			deeperPath = getFullPath(selected);
		}
		
		// The server answers with a URL, and fetchUrl navigates to it.
		scfeService.runBackup(backup, tlfPath, deeperPath, itsAFile, new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
	}

	protected void submitRequestForRestorePreviousVersion() {
		BrowserTreeItem selected = getSelectedTreeItem();
		
		final String tlfPath = getTlfPath(selected).getPath();
		final String deeperPath = getFullPath(selected);

		scfeService.restorePreviousVersion(tlfPath, deeperPath, new AsyncCallback<String>() {
			
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(String result) {
				SyncrifyClientFE.this.fetchUrl(result);
			}
		});
		
	}

	protected void submitRequestForRestorePlugin() {
		BrowserTreeItem selected = getSelectedTreeItem();
		
		final String tlfPath = getTlfPath(selected).getPath();
		
		if (selected.getFileFolderPath() == null)
			return;
		if (selected.getFileFolderPath().getType() != FileFolderPath.FFType.fftPlugin)
			return;

		scfeService.restorePlugin(tlfPath, new RestorePluginCallback(this));
	}

	/**
	 * Adds the top-level folder through the server and, on success, to the tree.
	 * 
	 * Without the full tree interface, the path is instead written into the
	 * text field belonging to the browse button that was clicked last.
	 * 
	 * @param path Path of the folder to be added.
	 * @param isFile True when the path is a file
	 */
	public void topLevelFolderAdded(final String path, final boolean isFile) {
		// In browse-button mode the chosen path goes into "txtAjaxPath_N", where N matches the
		// clicked "btnAjaxBrowser_N". An index of 0 means no browse is pending, since buttons
		// start at 1.
		if (!fullInterface) {
			if (lastTextIndexForFileBrowser == 0)
				return;
			Element element = DOM.getElementById("txtAjaxPath_" + lastTextIndexForFileBrowser);
			if (element != null) {
				element.setAttribute("value", path);
			}
			// The index is reset so a later dialog result cannot overwrite the same field.
			lastTextIndexForFileBrowser = 0;
			return;
		}
		
		scfeService.addTopLevelFolder(path, new AsyncCallback<Boolean>() {
			public void onFailure(Throwable caught) {
				SyncrifyClientFE.this.showError(caught.getMessage());
			}

			public void onSuccess(final Boolean result) {
				// The node is added only when the server accepts the folder. Every added entry
				// gets a placeholder child.
				if (result.booleanValue()) {
					FileFolderPath ffP = new TLFPath(path, "", isFile);
					BrowserTreeItem oneNode = addAFolder(profileRootNode, ffP, true, true);
					addAFolder(oneNode, getDummyChild(), false, false);
					enableSaveButton(true);
				}
			}
		});

		
	}
}
