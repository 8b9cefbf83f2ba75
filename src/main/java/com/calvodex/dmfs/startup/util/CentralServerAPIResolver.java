package com.calvodex.dmfs.startup.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Central router for Forwarding Server ↔ Central Server API calls.
 *
 * For each Central Server, calls go either to the new SGS API (sgs/v1) or to the legacy API,
 * depending on the persisted useNewAPI value resolved from the server-details probe.
 */
public class CentralServerAPIResolver {

    private static final Logger LOGGER = Logger.getLogger(CentralServerAPIResolver.class.getName());

    private static final String MESSAGE_RESPONSE = "message_response";
    private static final String SYNCSTATUS = "syncstatus";
    private static final String SYNCDATA = "syncdata";
    private static final String LICENSE = "license";
    private static final String ISVALID = "isValid";
    private static final String CERTIFICATE = "certificate";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";

    /**
     * Query param name carrying the install/uninstall status payload on the legacy
     * forwardingserverStatusUpdate endpoint.
     */
    public static final String FWD_STATUS_QUERY_PARAM = "fwdstatus";

    /** When true, the next getServerDetails call re-probes server-details. */
    private static volatile boolean forceRefreshOnFirstServerDetails = false;

    /** Mark that the next getServerDetails call should re-probe (useNewAPI=null). */
    public static void markForceRefreshOnFirstServerDetails() {
        forceRefreshOnFirstServerDetails = true;
    }

    /** Returns true if the given Central Server uses the new SGS API (sgs/v1), false for old API. */
    public static boolean useNewAPI(String serverName) {
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        // An unknown server or an unresolved version (null) both route to the legacy API.
        return meta != null && Boolean.TRUE.equals(meta.useNewAPI);
    }

    /**
     * Get server details from Central Server. When the API version is unknown, the new endpoint is probed first,
     * then the legacy one (/forwardingserverStatusUpdate?action=getServerDetails), and the version that answered
     * is persisted. Returns the raw response content, or null if neither answered.
     * A pending force-refresh is consumed by the first call, whichever server it is for.
     */
    public static String getServerDetails(String serverName, int httpsPort, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);

        // The flag is static and shared by all servers, so a pending re-probe is consumed by
        // whichever server calls first. The clear below resets both the in-memory value and the
        // persisted useNewAPI property.
        if (forceRefreshOnFirstServerDetails) {
            forceRefreshOnFirstServerDetails = false;
            clearUseNewAPI(serverName);
            ServerDetailsUtil.removeServerDetailsProperty(serverName, "useNewAPI");
            LOGGER.log(Level.INFO, "FSConfigure: resetting useNewAPI for server {0} to re-probe new and legacy APIs", serverName);
        }

        if (meta.useNewAPI != null) {
            // A resolved version skips probing. Only the one matching endpoint is called, and no
            // fallback happens if it fails.
            String url = meta.useNewAPI
                    ? "/emsapi/sgs/v1/server-details"
                    : "/forwardingserverStatusUpdate?action=getServerDetails";
            JSONObject requestParams = withAuth(params, configurator);
            String content = configurator.getResponseFromServer(serverName, httpsPort, url, requestParams, "POST");
            syncSGSFailoverEnabledState(content);
            return content;
        }

        String newUrl = "/emsapi/sgs/v1/server-details";
        String oldUrl = "/forwardingserverStatusUpdate?action=getServerDetails";
        // The new endpoint is probed before the legacy one, so a Central Server that answers both
        // is recorded as new API.
        String content = configurator.getResponseFromServer(serverName, httpsPort, newUrl, withAuth(params, configurator), "POST");
        if (isValidServerDetailsResponse(content)) {
            persistUseNewAPI(serverName, true);
            syncSGSFailoverEnabledState(content);
            LOGGER.log(Level.INFO, "Using new SGS API (sgs/v1) for server {0}", serverName);
            return content;
        }

        content = configurator.getResponseFromServer(serverName, httpsPort, oldUrl, withAuth(params, configurator), "POST");
        if (isValidServerDetailsResponse(content)) {
            persistUseNewAPI(serverName, false);
            syncSGSFailoverEnabledState(content);
            LOGGER.log(Level.INFO, "Using legacy SGS API for server {0}", serverName);
            return content;
        }

        LOGGER.log(Level.WARNING, "Could not determine SGS API version for server {0}", serverName);
        return null;
    }

    /**
     * Clears the cached API version and re-fetches server-details, so that a fresh API version
     * (new or legacy) is persisted for subsequent calls.
     */
    public static void refreshAPIVersion(String serverName, int httpsPort, ForwardingServerConfiguratorImpl configurator) {
        // With useNewAPI cleared, getServerDetails takes the probe path instead of reusing the
        // stored version.
        clearUseNewAPI(serverName);
        String content = getServerDetails(serverName, httpsPort, new JSONObject(), configurator);
        // A null result leaves useNewAPI cleared, so later calls route to the legacy API until a
        // probe succeeds.
        if (content == null) {
            LOGGER.log(Level.WARNING, "Could not re-determine SGS API version for server {0} after build number change", serverName);
        }
    }

    /**
     * For each registered server, triggers refreshAPIVersion() when
     * a) useNewAPI is unknown (never resolved), or b) the SGS build has changed since it was last probed.
     * Runs synchronously.
     */
    public static void ensureAPIVersionResolved(ForwardingServerConfiguratorImpl configurator) {
        String currentSgsBuild = WebServerUtil.getProductProperties().getProperty("buildnumber");
        String originalThreadName = Thread.currentThread().getName();
        try {
            for (String serverName : ServerDetailsUtil.getRegisteredServersFromConf()) {
                try {
                    ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
                    // Servers without stored details are skipped, since there is no httpsPort to
                    // call them on.
                    if (meta == null) {
                        continue;
                    }
                    Properties props = ServerDetailsUtil.getServerDetailsProperties(serverName);
                    String lastProbedBuild = props.getProperty("apiResolvedSgsBuild");
                    boolean versionUnknown = meta.useNewAPI == null;
                    // A missing stamp (never probed) differs from any build, so it counts as
                    // upgraded. A null current build turns upgrade detection off, leaving only the
                    // unknown-version case.
                    boolean sgsUpgraded = currentSgsBuild != null && !currentSgsBuild.equals(lastProbedBuild);
                    if (!versionUnknown && !sgsUpgraded) {
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Resolving SGS API version at startup for server {0} (versionUnknown={1}, sgsUpgraded={2})",
                            new Object[]{serverName, versionUnknown, sgsUpgraded});
                    // The thread carries the server name only while this server is refreshed. The
                    // finally block restores the original name even if a server throws.
                    Thread.currentThread().setName(serverName);
                    refreshAPIVersion(serverName, meta.httpsPort, configurator);
                    ServerDetailsMeta resolved = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
                    // The build stamp is written only when a version was resolved. If neither
                    // endpoint answered, the next startup sees a stale or missing stamp and probes
                    // again.
                    if (currentSgsBuild != null && resolved != null && resolved.useNewAPI != null) {
                        ServerDetailsUtil.updateServerDetailsProperty(serverName, "apiResolvedSgsBuild", currentSgsBuild);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to resolve SGS API version at startup for server " + serverName, e);
                }
            }
        } finally {
            Thread.currentThread().setName(originalThreadName);
        }
    }

    /** Meta details. Returns raw content. */
    public static String getMetaDetailsContent(String serverName, int httpsPort, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/meta-details" : "/emsapi/secure-gateway-server/metadetails";
        return configurator.getResponseFromServer(serverName, httpsPort, url, withAuth(params, configurator), "GET");
    }

    /** Client meta (login meta). Returns raw content. */
    public static String getClientMetaContent(String serverName, int httpsPort, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        return configurator.getResponseFromServer(serverName, httpsPort, "/emsapi/login/loginMeta", withAuth(params, configurator), "GET");
    }

    /** Certificate. New API: raw response body. Old API: the certificate object from message_response, or null. */
    public static String getCertificateContent(String serverName, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/certificate" : "/api/1.4/fwserver/certificate";
        try {
            JSONObject params = configurator.getAuthParamForRequestHeader();
            String content = configurator.getResponseFromServer(serverName, ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort, url, params, "GET");
            if (content == null) {
                return null;
            }
            // On the new API the body is returned without parsing, so any content, JSON or not,
            // passes through.
            if (useNewAPI(serverName)) {
                return content;
            }
            JSONObject response = new JSONObject(content);
            // A legacy response without message_response.certificate yields null. Non-JSON content
            // throws and is logged below.
            if (!response.has(MESSAGE_RESPONSE) || !response.getJSONObject(MESSAGE_RESPONSE).has(CERTIFICATE)) {
                return null;
            }
            return response.getJSONObject(MESSAGE_RESPONSE).getJSONObject(CERTIFICATE).toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to get auth params for certificate", e);
        }
        return null;
    }

    /**
     * Authentication (regular login). Tries the desktop authentication endpoint first; if the response is absent
     * or invalid, falls back to the forwarding-server authentication endpoint.
     * Returns first valid response body, or null if both fail.
     */
    public static String getAuthResponse(String serverName, int httpsPort, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        // Params are sent as given; Authorization is not added on either authentication endpoint.
        String content = configurator.getResponseFromServer(serverName, httpsPort, "/api/1.4/desktop/authentication", params, "GET");
        if (isValidAuthResponse(content)) {
            return content;
        }
        // The forwarding-server endpoint is tried only when the desktop response is null, empty,
        // non-JSON, or carries errorCode "401".
        content = configurator.getResponseFromServer(serverName, httpsPort, "/api/1.4/fwserver/authentication", params, "GET");
        return isValidAuthResponse(content) ? content : null;
    }

    /** Valid auth response = non-null, non-empty, and errorCode is not 401. */
    private static boolean isValidAuthResponse(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            String errorCode = json.optString("errorCode");
            // optString returns an empty string for a missing key, so a response with no errorCode
            // counts as valid. Only the string "401" rejects it.
            return errorCode == null || !"401".equals(errorCode);
        } catch (Exception e) {
            return false;
        }
    }

    /** OTP validate (server-scoped). Returns raw content. */
    public static String getOtpValidateResponse(String serverName, int httpsPort, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        return configurator.getResponseFromServer(serverName, httpsPort, "/api/1.4/desktop/authentication/otpValidate", params, "GET");
    }

    /** Valid server details response = non-null and non-empty (any successful response). */
    private static boolean isValidServerDetailsResponse(String content) {
        // Any non-empty body counts, error bodies included. Whichever endpoint answers first with
        // content, new before legacy, decides the persisted version.
        if (content == null || content.isEmpty()) {
            return false;
        }
        return true;
    }

    /** Status sync. New API: raw response content. Old API: the syncstatus object from message_response, or null. */
    public static String getSyncStatusContent(String serverName, JSONObject statusParams, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/status-sync" : "/api/1.4/fwserver/syncstatus";
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        configurator.setServerDetails(false, meta.serverName);

        // Working on a copy keeps the caller's statusParams unchanged. A null argument sends auth
        // only.
        JSONObject params = statusParams != null ? new JSONObject(statusParams.toString()) : new JSONObject();
        params = withAuth(params, configurator);

        String content = configurator.getResponseFromServer(meta.serverName, meta.httpsPort, url, params, "POST");
        if (content == null) {
            return null;
        }
        try {
            JSONObject response = new JSONObject(content);
            // The body is parsed before the version check, so even on the new API, non-JSON
            // content returns null rather than the raw text.
            if (useNewAPI(serverName)) {
                return content;
            }
            // A legacy response must have status "success" and a message_response.syncstatus
            // object. Otherwise null is returned, not the raw body.
            if (!SUCCESS.equals(response.optString(STATUS)) || !response.has(MESSAGE_RESPONSE) || !response.getJSONObject(MESSAGE_RESPONSE).has(SYNCSTATUS)) {
                return null;
            }
            return response.getJSONObject(MESSAGE_RESPONSE).getJSONObject(SYNCSTATUS).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Data sync. New API: raw response content. Old API: the syncdata object from message_response, or null. */
    public static String getSyncDataContent(String serverName, JSONObject dataParams, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/data-sync" : "/api/1.4/fwserver/syncdata";
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        configurator.setServerDetails(false, meta.serverName);

        // Working on a copy keeps the caller's dataParams unchanged. A null argument sends auth
        // only.
        JSONObject params = dataParams != null ? new JSONObject(dataParams.toString()) : new JSONObject();
        params = withAuth(params, configurator);

        String content = configurator.getResponseFromServer(meta.serverName, meta.httpsPort, url, params, "POST");
        if (content == null) {
            return null;
        }
        try {
            JSONObject response = new JSONObject(content);
            if (useNewAPI(serverName)) {
                return content;
            }
            // Same rule as status sync: the legacy response needs status "success" and
            // message_response.syncdata.
            if (!SUCCESS.equals(response.optString(STATUS)) || !response.has(MESSAGE_RESPONSE) || !response.getJSONObject(MESSAGE_RESPONSE).has(SYNCDATA)) {
                return null;
            }
            return response.getJSONObject(MESSAGE_RESPONSE).getJSONObject(SYNCDATA).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** License. Returns the license wrapped as message_response.license (string), or null. */
    public static String getLicenseContent(String serverName, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/license" : "/api/1.4/fwserver/license";
        try {
            ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            String content = configurator.getResponseFromServer(meta.serverName, meta.httpsPort, url, configurator.getAuthParamForRequestHeader(), "GET");
            if (content == null) {
                return null;
            }
            JSONObject response = new JSONObject(content);
            // A body that is already wrapped is returned unchanged. Otherwise a top-level license
            // object, or a flat object with isValid, is wrapped. For example, {"isValid":true}
            // becomes {"message_response":{"license":{"isValid":true}}}.
            if (response.has(MESSAGE_RESPONSE) && response.getJSONObject(MESSAGE_RESPONSE).has(LICENSE)) {
                return content;
            }
            JSONObject licenseNode = null;
            if (response.has(LICENSE)) {
                licenseNode = response.getJSONObject(LICENSE);
            } else if (response.has(ISVALID)) {
                licenseNode = response;
            }
            if (licenseNode == null) {
                return null;
            }
            JSONObject messageResponse = new JSONObject();
            JSONObject licenseWrap = new JSONObject();
            licenseWrap.put(LICENSE, licenseNode);
            messageResponse.put(MESSAGE_RESPONSE, licenseWrap);
            return messageResponse.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to get license content", e);
            return null;
        }
    }

    /**
     * Me-track (desktop details). Returns raw response content.
     * Params are sent as JSON body in both old and new API.
     */
    public static String getMeTrackContent(String serverName, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/me-track" : "/api/1.4/fwserver/sgsdata";
        configurator.setServerDetails(false, serverName);
        // Working on a copy keeps the caller's params unchanged. A null argument sends auth only.
        JSONObject bodyParams = params != null ? new JSONObject(params.toString()) : new JSONObject();
        bodyParams = withAuth(bodyParams, configurator);
        return configurator.getResponseFromServer(serverName, ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort, url, bodyParams, "POST");
    }

    /** Install. Old API: body as fwdstatus query param in the URL. New API: JSON body. Returns raw response content. */
    public static String postInstall(String serverName, JSONObject body, ForwardingServerConfiguratorImpl configurator) {
        // Nothing is sent for a null body, on either API.
        if (body == null) {
            return null;
        }
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/install" : "/forwardingserverStatusUpdate";
        if (useNewAPI(serverName)) {
            JSONObject params = withAuth(body, configurator);
            return configurator.getResponseFromServer(serverName, ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort, url, params, "POST");
        }
        // The JSON text is appended to the URL as is; no URL encoding happens here. Only auth
        // params go in the request params.
        String urlWithQuery = url + "?" + FWD_STATUS_QUERY_PARAM + "=" + body.toString();
        return configurator.getResponseFromServer(serverName, ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort, urlWithQuery, getAuthOnly(configurator), "POST");
    }

    /** Uninstall. Old API: fwdstatus in URL. New API: body with the SGS server name. */
    public static void postUninstall(String serverName, JSONObject bodyOrQuery, ForwardingServerConfiguratorImpl configurator) {
        int httpsPort = ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort;
        if (useNewAPI(serverName)) {
            JSONObject reqBody = new JSONObject();
            String sgsServerName = SGSFailoverOperationUtil.getSgsServerName();
            // serverName is added only when a non-empty SGS server name is known. Otherwise the
            // body carries just auth.
            if (sgsServerName != null && !sgsServerName.isEmpty()) {
                reqBody.put("serverName", sgsServerName);
            }
            JSONObject params = withAuth(reqBody, configurator);
            configurator.getResponseFromServer(serverName, httpsPort, "/emsapi/sgs/v1/uninstall", params, "POST");
        } else {
            // A null body still sends the status update, with "{}" as fwdstatus.
            String fwdstatus = bodyOrQuery != null ? bodyOrQuery.toString() : "{}";
            String url = "/forwardingserverStatusUpdate" + "?" + FWD_STATUS_QUERY_PARAM + "=" + fwdstatus;
            configurator.getResponseFromServer(serverName, httpsPort, url, getAuthOnly(configurator), "POST");
        }
    }

    /** Sync log templates. Sends auth params plus the SGS server name when known. Returns raw response content. */
    public static String getSyncLogTemplatesContent(String serverName, ForwardingServerConfiguratorImpl configurator) {
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/sync-log-templates" : "/emsapi/secure-gateway-server/syncLogTemplates";
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        configurator.setServerDetails(false, meta.serverName);
        JSONObject params = getAuthOnly(configurator);
        // serverName is added only when a non-empty SGS server name is known.
        String sgsServerName = SGSFailoverOperationUtil.getSgsServerName();
        if (sgsServerName != null && !sgsServerName.isEmpty()) {
            params.put("serverName", sgsServerName);
        }
        return configurator.getResponseFromServer(serverName, meta.httpsPort, url, params, "POST");
    }

    /** Support log upload. Sends a copy of params with Authorization added if missing. Returns raw response content. */
    public static String postSupportLogUpload(String serverName, JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        // Nothing is sent for null params, on either API.
        if (params == null) {
            return null;
        }
        String url = useNewAPI(serverName) ? "/emsapi/sgs/v1/support-log-upload" : "/emsapi/secure-gateway-server/supportLogUpload";
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        configurator.setServerDetails(false, meta.serverName);
        JSONObject jsonParams = new JSONObject();
        // This is a top-level copy, so adding Authorization leaves the caller's object untouched.
        // Nested objects stay shared.
        for (String key : params.keySet()) {
            jsonParams.put(key, params.get(key));
        }
        try {
            // An Authorization value already supplied by the caller is kept. If fetching auth
            // fails, nothing is sent.
            if (!jsonParams.has("Authorization")) {
                jsonParams.put("Authorization", configurator.getAuthParamForRequestHeader().get("Authorization"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to add auth for support log upload", e);
            return null;
        }
        return configurator.getResponseFromServer(serverName, meta.httpsPort, url, jsonParams, "POST");
    }

    /**
     * A failure to get auth yields an empty object, so the request still goes out without auth
     * params.
     */
    private static JSONObject getAuthOnly(ForwardingServerConfiguratorImpl configurator) {
        try {
            return configurator.getAuthParamForRequestHeader();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to get auth params", e);
            return new JSONObject();
        }
    }

    private static void persistUseNewAPI(String serverName, boolean useNew) {
        // The value is stored as the string "true" or "false". The cached meta, when present, is
        // updated too, so later useNewAPI calls see it without a reload.
        ServerDetailsUtil.updateServerDetailsProperty(serverName, "useNewAPI", String.valueOf(useNew));
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        if (meta != null) {
            meta.useNewAPI = Boolean.valueOf(useNew);
        }
        LOGGER.log(Level.INFO, "Persisted API version for server {0}: {1}", new Object[]{serverName, useNew ? "New API" : "Legacy API"});
    }

    /**
     * Reads isSGSFailoverEnabled from a server-details response and persists it as an SGS property.
     * isSGSFailoverEnabled is a global (SGS-wide) property, not per-server.
     * Only writes when the value differs from the current persisted value.
     */
    private static void syncSGSFailoverEnabledState(String content) {
        try {
            // Null or non-JSON content throws here and is only logged, so server-details callers
            // are not affected.
            JSONObject response = new JSONObject(content);
            if (!response.has("isSGSFailoverEnabled")) {
                return;
            }
            // getBoolean accepts a JSON boolean or the strings "true"/"false". Any other value
            // throws and is logged.
            String sgsFailoverEnabled = String.valueOf(response.getBoolean("isSGSFailoverEnabled"));
            String persisted = WebServerUtil.getSGSProperty("isSGSFailoverEnabled");
            // A missing persisted value (null) never equals the new value, so the first response
            // always writes it.
            if (!sgsFailoverEnabled.equals(persisted)) {
                WebServerUtil.addSGSProperty("isSGSFailoverEnabled", sgsFailoverEnabled);
                LOGGER.log(Level.INFO, "Persisted isSGSFailoverEnabled={0} from server details response (was {1})",
                        new Object[]{sgsFailoverEnabled, persisted});
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to persist isSGSFailoverEnabled from server details response", e);
        }
    }

    private static void clearUseNewAPI(String serverName) {
        ServerDetailsMeta meta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        if (meta != null) {
            meta.useNewAPI = null;
        }
        LOGGER.log(Level.INFO, "Cleared cached API version for server {0}", serverName);
    }

    private static JSONObject withAuth(JSONObject params, ForwardingServerConfiguratorImpl configurator) {
        try {
            // The params are copied through their JSON text, so the caller's object is never
            // modified. On failure the original params are returned, possibly without
            // Authorization.
            JSONObject p = new JSONObject(params.toString());
            if (!p.has("Authorization")) {
                p.put("Authorization", configurator.getAuthParamForRequestHeader().get("Authorization"));
            }
            return p;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to add auth to params", e);
            return params;
        }
    }
}
