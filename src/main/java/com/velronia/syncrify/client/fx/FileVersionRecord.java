/*
 * Holds one row of a file's version list as display-ready text: the constructor turns a version
 * number, a modification time and a size into strings once, and the getters only return them.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.CommonStrings;

import javafx.beans.property.SimpleStringProperty;

import util.FileUtils;

public class FileVersionRecord {
    private SimpleStringProperty versionNum;
    private SimpleStringProperty lastModifiedDate;
    private SimpleStringProperty fileSize;
    
    public FileVersionRecord(int versionNum, long lastModifiedDate, long fileSize){
        // A negative number, such as -1, shows as the shared not-available text instead of a
        // number.
        this.versionNum       = new SimpleStringProperty(versionNum < 0 ? CommonStrings.NOT_AVAILABLE : Integer.toString(versionNum));
        this.lastModifiedDate = new SimpleStringProperty(FileUtils.formatDate(lastModifiedDate));
        this.fileSize         = new SimpleStringProperty(FileUtils.formatSize(fileSize));
    }

    public String getLastModifiedDate() {
        return lastModifiedDate.get();
    }
    
    public String getVersionNum() {
        return versionNum.get();
    }

    public String getFileSize() {
        return fileSize.get();
    }

}
