package com.velronia.syncrify.client;

/**
 * 
 * Stores one dynamic exclusion rule.
 * <br>
 * The rule is stored as follows:<br>
 *  - Top level folder 	 = Client's top level folder. Based on this, the selected filter is applied 
 *	- Additional (File) Depth = Additional depth, 1 by default<br>
 *	- Selection Filter = Selection filter<br>
 * 
 */
public class ExclusionRule {

	/**
	 * Depth is 1 unless set. The XML reader also falls back to 1 when AdditionalDepth is missing.
	 */
	int additionalDepth = 1;
	String selectionFilter;
	String topLevelFolder;

	public void setAdditionalDepth(int additionalDepth) {
		this.additionalDepth = additionalDepth;
	}
	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
	public void setTopLevelFolder(String topLevelFolder) {
		this.topLevelFolder = topLevelFolder;
	}
	
}
