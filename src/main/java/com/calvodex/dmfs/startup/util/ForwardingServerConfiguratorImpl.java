/*
 * Sets up a gateway server against an internal server. main prepares the environment and opens the
 * configuration window. The instance methods then reach the internal server over HTTPS through
 * getResponseFromServer, which the validation, authentication and certificate methods all call.
 * The current thread's name acts as the configured server name and keys the per-server
 * ServerDetailsMeta read and updated here, including the last contacted address used for failover.
 * Authentication stores a token that getAuthParamForRequestHeader later reads for authorised
 * calls, while processServerDetails, saveServerDetails, setServerDetails and doConfiguration
 * validate, persist and turn server details into web server configuration.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.scheduler.SchedulerUtil;
import com.calvodex.dmfs.serverconfig.ServerConfigurationMode;
import com.calvodex.dmfs.startup.dao.ExternalPortsDao;
import com.calvodex.dmfs.startup.ui.ConfigurationFQDN;
import com.calvodex.dmfs.startup.ui.ConfigurationUI;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.logupload.SupportLogUploadUtil;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardingServerConfiguratorImpl implements ForwardingServerConfigurator {
    private static final Logger LOGGER = Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName());
    /**
     * User-facing messages. Those ending in a Learn More anchor are shown through setErrorsWithURL
     * together with TROUBLE_SHOOTING_URL or NAT_URL, so the anchor opens that page.
     */
    public static final String SERVERERROR = "Verify \"Server Name & Port number\"!";
    public static final String VERSIONERROR = "Server configured is incompatible, Kindly update to the latest. <a href=\"#\">Learn More.</a>";
    public static final String DCVERSIONERROR = "Desktop Central server configured is incompatible. Kindly upgrade internal server to Build 100138 or above";
    public static final String  LICENSEERROR="Incompatible license. Contact Support ";
    public static final String NATERROR = "The NAT settings on the Central Server are not set up properly. Configure NAT settings to proceed with the setup of the Secure Gateway Server. <a href=\"#\">Learn More.</a>";
    public static final String NAT_PRIVATE_ERROR = "Secure Gateway Server requires NAT settings configured to manage devices via the internet. Please configure your NAT settings accordingly. <a href=\"#\">Learn More.</a>";
    /**
     * Appended directly after the ProductName from the server response, hence the leading space.
     */
    public static final String NOT_SUPPORTED = " does not support Secure Gateway Server";
    public static final String REACHABLITYERROR = "Secure Gateway Server is not reachable from server. Kindly check if the ports are open";
    public static final String CONFIGERROR = "Error in configuration check logs Files. <a href=\"#\">Learn More.</a>";
    /**
     * Log name passed to FSLogUtil.initLogger once main has finished its cleanup steps.
     */
    public static final String LOGFILE = "FSlog";
    /**
     * One flag per thread, shared by every instance. It is true only while that thread's failover
     * retry is in progress.
     */
    private static final ThreadLocal<Boolean> isOtherServerTrigger = ThreadLocal.withInitial(() -> false);
    /**
     * Help page passed with both NAT error messages in processServerDetails.
     */
    public static final String NAT_URL = "https://help.vendor.example/sgs/nat-settings.html#nat";
    public static final String TROUBLE_SHOOTING_URL = "https://help.vendor.example/sgs/reconfigure.html";

    /**
     * Startup sequence: reset the configured state and locks, optionally clean old data,
     * initialise logging and HTTPS defaults, stop if an interrupted run is detected, load install
     * properties, then open the configuration window.
     */
    public static void main(String args[]) throws Exception {
        LOGGER.log(Level.INFO, "Started FSConfigure.bat");
        // Marks the server unconfigured and clears the failure lock first, so a rerun never starts
        // from a half-finished previous state.
        SGSConfigurationUtil.getInstance().setSGSConfigured(false);
        SGSFactoryProvider.getServerConfigurationMode().clearFailureLock();
        // When isAuthFileCleanupNeeded in the websettings template is "true", every registered
        // server and the older auth conf are removed before configuration starts.
        boolean isEXEInstallation = Boolean.parseBoolean(FileAccessUtil.getProperties(PathConstants.WEBSETTINGS_CONF_TEMPLATE_PATH).getProperty("isAuthFileCleanupNeeded"));
        if (isEXEInstallation) {
            JunkCleanupUtil.clearAllServers();
            JunkCleanupUtil.clearOlderAuthConf();
        }
        ServerConfigurationMode configurationMode = SGSFactoryProvider.getServerConfigurationMode();
        // Lock files and the post-reconfiguration check run only when a configuration mode is
        // available.
        if (configurationMode != null) {
            configurationMode.clearLockFilesOnConfiguration();
            configurationMode.checkPostPPMReconfiguration();
        }
        LOGGER.log(Level.INFO, "Starting SGS Configuration...");
        FSLogUtil.initLogger(LOGFILE);
        WebServerUtil.setDefaultHttpsProperties();
        // An existing JRE_NEW_PATH is treated as an interrupted process: the user is told to end
        // the related services, and the program exits with status 0 before any install properties
        // are set or the UI is shown.
        if (new File(PathConstants.JRE_NEW_PATH).exists()) {
            String warnMsg = "Process interruption \nEnd all the secure gateway server related services in task manager \nand try invoking FS_Configure.bat \nunder \\bin directory.";
            LOGGER.log(Level.WARNING, "JRE New exist. \n {0}", warnMsg);
            JOptionPane.showMessageDialog(new JFrame(), warnMsg, "Secure Gateway Server Alert!", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        LOGGER.log(Level.INFO, "Setting Install Props inside ForwardingServerConfiguratorImpl main  ");
        // Install properties must be in place before the configuration window is built.
        InstallUtil.setInstallationPropertiesWhileStartup();
        LOGGER.log(Level.INFO, "Starting Forwarding Server ConfigurationUI.....");
        // Control passes to the Swing window; main returns while the event thread keeps the
        // program running.
        ConfigurationFQDN gui = new ConfigurationFQDN();
        gui.setVisible(true);
    }

    /**
     * Same request with POST as the method.
     */
    public String getResponseFromServer(String serverName, int httpsport, String serverDetailsUrl, JSONObject parameters) {
        return getResponseFromServer(serverName, httpsport, serverDetailsUrl, parameters, "POST");
    }

    /**
     * Picks the host to contact. With isFosEnabled and a non-empty lastContactServerIP for this
     * thread's server, that address replaces serverName, except during a failover retry, when the
     * backup address passed in is used unchanged. Example: configured "srvA" with last contact
     * "backup1" sends requests to "backup1".
     */
    public String getLastContactServerIP(String serverName) {
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName());
        if (serverDetailsMeta.isFosEnabled && serverDetailsMeta.lastContactServerIP != null && !serverDetailsMeta.lastContactServerIP.isEmpty() && !isOtherServerTrigger.get()) {
            return serverDetailsMeta.lastContactServerIP;
        }
        return serverName;
    }

    /**
     * Applies only to URLs containing "syncstatus": sets read and connect timeouts in
     * milliseconds, 29000 with isFosEnabled and 55000 otherwise, and returns whether status sync
     * logging is on. That result gates every INFO log in getResponseFromServer, so requests to any
     * other URL are never logged there.
     */
    public boolean setTimeOutForSyncStatus(String serverName, String serverDetailsUrl, HttpsURLConnection dcconnect) throws Exception {
        if (serverDetailsUrl.contains("syncstatus")) {
            int timeout = ServerDetailsUtil.fetchServerSpecificDetails(serverName).isFosEnabled ? 29000 : 55000;
            dcconnect.setReadTimeout(timeout);
            dcconnect.setConnectTimeout(timeout);
            return SchedulerUtil.enableStatusSyncLogging(ServerDetailsUtil.fetchServerSpecificDetails(serverName));
        }
        return false;
    }

    /**
     * Sends one HTTPS request and returns the body only on status 200, otherwise null. The
     * exceptions are a 401 from getServerDetails, a GET-to-POST retry for the certificate and
     * license endpoints, and failover to backup addresses on connection failures. parameters is
     * changed in place: Authorization is moved out of the body into a header.
     */
    public String getResponseFromServer(String serverName, int httpsport, String serverDetailsUrl, JSONObject parameters, String requestMethod) {
        boolean hasAuthParam = false;
        Object authParam = null;
        boolean enableLog = false;
        DataOutputStream dataOutputStream = null;
        BufferedReader in = null;
        // The thread name stays the key for all per-server metadata, even after serverName is
        // swapped for the last contact address.
        String sgsConfiguredServerName = Thread.currentThread().getName();
        serverName = getLastContactServerIP(serverName);
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(sgsConfiguredServerName);
        try {
            // serverDetailsUrl is appended verbatim, so it carries the path and any query string,
            // e.g. "/forwardingserverStatusUpdate?action=getServerDetails".
            String dcUrl = "https://" + serverName + ":" + httpsport + serverDetailsUrl;
            URL todcurl = new URL(dcUrl);
            HttpsURLConnection dcconnect;
            dcconnect = (HttpsURLConnection) (todcurl.openConnection());
            dcconnect.setRequestMethod(requestMethod);
            // The SSL socket factory has to be set before the connection is opened by
            // getResponseCode or getOutputStream.
            WebServerUtil.setSSLSocketFactory(dcconnect);

            // Timeouts in milliseconds; setTimeOutForSyncStatus may set them again for sync-status
            // URLs.
            int timeout = serverDetailsMeta.isFosEnabled ? 29000 : 55000;

            dcconnect.setReadTimeout(timeout);
            dcconnect.setConnectTimeout(timeout);
            enableLog = setTimeOutForSyncStatus(sgsConfiguredServerName, serverDetailsUrl, dcconnect);
            // With null or empty parameters no body is written and the request goes out bare when
            // the response code is read.
            if (parameters != null && !parameters.isEmpty()) {

                if (serverDetailsUrl.equals("/emsapi/secure-gateway-server/supportLogUpload")) {
                    // The support log upload is posted as multipart form data.
                    dcconnect.setDoOutput(true);
                    // Authorization is required here. A missing key or a non-String value throws,
                    // which the generic catch turns into null.
                    dcconnect.setRequestProperty("Authorization", (String) parameters.get("Authorization"));
                    File file = null;
                    Object data = parameters.has("data") ? parameters.get("data") : null;
                    // The boundary is the current time in hex; for example 1700000000000 ms gives
                    // "18bcfe56800".
                    String boundary = Long.toHexString(System.currentTimeMillis());

                    // Set the content type to multipart form data
                    dcconnect.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // Write data using try-with-resources for automatic resource management
                    try (OutputStream output = dcconnect.getOutputStream()) {
                        // status and issueId must both be present, or getString throws and the
                        // call returns null.
                        SupportLogUploadUtil.writeFormData(output, boundary, "status", parameters.getString("status"));
                        SupportLogUploadUtil.writeFormData(output, boundary, "issueId", parameters.getString("issueId"));

                        // add the file to the multipart form data
                        if (data != null && data instanceof File) {
                            file = (File) data;
                            SupportLogUploadUtil.writeFileData(output, boundary, "data", file);
                        } else {
                            LOGGER.log(Level.WARNING, "The data in responseObject is not a File object.");
                        }

                        // Ending boundary
                        SupportLogUploadUtil.writeEndingBoundary(output, boundary);
                    }
                } else {
                    dcconnect.setRequestProperty("Content-Type", "application/json");
                    dcconnect.setDoOutput(true);

                    // The token becomes a header and is removed from parameters so it is not in
                    // the JSON body; authParam keeps it so the failover loop can put it back.
                    if (parameters.has("Authorization")) {
                        dcconnect.setRequestProperty("Authorization", (String) parameters.get("Authorization"));
                        authParam = parameters.remove("Authorization");
                        hasAuthParam = true;
                    }

                    // If Authorization was the only key, nothing is written as a body.
                    if (!parameters.isEmpty()) {
                        if (enableLog) {
                            LOGGER.log(Level.INFO, "Data keys to be posted in FwsImpl : {0} ", parameters.keySet());
                        }
                        dataOutputStream = new DataOutputStream(dcconnect.getOutputStream());
                        dataOutputStream.writeBytes(parameters.toString());
                        dataOutputStream.flush();
                    }
                }
            }

            // Reading the response code sends the request. A 200 with isFosEnabled records the
            // host actually used as the new last contact address.
            int statusCode = dcconnect.getResponseCode();
            if (serverDetailsMeta.isFosEnabled && statusCode == 200) {
                serverDetailsMeta.lastContactServerIP = serverName;
            }

            // The error stream is non-null only for an error status, and getInputStream would
            // throw for those, so the error stream is tried first.
            InputStream stream = dcconnect.getErrorStream();
            if (stream == null) {
                stream = dcconnect.getInputStream();
            }
            in = new BufferedReader(new InputStreamReader(stream));
            if (enableLog) {
                LOGGER.log(Level.INFO, "{0} - Request status : {1} {2}", new Object[]{dcUrl, statusCode, dcconnect.getRequestMethod()});
            }

            StringBuilder content = new StringBuilder();
            String inputLine;
            // Lines are joined without separators, so the returned body has no line breaks.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            // null when the body is not a JSON object, which feeds the 400 test below.
            JSONObject jsonResponse = getJSONInstance(content.toString());
            // Fallback: a GET to the certificate or license endpoint that gets 405, or 400 with a
            // non-JSON body, is repeated as POST. The POST call cannot fall back again because its
            // method is no longer GET.
            boolean certAndLicenseCriteria = serverDetailsUrl.contains("/api/1.4/fwserver/certificate") || serverDetailsUrl.contains("/api/1.4/fwserver/license");
            boolean responseCodeCriteria = dcconnect.getResponseCode() == 405 || (dcconnect.getResponseCode() == 400 && jsonResponse == null);
            if (certAndLicenseCriteria && requestMethod.equalsIgnoreCase("GET") && responseCodeCriteria) {
                LOGGER.log(Level.INFO, "Trying with Post Method ");
                // The header value is restored from the auth conf via
                // getAuthParamForRequestHeader, not from the removed authParam.
                if (hasAuthParam) {
                    parameters.put("Authorization", getAuthParamForRequestHeader().get("Authorization"));
                }
                return getResponseFromServer(serverName, httpsport, serverDetailsUrl, parameters, "POST");
            }

            if (dcconnect.getResponseCode() != 200) {
                if (enableLog) {
                    LOGGER.log(Level.INFO, "Returning null due to error status code ");
                }

                // Only this endpoint reports 401 as {"errorCode":"401"}, letting callers tell
                // rejected credentials apart from an unreachable server, which returns null.
                if (serverDetailsUrl.equals("/forwardingserverStatusUpdate?action=getServerDetails") && dcconnect.getResponseCode() == 401) {
                    return new JSONObject().put("errorCode","401").toString();
                }

                return null;
            }
            return content.toString();
        } catch (MalformedURLException e) {
            Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "MalformedURLException in GetServerDetails()", e);
            return null;
        } catch (ProtocolException e) {
            Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "ProtocolException in GetServerDetails()", e);
            return null;
        } catch (IOException e) {
            Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "IOException in GetServerDetails()", e);
            // Failover is attempted only for refused connections, timeouts and unknown hosts;
            // other I/O errors just return null.
            boolean errorMsgCriteria = e instanceof ConnectException || e instanceof SocketTimeoutException ||
                    e.toString().contains("java.net.UnknownHostException") || e.toString().contains("Read timed out");
            // Tries each backup address other than the last contact one, in list order.
            // isOtherServerTrigger stops the nested call from redirecting to the last contact
            // address and from starting its own failover. The first non-null answer wins and
            // becomes the new last contact address. Each attempt took Authorization out of
            // parameters, so it is put back for every backup.
            if (serverDetailsMeta.isFosEnabled && !isOtherServerTrigger.get() && errorMsgCriteria) {
                for (String ips : serverDetailsMeta.backupServer) {
                    if (!serverDetailsMeta.lastContactServerIP.equalsIgnoreCase(ips)) {
                        isOtherServerTrigger.set(true);
                        if (hasAuthParam) {
                            parameters.put("Authorization", authParam);
                        }
                        String content = getResponseFromServer(ips, httpsport, serverDetailsUrl, parameters, requestMethod);
                        if (content != null) {
                            serverDetailsMeta.lastContactServerIP = ips;
                            isOtherServerTrigger.set(false);
                            return content;
                        }
                    }
                }
                // Reached when every other backup returned null; clearing the flag lets later
                // calls on this thread use the last contact address again.
                isOtherServerTrigger.set(false);
            }
            return null;
        } catch (Exception e) {
            Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "Exception in GetServerDetails() due to generateSSLFactory()", e);
            return null;
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (IOException e) {
                Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "Exception in GetServerDetails() due to data output stream {0}", new Object[]{e});
            }

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "Exception in GetServerDetails() due to BufferedReader {0}", new Object[]{e});
            }
        }
    }

    @Override
    public boolean isADAuthEnabled() {
        Properties props = null;
        try {
            props = WebServerUtil.getWebServerProperties(Thread.currentThread().getName());
            if (props.containsKey("adauth.enabled") && props.getProperty("adauth.enabled").equalsIgnoreCase("true")) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while loading properties in isADAuthEnabled() {0}", new Object[]{e});
        }
        return false;
    }

    @Override
    public JSONObject processServerDetails(String content) {
        JSONObject responseJSON = null;
        ConfigurationUI configurationUI = ConfigurationUI.getInstance();
        try {
            // Empty content shows the configuration error and returns null, since responseJSON is
            // still unset.
            if (content.length() == 0) {
                configurationUI.setErrorsWithURL(CONFIGERROR, TROUBLE_SHOOTING_URL);
                LOGGER.log(Level.SEVERE, "No response received from server");
                return responseJSON;
            }
            responseJSON = new JSONObject(content);
            if (responseJSON.has("not_supported") && responseJSON.getBoolean("not_supported")) {
                String productname = responseJSON.getString("ProductName");
                configurationUI.setErrors(productname + NOT_SUPPORTED);
                LOGGER.log(Level.SEVERE, "{0} does not support forwarding server", productname);
                return null;
            }
            // A response without BuildNumber is treated as an older server; ProductCode "DCEE"
            // gets DCVERSIONERROR and anything else VERSIONERROR.
            if (!responseJSON.has("BuildNumber")) {
                if (responseJSON.has("ProductCode") && responseJSON.getString("ProductCode").equalsIgnoreCase("DCEE")) {
                    configurationUI.setErrors(DCVERSIONERROR);
                } else {
                    configurationUI.setErrorsWithURL(VERSIONERROR, TROUBLE_SHOOTING_URL);
                }
                LOGGER.log(Level.SEVERE, "Upgrade Internal server to use Secure Gateway Server");
                return null;
            }
            // The license result counts only when WebServerUtil.isLicenseCheckNeeded() is true;
            // the server's licenseErrorMsg is shown with a Learn More anchor appended.
            if (responseJSON.has("isLicenseValid") && WebServerUtil.isLicenseCheckNeeded() && !responseJSON.getBoolean("isLicenseValid")) {
                String errorMsg = responseJSON.getString("licenseErrorMsg");
                configurationUI.setErrorsWithURL(errorMsg + "<a href=\"#\">Learn More.</a>", TROUBLE_SHOOTING_URL);
                LOGGER.log(Level.SEVERE, "Forwarding server is not supported.");
                return null;
            }

            // nat_saved false gives NATERROR; nat_saved true with nat_private true gives
            // NAT_PRIVATE_ERROR; without nat_saved both checks are skipped.
            if (responseJSON.has("nat_saved")) {
                if (!responseJSON.getBoolean("nat_saved")) {
                    configurationUI.setErrorsWithURL(NATERROR, NAT_URL);
                    LOGGER.log(Level.SEVERE, "Nat Settings were not saved in internal server. Configure Nat settings and thenn try again");
                    return null;
                } else if (responseJSON.has("nat_private") && responseJSON.getBoolean("nat_private")) {
                    configurationUI.setErrorsWithURL(NAT_PRIVATE_ERROR, NAT_URL);
                    LOGGER.log(Level.SEVERE, "NAT saved as inside LAN, Configure NAT via internet and try again");
                    return null;
                }
            }
            if (responseJSON.has("isFSReachable") && !responseJSON.getBoolean("isFSReachable")) {
                // httpsPort must be a String in the response, or the cast fails outside the
                // JSONException handler.
                configurationUI.setHttpsError(REACHABLITYERROR, (String) responseJSON.get("httpsPort"));
                LOGGER.log(Level.SEVERE, "Forwarding server ports is not reachable from server");
                return null;
            }
            // A generic ErrorMsg is checked last, so the more specific checks above take
            // precedence.
            if (responseJSON.has("ErrorMsg")) {
                String errorMsg = responseJSON.getString("ErrorMsg");
                configurationUI.setErrors(errorMsg);
                LOGGER.log(Level.SEVERE, errorMsg);
                return null;
            }
        } catch (JSONException ex) {
            // Malformed JSON or a missing field read by a typed getter is reported as the version
            // error.
            configurationUI.setErrorsWithURL(VERSIONERROR, TROUBLE_SHOOTING_URL);
            Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName()).log(Level.SEVERE, "JsonException in processServerDetails()", ex);
        }
        return responseJSON;
    }

    /**
     * Writes this thread's ServerDetailsMeta to its ServerDetails.properties and the strict-HTTPS
     * flag to its web server settings. A path that fails the traversal check under
     * SERVERS_CONF_DIRECTORY ends the method silently, writing nothing.
     */
    public void saveServerDetails() {
        try {
            Properties prop = new Properties();
            String serverName = Thread.currentThread().getName();
            ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            String serverDetailsPath = SGSConfigurationUtil.getConfFilePathForServer(serverName, "ServerDetails.properties");
            if (FileAccessUtil.isPathTraversalExists(serverDetailsPath, PathConstants.SERVERS_CONF_DIRECTORY)) {
                return;
            }
            prop.setProperty("serverName", serverName);
            prop.setProperty("serverBuildNumber", serverDetailsMeta.serverBuildNumber);
            prop.setProperty("httpPort", String.valueOf(serverDetailsMeta.httpPort));
            prop.setProperty("httpsPort", String.valueOf(serverDetailsMeta.httpsPort));
            // String.valueOf turns unset fields into the text "null" rather than leaving the key
            // out.
            prop.setProperty("ProductName", String.valueOf(serverDetailsMeta.productName));
            prop.setProperty("ProductCode", String.valueOf(serverDetailsMeta.productCode));
            prop.setProperty("mailId", String.valueOf(serverDetailsMeta.mailId));
            prop.setProperty("fsHelpLink", String.valueOf(serverDetailsMeta.helpLink));
            prop.setProperty("checkUpdateURL", String.valueOf(serverDetailsMeta.checkUpdateURL));
            prop.setProperty("tcpPort", String.valueOf(serverDetailsMeta.tcpPort));
            prop.setProperty("websocketPort", String.valueOf(serverDetailsMeta.websocketPort));
            ServerDetailsUtil.updateServerDetailsProperties(serverName, prop);

            Properties wsProp = WebServerUtil.getWebServerSettings(serverName);
            // Stored as hostname.check.disable, which setServerDetails reads back into
            // disableStrictHttps when reloadDisableStrictHttps is set.
            wsProp.setProperty("hostname.check.disable", String.valueOf(serverDetailsMeta.disableStrictHttps));
            WebServerUtil.updateWebServerProperties(serverName, wsProp);

        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.INFO, "IOException in setServerDetails : The system cannot find the specified file", ex);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "IOEXception Unable to find file ServerDetails.Properties", ex);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception Unable to find file ws conf", ex);
        }
    }

    /**
     * Loads saved settings for serverName into its ServerDetailsMeta; a null or empty name does
     * nothing. When called from the UI, websettings.conf is generated from the template if
     * missing, before it is read. Failures are only logged, leaving the meta partly updated.
     */
    public void setServerDetails(Boolean invokedFromUI, String serverName) {
        LOGGER.log(Level.INFO, "SetServerDetails called");
        if (serverName != null && !serverName.isEmpty()) {
            ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            try {
                checkAndGenerateWebsettingsConfTemplate(invokedFromUI, serverName);
                Properties webSettingsProp = WebServerUtil.getWebServerProperties(serverName);
                if (serverDetailsMeta.reloadDisableStrictHttps) {
                    serverDetailsMeta.disableStrictHttps = Boolean.parseBoolean(webSettingsProp.getProperty("hostname.check.disable", "false"));
                }
                String serverDetailProp = SGSConfigurationUtil.getConfFilePathForServer(serverName, "ServerDetails.properties");
                // Saved server details are loaded only if saveServerDetails has written the file
                // before.
                if (FileAccessUtil.isFileExists(serverDetailProp)) {
                    ServerDetailsUtil.setServerProperties(serverDetailsMeta, serverName);
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception while setting server details in SetServerDetails : {0}", exception);
            }
        }
    }

    /**
     * Generates websettings.conf only for UI calls and only when the file is absent, so existing
     * settings are never overwritten here.
     */
    private void checkAndGenerateWebsettingsConfTemplate(Boolean invokedFromUI, String serverName) {
        if (invokedFromUI) {
            String webSettingsConf = SGSConfigurationUtil.getConfFilePathForServer(serverName, "websettings.conf");
            if (!FileAccessUtil.isFileExists(webSettingsConf)) {
                SGSConfigurationUtil.generateWebSettingsConfFromTemplate();
            }
        }
    }

    /**
     * Builds the web server configuration for the current thread's server: ports, registration in
     * the multi-server file, server details, internal and external port settings, domain name,
     * then the generated conf files. Any exception stops the sequence, is logged, and is shown as
     * CONFIGERROR only for UI calls.
     */
    public void doConfiguration(boolean invokedFromUI) {
        // Cleared at the start; nothing in this method sets it back to true.
        SGSConfigurationUtil.getInstance().setSGSConfigured(false);
        try {
            Properties sgsTomcatProperties = WebServerUtil.getTomCatProperties();
            // fs.port.range must exist in the Tomcat settings before port checks, otherwise
            // configuration aborts.
            if (!sgsTomcatProperties.containsKey("fs.port.range")) {
                throw new Exception("Key Missing in serverSettings.conf -> fs.port.range");
            }
            //Checks and set the available ports to sgsTomcatProperties List
            PortControllerUtil.getAvailablePorts(sgsTomcatProperties);
            String serverName = Thread.currentThread().getName();
            SGSFactoryProvider.getServerConfigurationMode().addServerNameToMultiServerFile(serverName, LOGGER);
            LOGGER.log(Level.INFO, "Starting FS Nginx configuration....");
            ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);

            // Outside the UI, with no thread name and no multi-server setup, the first registered
            // server is configured.
            if (!invokedFromUI && serverName == null && !ServerDetailsUtil.isMultiServerConfigured()) {
                serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
            }

            setServerDetails(invokedFromUI, serverName);
            LOGGER.log(Level.INFO, "ServerDetails {0}", serverName);

            Properties configProperties = WebServerUtil.getWebServerSettings(serverName);
            // Holds "#" when strict HTTPS is disabled and an empty string otherwise.
            configProperties.setProperty("nginx.strict.https.comm", (serverDetailsMeta.disableStrictHttps ? "#" : ""));

            // Only UI runs write ports: external ones from ExternalPortsDao and internal ones from
            // the server meta. TCP, websocket and monitoring ports are added only when that kind
            // of forwarding is enabled; monitoring has no external port.
            if (invokedFromUI) {
                configProperties.setProperty("fs.https.port", String.valueOf(ExternalPortsDao.getInstance().getHttpsPort()));
                configProperties.setProperty("internal.servername", serverName);
                configProperties.setProperty("internal.httpport", String.valueOf(serverDetailsMeta.httpPort));
                configProperties.setProperty("internal.httpsport", String.valueOf(serverDetailsMeta.httpsPort));
                if (SGSConfigurationUtil.getInstance().isTcpForwardingEnabled()) {
                    configProperties.setProperty("internal.tcpPort", String.valueOf(serverDetailsMeta.tcpPort));
                    configProperties.setProperty("fs.tcp.port", String.valueOf(ExternalPortsDao.getInstance().getNsPort()));
                }
                if (SGSConfigurationUtil.getInstance().isWebsocketForwardingEnabled()) {
                    configProperties.setProperty("internal.websocketPort", String.valueOf(serverDetailsMeta.websocketPort));
                    configProperties.setProperty("fs.ws.port", String.valueOf(ExternalPortsDao.getInstance().getWsPort()));
                }
                if (SGSConfigurationUtil.getInstance().isMonForwardingEnabled()) {
                    configProperties.setProperty("internal.monPort", String.valueOf(serverDetailsMeta.monPort));
                }
            }

            // The domain name is set into configProperties before they are saved on the next line.
            CertificateUtil.getInstance().reloadDomainName(serverName, serverDetailsMeta.domainNameInSAN, configProperties);
            WebServerUtil.updateWebServerProperties(serverName, configProperties);
            ServiceUtil.generateTomcatShutdownPwd();
            configProperties.putAll(sgsTomcatProperties);
            // Conf files are generated from the saved settings after the Tomcat shutdown password
            // exists.
            WebServerUtil.generateWebServerConfFiles(serverName);
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception in doConfiguration() {0}", exp);
            if (invokedFromUI) {
                ConfigurationUI.getInstance().setErrorsWithURL(CONFIGERROR, TROUBLE_SHOOTING_URL);
            }
        }
    }


    /**
     * Local-account login: the password chars become UTF-8 bytes, then Base64 (e.g. "ab" becomes
     * "YWI="), and are sent with username and auth_type to the authentication endpoint. The
     * GET-to-POST fallback does not cover this path.
     */
    public String saveServerAuthToken(String serverName, int httpsPort, String userName,
                                      char[] password) throws JSONException, IOException {
        JSONObject parameters = new JSONObject();
        String passwordVal = Base64.getEncoder().encodeToString(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        parameters.put("username", userName);
        parameters.put("password", passwordVal);
        parameters.put("auth_type", "local_authentication");
        String content = getResponseFromServer(serverName, httpsPort, "/api/1.4/fwserver/authentication", parameters, "GET");
        return postAuthResponseHandling(serverName, httpsPort, content);
    }

    /**
     * Turns an authentication response into a result: "success" after storing the token, "" when
     * OTP entry yields no answer, or a message to show. With two-factor on, the OTP is asked for
     * and checked, with up to three retries after the first wrong one.
     */
    private String postAuthResponseHandling(String serverName, int httpsPort, String content) throws JSONException, IOException {
        // Each retry must use the first response, because the OTP prompt text and unique ID come
        // from it, not from a failed OTP reply.
        String originalContent = content;
        String responseMsg = "Incorrect Credentials.";
        if (ConfigurationUtil.isResponseValid(content)) {
            if (ConfigurationUtil.isTwoFactorAuthenticationEnabled(content)) {
                LOGGER.log(Level.INFO, "Two Factor Authentication Enabled");
                content = getAndValidateOTP(serverName, httpsPort, content);
                // Empty or null means no OTP was entered or the request failed, and the caller
                // gets "".
                if (content == null || content.isEmpty()) {
                    return "";
                }
                boolean isInvalidOTP = ConfigurationUtil.isInvalidOTP(content);
                if (isInvalidOTP) {
                    responseMsg = showIncorrectCredError(responseMsg, content);
                }
                int count = 0;
                // Trace: first OTP wrong shows a dialog; retries 1 and 2 wrong each show a dialog;
                // retry 3 wrong returns the message with no dialog, so at most four OTPs are asked
                // for.
                while (isInvalidOTP && (count < 3)) {
                    content = getAndValidateOTP(serverName, httpsPort, originalContent);
                    if (content == null || content.isEmpty()) {
                        return "";
                    }
                    isInvalidOTP = ConfigurationUtil.isInvalidOTP(content);
                    count++;
                    if (isInvalidOTP) {
                        responseMsg = getResponseMessageForError(content);
                        if (responseMsg == null) {
                            responseMsg = "Invalid One Time Password.\nPlease try again.";
                        }
                        if (count == 3) {
                            return responseMsg;
                        }
                        JEditorPane jEditorPane = ConfigurationUI.messageWithReadKB(responseMsg + "&nbsp;<html><a href=\"" + TROUBLE_SHOOTING_URL + "\">" + "Learn More." + "</a></html>", TROUBLE_SHOOTING_URL);
                        new ConfigurationUI().showErrorMessage(jEditorPane, "Incorrect Credentials");
                    }
                }
            }

            // Rechecked because the OTP reply replaces the first response; an invalid one returns
            // the server's error_description when present, else a generic message.
            if (!ConfigurationUtil.isResponseValid(content)) {
                try {
                    JSONObject jsonObject = getJSONInstance(content);
                    if (jsonObject != null && jsonObject.has("error_description") && jsonObject.get("error_description") != null) {
                        String errorDescription = jsonObject.getString("error_description");
                        LOGGER.info("error response desc - " + errorDescription);
                        return errorDescription;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Error while retrieving response error description", e);
                }
                return "Improper response from Internal Server. Please contact support with logs.";
            }

            // Only users with the Common_Admin role may configure; others get a message and no
            // token is stored.
            if (!isAuthorizedUser(content)) {
                return "Unauthorized Access.\nPlease Configure using Administrator.";
            }
            // Storage failure throws IOException to the caller instead of returning "success".
            writeIntoAuthConf(content);
            return "success";

        } else {
            // First response invalid: the server's error_description replaces the default
            // "Incorrect Credentials." when present.
            JSONObject jsonObject = getJSONInstance(content);
            try {
                if (jsonObject != null && jsonObject.has("error_description") && jsonObject.get("error_description") != null) {
                    responseMsg = jsonObject.getString("error_description");
                    LOGGER.info("error response desc - " + responseMsg);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while retrieving response error description", e);
            }
            LOGGER.log(Level.WARNING, "Incorrect Credentials ", content);
        }
        return responseMsg;
    }

    /**
     * Shows an error dialog with the server's error_description, or a default OTP message,
     * followed by a Learn More link, and returns the shown text; the incoming responseMsg is
     * replaced.
     */
    private String showIncorrectCredError(String responseMsg, String content) {
        responseMsg = getResponseMessageForError(content);
        if (responseMsg == null) {
            responseMsg = "Invalid One Time Password.\nPlease try again.";
        }
        JEditorPane jEditorPane = ConfigurationUI.messageWithReadKB(responseMsg + "&nbsp;<html><a href=\"" + TROUBLE_SHOOTING_URL + "\">" + "Learn More." + "</a></html>", TROUBLE_SHOOTING_URL);
        new ConfigurationUI().showErrorMessage(jEditorPane, "Incorrect Credentials");
        return responseMsg;
    }

    public String getResponseMessageForError(String content) {
        // null when the content is not JSON or has no error_description.
        JSONObject jsonObject = getJSONInstance(content);
        String responseMsg = null;
        try {
            if (jsonObject != null && jsonObject.has("error_description") && jsonObject.get("error_description") != null) {
                responseMsg = jsonObject.getString("error_description");
                LOGGER.info("error response desc - " + responseMsg);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while retrieving response error description", e);
        }
        return responseMsg;
    }

    /**
     * Returns null instead of throwing on unparsable content; callers test for null.
     */
    public JSONObject getJSONInstance(String responseContent) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(responseContent);
        } catch (JSONException e) {
            LOGGER.log(Level.INFO, "not able to parse response ", e);
            return null;
        }
        return jsonObject;
    }

    /**
     * Asks the user for an OTP using the prompt from the first response; no input returns ""
     * without a request. Otherwise it sends the OTP, the unique ID from that response and
     * rememberme_enabled "false", and returns the raw reply or null.
     */
    public String getAndValidateOTP(String serverName, int httpsPort, String content) throws JSONException {
        String twoFactorOTP = ConfigurationUtil.getOTPFromUser(ConfigurationUtil.getTFAMessage(content));
        if (twoFactorOTP == null || twoFactorOTP.isEmpty()) {
            return "";
        }
        String uniqueID = ConfigurationUtil.getUniqueID(content);
        JSONObject twoFactParams = new JSONObject();
        twoFactParams.put("otp", twoFactorOTP);
        twoFactParams.put("uid", uniqueID);
        twoFactParams.put("rememberme_enabled", "false");
        return getResponseFromServer(serverName, httpsPort, "/api/1.4/desktop/authentication/otpValidate", twoFactParams, "GET");
    }

    /**
     * Walks message_response.authentication.user_permissions.admin; a missing level throws
     * JSONException. Returns true only if that array contains Common_Admin.
     */
    public boolean isAuthorizedUser(String content) throws JSONException {
        JSONObject responseJsonObject = new JSONObject(content);
        JSONObject messageResponseObject = (JSONObject) responseJsonObject.get("message_response");
        JSONObject authenticationObject = (JSONObject) messageResponseObject.get("authentication");
        JSONObject authorizationObject = (JSONObject) authenticationObject.get("user_permissions");
        JSONArray adminRoles = (JSONArray) authorizationObject.get("admin");
        return adminRoles != null && adminRoles.length() > 0 && isRoleAdminPresent(adminRoles);
    }

    private boolean isRoleAdminPresent(JSONArray adminRoles) throws JSONException {
        for (int index = 0; index < adminRoles.length(); index++) {
            // Role match ignores case.
            if (adminRoles.getString(index).equalsIgnoreCase("Common_Admin")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Same as the local login, but with auth_type ad_authentication and the domain name added.
     */
    public String saveServerAuthToken(String serverName, int httpsPort, String userName,
                                      char[] password, String domainName) throws JSONException, IOException {
        JSONObject parameters = new JSONObject();
        String passwordVal = Base64.getEncoder().encodeToString(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        parameters.put("username", userName);
        parameters.put("password", passwordVal);
        parameters.put("auth_type", "ad_authentication");
        parameters.put("domainName", domainName);
        String content = getResponseFromServer(serverName, httpsPort, "/api/1.4/fwserver/authentication", parameters, "GET");
        return postAuthResponseHandling(serverName, httpsPort, content);
    }

    /**
     * Takes message_response.authentication.auth_data.auth_token and stores it as serverAPIKey; a
     * false write result becomes an IOException.
     */
    public void writeIntoAuthConf(String content) throws IOException {
        JSONObject authConfObject = new JSONObject(content);
        JSONObject messageResponse = (JSONObject) authConfObject.get("message_response");
        JSONObject authentication = (JSONObject) messageResponse.get("authentication");
        JSONObject authData = (JSONObject)authentication.get("auth_data");
        String authToken = (String) authData.get("auth_token");

        if (!AuthEncryptUtil.writeInAuthConf("serverAPIKey", authToken)) {
            throw new IOException("Error while writing auth conf");
        }
    }

    @Override
    public boolean syncCertificateFromServer() throws Exception {
        String serverName = Thread.currentThread().getName();
        String response = getResponseFromServer(serverName, ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort,
                "/api/1.4/fwserver/certificate", getAuthParamForRequestHeader(), "GET");
        JSONObject responseJsonObject = new JSONObject(response);
        if (responseJsonObject.has("status") && responseJsonObject.get("status").equals("success")) {
            JSONObject messageResponseJsonObject = (JSONObject) responseJsonObject.get("message_response");
            JSONObject certificateObject = (JSONObject) messageResponseJsonObject.get("certificate");
            return WebServerUtil.placeCertificateFiles(serverName, certificateObject);
        }
        return false;
    }

    @Override
    public JSONObject getAuthParamForRequestHeader() throws Exception {
        JSONObject parameters = new JSONObject();

        String authToken = AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKeyV2");
        authToken = authToken != null && !authToken.isEmpty() ? authToken : AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKey");
        authToken = authToken != null && !authToken.isEmpty() ? authToken : "";
        parameters.put("Authorization", authToken );

        return parameters;
    }

    @Override
    public boolean isCredentialValid(String content) throws JSONException {
        JSONObject responseObject = new JSONObject(content);
        if (responseObject.has("status") && responseObject.get("status").toString().equalsIgnoreCase("success")) {
            return true;
        }
        return false;
    }
}
