/*
 * Contract for server setup: reports whether AD authentication is enabled, validates credentials,
 * processes server-details responses, syncs certificates, and builds request authorization
 * headers.
 */
package com.calvodex.dmfs.startup.util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ForwardingServerConfigurator {

    public boolean isADAuthEnabled() throws Exception;

    public JSONObject processServerDetails(String content);

    public boolean syncCertificateFromServer() throws Exception;

    public JSONObject getAuthParamForRequestHeader() throws Exception;

    public boolean isCredentialValid(String content) throws IOException, JSONException;

}
