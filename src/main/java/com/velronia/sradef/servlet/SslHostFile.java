package com.velronia.sradef.servlet;

import config.AppSettings;

import java.io.File;

import util.HostFileBase;

/**
 * This class is used to re-enforce SSL on specific sites.
 * @see	util.HostFileBase  
 */
public class SslHostFile extends HostFileBase {
	
	private static SslHostFile singleton=null;

	private SslHostFile(){
		super(false, false, false);
	}

	/**
	 * Created on the first call and shared afterwards.
	 */
	public static SslHostFile getInstance(){

		if(singleton==null){
			singleton = new SslHostFile();
		}
		return singleton;
	}
	
	protected File getFile(){
        // Hosts listed in this file are sent from HTTP to HTTPS by HtmController.
        return new File(AppSettings.getInstance().getConfigDirectory(), "forcedSSLHosts.txt");
	}
	
    /**
     * 	Reloads the configuration file if necessary
     */
	public void refresh(){
		super.readIfNecessary();		
	}
}
