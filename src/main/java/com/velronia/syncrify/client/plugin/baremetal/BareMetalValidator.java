package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;

import app.server.CodedException;

import java.io.File;

/**
 * Checks the drives chosen for a bare metal backup and, when they are usable, generates the
 * backup script and makes it the script the plugin runs.
 */
public class BareMetalValidator {

	public static void validate(PrePostSettings settings, BareMetalSettings bareMetalSettings) throws CodedException {
		String source = bareMetalSettings.getSourceDrive();
		String destination = bareMetalSettings.getDestinationDrive();
		if (source == null || source.isEmpty() || destination == null || destination.isEmpty()) {
			throw new CodedException("Please choose the source and the destination drive.");
		}
		// Drives are compared by their first letter only, ignoring case, so "c:" and "C:\" count
		// as the same drive.
		if (Character.toUpperCase(source.charAt(0)) == Character.toUpperCase(destination.charAt(0))) {
			throw new CodedException("The destination drive must be different from the source drive.");
		}

		// The script is generated only after both checks pass. Its path replaces any script path
		// set before.
		File script = bareMetalSettings.createScriptFile();
		settings.setScriptPath(script.getAbsolutePath());
		if (settings.getFriendlyName() == null || settings.getFriendlyName().isEmpty()) {
			// For example, source "C:" and destination "E:" give the name "Bare Metal C2E".
			settings.setFriendlyName("Bare Metal " + source.charAt(0) + "2" + destination.charAt(0));
		}
	}
}
