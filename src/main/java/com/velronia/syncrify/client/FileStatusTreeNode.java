package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.Plugin;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that adds file difference and inclusion related 
 * attributes to DefaultMutableTreeNode.
 */
public class FileStatusTreeNode extends DefaultMutableTreeNode 
{
	private int objectType;
	private int inclusionType = 0;    
	private int statusFlags = 0;
	private int fileType = 0;
	private int pluginType;
	/**
	 * Both fields stay at -2 until they are set from server data.
	 */
	private long remoteFileSize = -2;
	private long remoteFileLMD = -2;
	private int pendingCount;						// amount of pending activities
	private String note;
	
	public FileStatusTreeNode() 
	{
		super();
	}
		
	public FileStatusTreeNode(Object userObject) 
	{
		super(userObject);
	}

	/**
	 * Sets the passed flag on statusFlags.
	 */
	public void addFlag(int flag){
		statusFlags |=flag;
	}
	
	/**
	 * Generates a description of the current node utilizing parent fields
	 */
	public String describe(){
		String buffer = this.toString();
		buffer +=" "+ this.pendingCount + " "+inclusionType;
		return buffer;

	}
	
	/**
	 * Subtracts the passed value from pendingCount 
	 */
	public void subtractPending(int total) 
	{
		// There is no lower bound here; getComputedStatus logs when the count goes negative.
		pendingCount-=total;
	}
	
	public long getRemoteFileLMD() 
	{
		return remoteFileLMD;
	}
	
	public int getFileType() {
		return fileType;
	}
	
	/**
	 * Any pending activity overrides the inclusion type and returns 2. A negative count is logged
	 * and falls back to inclusionType.
	 */
	public int getComputedStatus(){
		if( pendingCount > 0)
			return 2;
		else if (pendingCount < 0 ) // Most likely a bug
			LoggingFW.log(30000, this, "Partial count went negative.");
		return inclusionType;
	}
	
	public String getNote() {
		return note;
	}
	
	public int getObjectType() 
	{
		return objectType;
	}
	
	/**
	 * Returns the number of pending activities of this node.
	 */
	public int getPendingCount() 
	{
		return pendingCount;
	}
	
	public int getPluginType() 
	{
		return pluginType;
	}
	
	public long getRemoteFileSize() 
	{
		return this.remoteFileSize;
	}

	/**
	 * Adds the passed value to pendingCount 
	 */
	public void addPending(int total) 
	{
		pendingCount+=total;
	}
	
	/**
	 * Returns true if the passed flag is present on statusFlags.
	 */	
	public boolean hasFlag(int flag){
		// True only when every bit of flag is set, so hasFlag(0) is always true.
		if( (statusFlags & flag) == flag )
			return true;
		else
			return false;
	}
	/**
	 * Called for initialization purposes
	 */	
	public void resetPending() 
	{
		pendingCount = 0;
	}

	/**
	 * Sets the date at which the file at this node was last modified on
	 * the server.
	 * @param dateOnServer 
	 */
	public void setRemoteFileLMD(long dateOnServer) 
	{
		this.remoteFileLMD = dateOnServer;
	}

	/**
	 * Sets the status of the file at this node.
	 * @param fileType
	 */
	public void setFileType(int fileType ) 
	{
		this.fileType = fileType;
	}
	
	/**
	 * Sets inclusionType 
	 * @param inclusionType
	 */
	public void setInclusionType(int inclusionType){
		this.inclusionType = inclusionType;
	}
	
	public void setNote(String aNote ) 
	{
		this.note = aNote;
	}

	/**
	 * Sets this object's type.
	 */
	public void setObjectType(int oType) 
	{
		this.objectType = oType;
	}
	
	/**
	 * Sets this object's plugin type.
	 */
	public void setPluginType( int pType ) 
	{
		this.pluginType = pType;
	}
	
	/**
	 * Sets the size of the file on the server
	 */
	public void setRemoteFileSize( long sizeOnServer ) 
	{
		this.remoteFileSize = sizeOnServer;
		
	}
	/**
	 * Toggles the inclusionType of this node between 0 and 1
	 */
	public void toggleInclusion() 
	{
		if( pendingCount > 0 ) // This node can't be toggled if there are pending descendants
			return;
		
		// Values other than 0 and 1 are left unchanged.
		if( inclusionType == 0 )
			inclusionType = 1;
		else if( inclusionType == 1 )
			inclusionType = 0;
		
		// If this node is a plugin, pass the new inclusion state on to it
		if( objectType == 2 && getUserObject() instanceof  Plugin){
			Plugin plugin = (Plugin)getUserObject();
			// The plugin is enabled when inclusionType becomes 0 and disabled when it becomes 1.
			plugin.setEnabled(inclusionType == 0);
		}
	}	
	
}
