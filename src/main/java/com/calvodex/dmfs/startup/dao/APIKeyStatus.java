/*
 * Per-server holder of three API key flags, all false until set. getInstance finds the current
 * server's ServerDetailsMeta by the calling thread's name, then creates and stores an instance
 * there on first use. Later calls on a thread with the same name see the same flags.
 */
package com.calvodex.dmfs.startup.dao;

import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;

/**
 * <code>APIKeyStatus</code> Class to hold the status of the API key feature
 *
 */
public class APIKeyStatus {

	private boolean apiKeyAuthEnabled;
	private boolean existingAPIKeyValid;
	private boolean existingUserAuthTokenValid;

	private APIKeyStatus() {
		// To prevent external instantiation of the class
	}

	public static APIKeyStatus getInstance() {
		// The thread name serves as the server name, so callers on threads with different names
		// reach different instances.
		String serverName = Thread.currentThread().getName();
		ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);

		APIKeyStatus instance = serverDetailsMeta.apiKeyStatus;
		if (instance == null) {
			instance = new APIKeyStatus();
			serverDetailsMeta.apiKeyStatus = instance;
		}

		return instance;
	}

	public boolean isApiKeyAuthEnabled() {
		return apiKeyAuthEnabled;
	}

	public void setApiKeyAuthEnabled(boolean apiKeyAuthEnabled) {
		this.apiKeyAuthEnabled = apiKeyAuthEnabled;
	}

	public boolean isExistingAPIKeyValid() {
		return existingAPIKeyValid;
	}

	public void setExistingAPIKeyValid(boolean existingAPIKeyValid) {
		this.existingAPIKeyValid = existingAPIKeyValid;
	}

	/**
	 * @return the existingUserAuthTokenValid
	 */
	public boolean isExistingUserAuthTokenValid() {
		return existingUserAuthTokenValid;
	}

	public void setExistingUserAuthTokenValid(boolean existingUserAuthTokenValid) {
		this.existingUserAuthTokenValid = existingUserAuthTokenValid;
	}
}
