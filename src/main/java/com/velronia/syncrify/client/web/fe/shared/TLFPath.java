/*
 * Marks a FileFolderPath as a top-level folder entry and adds its selection filter. The plug-in
 * constructor sets type fftPlugin with no filter, and the three-argument one picks fftFile or
 * fftFolder from isFile.
 */
package com.velronia.syncrify.client.web.fe.shared;

import java.io.Serializable;

public class TLFPath extends FileFolderPath implements Serializable {
	protected String selectionFilter;
	
	public TLFPath() {
		super();
	}

	/**
	 * @param pluginName
	 */
	public TLFPath(String pluginName) {
		super(pluginName, FFType.fftPlugin);
		tlf = true;
	}
	/**
	 * @param tlf
	 */
	public TLFPath(String tlf, String selectionFilter, boolean isFile) {
		super(tlf, isFile ? FFType.fftFile : FFType.fftFolder);
		this.selectionFilter = selectionFilter;
		// The this. prefix is required here, because the String parameter tlf shadows the boolean
		// field.
		this.tlf = true;
	}

	/**
	 * @return the selectionFilter
	 */
	public String getSelectionFilter() {
		return selectionFilter;
	}

	/**
	 * @param selectionFilter the selectionFilter to set
	 */
	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

}
