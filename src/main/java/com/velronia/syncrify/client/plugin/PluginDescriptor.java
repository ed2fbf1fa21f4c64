/*
 * Mutable holder for a plugin's display name and enabled flag, which stay null and false until
 * their setters run.
 */
package com.velronia.syncrify.client.plugin;

public class PluginDescriptor {

	protected String friendlyName;
	protected boolean enabled;

	public String getFriendlyName() {
		return friendlyName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
}
