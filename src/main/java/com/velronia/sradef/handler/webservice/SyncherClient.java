/*
 * Groups the operations for syncing categories, pages, images and templates from a primary server
 * into a site's database. As written, every boolean operation returns true without reading its
 * arguments, and fetchTemplateDetails leaves the passed buffers and image list unchanged.
 */
package com.velronia.sradef.handler.webservice;

import java.sql.Connection;
import java.util.List;

public class SyncherClient {
	
	/**
	 * Returns null on every call, so no server name comes from here.
	 */
	public static String getPrimaryServer(){
		return null;
	}
	
	public boolean loadCategoriesFromXML(Connection dbConn, String siteName, String primaryServer, List<CategorySyncHolder> requiredCategories){
		return true;
	}
	
	public boolean loadPagesFromXML(Connection dbConn, String siteName, String primaryServer, List<PageSyncHolder> requiredPages){
		return true;
	}
	
	public boolean downloadImages(Connection dbConn, String siteName, String primaryServer){
		return true;
	}
	
	public boolean loadRemoteTemplates(List<Template> requiredPages){
		return true;
	}
	
	public boolean fixCategories(Connection dbConn, List<CategorySyncHolder> requiredCategories){
		return true;
	}
	
	public boolean fixPages(String primaryServer, Connection dbConn, String siteName, List<CategorySyncHolder> requiredCategories, List<PageSyncHolder> requiredPages){
		return true;
	}
	
	public void fetchTemplateDetails(String templates, StringBuffer header, StringBuffer footer, StringBuffer centerBody, StringBuffer pageMetaData, List<String> imageList){
		
	}
	
	/**
	 * Prints a fixed line and calls none of the sync operations.
	 */
	public static void main(String[] arg){
		System.out.println("hello");
	}

}
