/*
 * Collects, as string constants, the classpath paths of the icons used across the GUI, and turns
 * any of them into an ImageView through createIV, which falls back to an empty view when loading
 * throws. Callers such as the file viewer pass a constant, for example CLOSE_WINDOW, and set the
 * returned view as a button graphic.
 */
package com.velronia.syncrify.client.fx;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 *  Holds the paths of the images that are used in the GUI.
 */
public class ImageGallery {
    
    /**
     * Each value starts with a slash, which JavaFX's Image treats as a resource path on the
     * classpath rather than a file on disk.
     */
    public static final String ADVANCED       = "/images/advanced.gif";
    /**
     * Five paths for the application logo, whose file names carry the sizes 16, 32, 64, 128 and
     * 256.
     */
    public static final String APP_ICON_16    = "/images/logo16.png";
    public static final String APP_ICON_32    = "/images/logo32.png";
    public static final String APP_ICON_64    = "/images/logo64.png";
    public static final String APP_ICON_128   = "/images/logo128.png";
    public static final String APP_ICON_256   = "/images/logo256.png";
    public static final String AUTH_FAILED    = "/images/cross.gif";
    public static final String AUTH_PASSED    = "/images/tick.gif";
    public static final String AUTH_PASSED_WITH_WARNING    = "/images/tickw.gif";
    public static final String BACKUP_16      = "/images/backup.gif";
    public static final String BACKUP_32      = "/images/backup32.png";
    public static final String BACKUP_SELECTED    = "/images/backupSelected.gif";
    public static final String BARE_METAL     = "/images/bareMetal.gif";
    public static final String BLOCK_DIFF     = "/images/blockDiff.gif";
    public static final String BROWSE         = "/images/browse.gif";
    public static final String CANCEL         = "/images/btnExit.gif";
    public static final String CLOSE_APP_16   = "/images/exit16.gif";
    public static final String CLOSE_APP_32   = "/images/exit.gif";
    public static final String CLOSE_WINDOW   = "/images/closeWindow.png";
    /**
     * COPY points to the same file as PLUGIN, so both actions show the same icon.
     */
    public static final String COPY           = "/images/plugin.gif";
    public static final String DELETE_PROFILE = "/images/deleteProfile.gif";
    public static final String DELETE_SCHEDULE= "/images/deleteSchedule.gif";
    /**
     * ENC_DECRYPT and LOCK share one file, as do HELP and WHAT_IS_THIS further down.
     */
    public static final String ENC_DECRYPT    = "/images/lock.gif";
    public static final String EXCHANGE       = "/images/exchange.gif";
    public static final String EXCLUDE_FILE   = "/images/excludeFile.png";
    public static final String EXCLUDE_FOLDER = "/images/excludeFolder.png";
    public static final String EXPLORE        = "/images/explore.gif";
    /**
     * FILE_16 and FOLDER_OPEN_16 name the same files that FileTreeNodeFx loads directly for its
     * plain file and folder icons.
     */
    public static final String FILE_16        = "/images/file_16.gif";
    public static final String FILTER         = "/images/filter.gif";
    public static final String FOLDER_OPEN_16 = "/images/folder_open_16.gif";
    public static final String HELP           = "/images/help.gif";
    public static final String INCLUDE_FILE   = "/images/includeFile.png";
    public static final String INCLUDE_FOLDER = "/images/includeFolder.png";
    public static final String LOCK           = "/images/lock.gif";
    public static final String LOGIN          = "/images/login.png";
    public static final String MODIFY_PLUGIN  = "/images/modifyPlugin.gif";
    public static final String MYSQL          = "/images/mysql.gif";
    public static final String NEW_PROFILE    = "/images/new16.gif";
    public static final String NEW_PROFILE_32 = "/images/new.gif";
    /**
     * OPEN_DATA_FOLDER uses the closed-folder image, while FOLDER_OPEN_16 above uses the open one.
     */
    public static final String OPEN_DATA_FOLDER = "/images/folder_closed_16.gif"; 
    public static final String OPTIONS_MENU   = "/images/httpProxy.gif";
    public static final String PLUGIN         = "/images/plugin.gif";
    public static final String POST_SCRIPT    = "/images/postScript.gif";
    public static final String PRE_SCRIPT     = "/images/preScript.gif";
    public static final String PROFILE        = "/images/profile.gif";
    public static final String MAC_REGISTER = "/images/register.png";
    public static final String MAC_UNREGISTER = "/images/unregister.png";
    public static final String REPORT         = "/images/report.gif";
    public static final String RESTORE        = "/images/restore.gif";
    public static final String RESTORE_ONE_FILE   = "/images/restoreOneFile.gif";
    /**
     * The folder restore action reuses the single-file restore image.
     */
    public static final String RESTORE_ONE_FOLDER = "/images/restoreOneFile.gif";
    public static final String RESTORE_PREVIOUS_VERSIONS = "/images/restoreOlderVersions.gif";
    public static final String SAVE           = "/images/save.gif";
    public static final String SAVE_32        = "/images/Save32.png";
    public static final String SAVE_32_DISABLED = "/images/Save32d.png";
    public static final String SCHEDULER      = "/images/scheduler.gif";
    public static final String SEARCH         = "/images/search.gif";
    public static final String SECURITY_SHIELD= "/images/security.png";
    public static final String SEEDING        = "/images/seeding.gif";
    public static final String SQL_SERVER     = "/images/mssql.gif"; 
    public static final String SYSINFO        = "/images/sysinfo.png"; 
    public static final String TAB_CONNECTION = "/images/connParams.png"; 
    public static final String TAB_SELECT_FILES = "/images/selectFiles.png"; 
    public static final String TAB_SETTINGS   = "/images/settings.png"; 
    public static final String TEST           = "/images/test.gif"; 
    public static final String WHAT_IS_THIS   = "/images/help.gif"; 
 
    public static final String RESET   = "/images/reset.gif"; 
    
    /**
     * Returns an image view off the specified image URL
     * 
     * @param url the image to be used by the image view
     * @return A non-null image view
     */
    public static ImageView createIV(String url){
        // Construction of the Image runs inside the try, so a path that the Image constructor
        // rejects, for example a null or a resource that cannot be found, is caught rather than
        // propagated.
        try {
            return new ImageView(new Image(url));
            
        } catch (Exception ex) {
            // The fallback view holds no image, so the control it is attached to shows no graphic,
            // but callers never receive null.
            return new ImageView();
        }            
    }
}
