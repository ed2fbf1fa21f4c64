package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.FileChangeHolder;
import com.velronia.syncrify.client.BackupHolder;
import com.velronia.syncrify.client.plugin.Plugin;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Represents a node in the files and folders tree.
 */
public class FileTreeNodeFx {
    /** Text shown in the tree */
    private String data;

    /** Stores the current status of this node */
    private FileState fState;

    /**
     * Drives both the icon chosen in getIv and the text colour chosen in FilesTreeCell. FS_UNKNOWN
     * and FS_NO_CHANGE both get the plain file or folder icon.
     */
    public enum FileState {

        /** The state of the file is not known, e.g. the node is not a file or folder, or no state was assigned */
        FS_UNKNOWN,

        /** The file exists on both the server and the client (used for file as well as folders) */
        FS_NO_CHANGE,

        /** A file (or folder) exists on the server, but not on the client */
        FS_NOT_ON_CLIENT,

        /** A folder (file) exists on the client, but not on the server */
        FS_NOT_ON_SERVER,

        /** A file exists on both the server and on the client, but they differ */
        FS_MODIFIED,

        /** Cannot access this particular file or folder (no permissions) */
        FS_NO_ACCESS,

        /** The file or folder is excluded */
        FS_EXCLUDED,
    }

    /**
     * Only OT_FILE and OT_FOLDER get icons that depend on the state. OT_PLUGIN always shows the
     * plugin icon, and OT_OTHER shows the plain folder icon.
     */
    public enum ObjType {
        
        /** The object is a file */
        OT_FILE,

        /** The object is a folder */
        OT_FOLDER,

        /** The object is a plugin */
        OT_PLUGIN,
        
        /** Any other kind of node */
        OT_OTHER,
    }

    /** 
     * What type of node this is: the profile name, a top level folder, a leaf,
     * or a placeholder shown while the content is being loaded.
     */
    private TvNodeType nType;

    /**
     * NT_PROFILE_NAME overrides object type and state when choosing the icon. NT_GARBAGE_NODE
     * makes the constructor replace the given text.
     */
    public enum TvNodeType {
        
        /** The node represents the name of a profile */ 
        NT_PROFILE_NAME,
        
        /** An expandable node that shows a top level folder */ 
        NT_TOP_LEVEL_FOLDER,

        /** This is a leaf node (i.e. does not have children) */
        NT_LEAF,
        
        /** Placeholder node whose text is replaced with a "please wait" message */
        NT_GARBAGE_NODE,
    }

    /**
     * What type of object this node is.
     */
    private ObjType oType;

    /**
     * Looked up once when the class is initialised, so later locale changes do not affect
     * placeholder text.
     */
    private static final String GARBAGE_NODE_DATA = LocalizedManager.getInstance().getMessage("STS_PROCESSING_WAIT"); 
    
    /**
     * Loaded once and shared by every node. getIv wraps them in a new ImageView per call because a
     * JavaFX node can have only one parent.
     */
    public static final Image imgRoot               = new Image("/images/newProfile.gif");
    public static final Image imgFolder             = new Image("/images/folder_open_16.gif");
    public static final Image imgFile               = new Image("/images/file_16.gif");
    public static final Image imgFolderNotOnClient  = new Image("/images/folder_missing_on_client.png");
    public static final Image imgFileNotOnClient    = new Image("/images/file_missing_on_client.png");
    public static final Image imgFolderNotOnServer  = new Image("/images/folder_missing_on_server.png");
    public static final Image imgFileNotOnServer    = new Image("/images/file_missing_on_server.png");
    public static final Image imgFolderModified     = new Image("/images/folder_modified.png");
    public static final Image imgFileModified       = new Image("/images/file_modified.png");
    public static final Image imgFolderNoAccess     = new Image("/images/folder_access_denied.png");
    public static final Image imgFileNoAccess       = new Image("/images/file_access_denied.png");
    /**
     * Reuses the icons from ExcludedListCell so excluded items look the same in both views.
     * Reading these fields initialises that class as well.
     */
    public static final Image imgFolderExcluded     = ExcludedListCell.imgIgnoredFolder; 
    public static final Image imgFileExcluded       = ExcludedListCell.imgIgnoredFile; 
    public static final Image imgPlugin             = new Image("/images/plugin1.gif");

    private FileChangeHolder fcHolder;
    
    /**
     * The file, plugin, change holder and backup start as null. Only their setters assign them.
     */
    private File theFile;

    private Plugin thePlugin;
    
    private BackupHolder topLevelObject;


    /**
     * Defaults the object type to OT_OTHER, which draws the plain folder icon unless the node is a
     * profile name.
     */
    public FileTreeNodeFx(String s, TvNodeType nt) { 
        this(s, nt, ObjType.OT_OTHER);
    }


    public FileTreeNodeFx(String s, TvNodeType nt, ObjType ot) {
        data  = s;
        oType = ot;

        fState = FileState.FS_UNKNOWN; // Default unless assigned explicitly

        setnType(nt);
        
        // The text passed in is discarded for placeholder nodes. setData can still replace it
        // afterwards.
        if(nt == TvNodeType.NT_GARBAGE_NODE){
            data = GARBAGE_NODE_DATA;
        }
    }
    
    public String getData() {
        return data;
    }

    public FileState getfState() {
        return fState;
    }

    /**
     * Returns a new image view matching the node type, object type and state on each call.
     */
    public ImageView getIv() {
       
        // Checked first, so a profile node gets the root icon whatever its object type or state.
        if(nType == TvNodeType.NT_PROFILE_NAME){
            return new ImageView(imgRoot);
        } 
        
        // A null object type falls through to the plain folder icon at the end.
        if(oType != null){
            if(oType == ObjType.OT_FILE){
                if(fState == FileState.FS_MODIFIED){
                    return new ImageView(imgFileModified);
                    
                } else if(fState == FileState.FS_NO_ACCESS){
                    return new ImageView(imgFileNoAccess);

                } else if(fState == FileState.FS_NOT_ON_CLIENT){
                    return new ImageView(imgFileNotOnClient);
                
                } else if(fState == FileState.FS_NOT_ON_SERVER){
                    return new ImageView(imgFileNotOnServer);
                
                } else if(fState == FileState.FS_EXCLUDED){
                    return new ImageView(imgFileExcluded);
                
                } else {
                    // Also reached for FS_UNKNOWN, FS_NO_CHANGE and a null state.
                    return new ImageView(imgFile); // otherwise it's normal file 
                }
            } else if(oType == ObjType.OT_FOLDER){
                if(fState == FileState.FS_MODIFIED){
                    return new ImageView(imgFolderModified);
                    
                } else if(fState == FileState.FS_NO_ACCESS){
                    return new ImageView(imgFolderNoAccess);

                } else if(fState == FileState.FS_NOT_ON_CLIENT){
                    return new ImageView(imgFolderNotOnClient);
                
                } else if(fState == FileState.FS_NOT_ON_SERVER){
                    return new ImageView(imgFolderNotOnServer);
                
                } else if(fState == FileState.FS_EXCLUDED){
                    return new ImageView(imgFolderExcluded);
                
                } else {
                    return new ImageView(imgFolder); // otherwise it's normal folder 
                }
                

            } else if(oType == ObjType.OT_PLUGIN){
                // The state is ignored for plugins.
                return new ImageView(imgPlugin); 
            
            } else {
                return new ImageView(imgFolder);
            }
        }
        
        return new ImageView(imgFolder); // default 
    }
    
    public TvNodeType getnType() {
        return nType;
    }

    public ObjType getoType() {
        return oType;
    }

    public File getTheFile() {
        return theFile;
    }

    public BackupHolder getTopLevelObject() {
        return topLevelObject;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setfState(FileState fState) {
        this.fState = fState;
    }

    public void setnType(TvNodeType nType) {
        this.nType = nType;
    }

    public void setoType(ObjType oType) {
        this.oType = oType;
    }
    

    public void setTheFile(File theFile) {
        this.theFile = theFile;
    }

    public void setTopLevelObject(BackupHolder backup) {
        this.topLevelObject = backup;
    }
    
    /**
     * Example: "Docs, State = FS_MODIFIED, NodeType: NT_LEAF, Object Type: OT_FOLDER".
     */
    public String toDebugString(){
        return data + ", State = " + fState + ", NodeType: " + nType + ", Object Type: " + oType;
    }

    /**
     * Returns only the display text, so anything rendering the node by toString shows just the
     * name.
     */
    @Override
    public String toString() {
        return data;
    }

    public FileChangeHolder getFcHolder() {
        return fcHolder;
    }

    public void setFcHolder(FileChangeHolder fcHolder) {
        this.fcHolder = fcHolder;
    }

    public Plugin getThePlugin() {
        return thePlugin;
    }

    public void setThePlugin(Plugin thePlugin) {
        this.thePlugin = thePlugin;
    }


}
