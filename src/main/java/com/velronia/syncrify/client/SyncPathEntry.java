/*
 * Plain data holder whose equality depends on the file name and the server path but not on the
 * dynamic flag.
 */
package com.velronia.syncrify.client;

/*
 * Holds a file name, an optional server path and a flag that tells
 * whether the entry is dynamic.
 */
public class SyncPathEntry { 
	private boolean dynamic = false;
	private String fileName;	
	private String serverPath;
	
	@Override
	public boolean equals(Object o2) {
		if(o2 instanceof SyncPathEntry) {
			SyncPathEntry theOtherOne = (SyncPathEntry)o2;
			
			// An entry without a file name never equals anything, not even itself.
			if(this.fileName == null) return false;
			
			if(this.serverPath == null && theOtherOne.serverPath == null) {
				return fileName.equals(theOtherOne.fileName);
			}
			
			// Here this entry has no server path while the other one does, so they differ.
			if(this.serverPath == null) return false;
			
			// A missing server path on the other entry makes equals(null) false, so the result is
			// false.
			if(this.fileName.equals(theOtherOne.fileName) && this.serverPath.equals(theOtherOne.serverPath)) {
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	} // End

	public String getFileName() {
		return this.fileName;
	}

	public String getServerPath() {
		return this.serverPath;
	}	
	
	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public void setFileName(String excludedFileName) {
		this.fileName =excludedFileName;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	@Override
	public String toString() {
		if(this.serverPath == null) {
			return this.fileName; // no separator is needed
		} else {
			// Example: serverPath "/docs" and fileName "a.txt" give "/docs-a.txt".
			return this.serverPath + "-" + this.fileName; 
		}
	}	

} // end class
