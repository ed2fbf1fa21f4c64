package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.SyncProfile;

/**
 * Finds the SyncriBox profile (a stored profile named "sboxp_...") of a user.
 */
public class ExchangeCommunication {

	public static final String PROFILE_PREFIX = "sboxp_";

	/** The first stored SyncriBox profile of that user id, or null. */
	public static SyncProfile getSyncProfile(String uid) {
		// Only names with the sboxp_ prefix are opened.
		for (String name : SyncProfile.listLocalProfiles()) {
			if (name.startsWith(PROFILE_PREFIX)) {
				SyncProfile profile = new SyncProfile(name);
				// Invalid profiles are skipped. A null uid matches no profile.
				if (profile.isValid() && profile.getUserId().equals(uid)) {
					return profile;
				}
			}
		}
		return null;
	}
}
