package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

/**
 * A file, folder or plug-in entry.
 */
public class FileFolderPath implements Serializable, Comparable<FileFolderPath>{
	
	/**
	 * Comparison status between server and client side directories.
	 */
	public static final int CS_NOT_CHECKED = 0;
	/**
	 * These int codes are stored in comparisonStatus. No range check is made on them.
	 */
	public static final int CS_NOT_MODIFIED = 1;
	public static final int CS_NOT_FOUND_ON_CLIENT = 2;
	public static final int CS_NOT_FOUND_ON_SERVER =3;
	public static final int CS_MODIFIED = 4;

	public enum FFType {
		fftFile,
		fftFolder,
		fftPlugin
	};

	/**
	 * Files, Folders should be compared without regard to case.
	 */
	public int compareTo(FileFolderPath that) {
	    // Files get the prefix "F-", and folders and plug-ins get "D-". Since 'D' sorts before
	    // 'F', every non-file comes before every file, and ties are broken by path ignoring case.
	    // For example, "D-zeta" sorts before "F-alpha".
	    String thatsPath = ((that.getType() == FFType.fftFile) ? "F-" : "D-") + that.path;
	    String thisPath = ((this.getType() == FFType.fftFile) ? "F-" : "D-") + this.path;
		return thisPath.compareToIgnoreCase(thatsPath);
	}
    /**
     * New entries start out checked.
     */
    protected boolean checked = true;
    protected int comparisonStatus = CS_NOT_CHECKED;

    /**
     * Path of the file or folder.
     */
    protected String path;
	
	/**
	 * Only TLFPath's argument constructors set this to true.
	 */
	protected boolean tlf = false;
    
    /**
     * File, Folder or Plug-in
     */
    protected FFType type;
    
    /**
     * Empty constructor
     */
    public FileFolderPath() {
	}
    
    /**
     * Constructor
     * @param path
     * @param type
     */
    public FileFolderPath(String path, FFType type) {
    	this.path = path;
    	this.type = type;
    }
    
	public int getComparisonStatus() {
		return comparisonStatus;
	}
	
	/**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    /**
     * @return the type
     */
    public FFType getType() {
        return type;
    }
    
	public boolean isChecked() {
        return checked;
    }
	public boolean isTLF() {
		return tlf;
	}
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setComparisonStatus(int comparisonStatus) {
		this.comparisonStatus = comparisonStatus;
	}
    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * @param type the type to set
     */
    public void setType(FFType type) {
        this.type = type;
    }
        
    @Override
	public String toString() {
    	return path;
	}

}
