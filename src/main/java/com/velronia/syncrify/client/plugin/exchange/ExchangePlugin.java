package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.plugin.Plugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;

import java.io.InputStream;
import java.util.Hashtable;

import util.FileUtils;

/**
 * Backs up Microsoft Exchange the way the bare metal plugin backs up a system: its configured
 * script (Windows Server Backup with a full VSS backup of the volume holding the Exchange databases,
 * e.g. "wbadmin|start|backup|-backupTarget:E:|-include:D:|-vssFull|-quiet") writes an image under
 * &lt;destination&gt;\WindowsImageBackup, the server renames its previous copy, and the image is sent
 * as a delta against it.
 */
public class ExchangePlugin extends BareMetalPlugin implements Plugin {

	@Override
	public int getPluginId() {
		// The plugin id tells the plugin kinds apart. It must differ from the other ids, e.g. 1
		// for SQL Server and 3 for MySQL.
		return 4;
	}

	@Override
	public String getDescription() {
		return "Exchange";
	}

	@Override
	public String getVersionLabel(boolean includeHeader) {
		// The template is looked up next to this class inside the jar. If it is missing, the label
		// is empty instead of an error.
		InputStream input = getClass().getResourceAsStream("QuickInfoExchangeNH.htm");
		if (input == null) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoExchangeNH.htm from JAR");
			return "";
		}
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblScript", LocalizedManager.getInstance().getMessage("LBL_EXECUTABLE_PATH"));
		keywords.put("lblTargetDrive", LocalizedManager.getInstance().getMessage("LBL_BARE_METAL_DESTINATION"));
		// String.valueOf turns an unset value into the text "null", so the replacement still gets
		// a string.
		keywords.put("txtFriendlyName", String.valueOf(getSettings().getFriendlyName()));
		keywords.put("txtScript", String.valueOf(getSettings().getScriptPath()));
		keywords.put("txtTargetDrive", String.valueOf(getBareMetalSettings().getDestinationDrive()));
		return FileUtils.replaceKeywords(FileUtils.readStream(input), keywords);
	}
}
