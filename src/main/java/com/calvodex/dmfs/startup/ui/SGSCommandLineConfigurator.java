/*
 * Configures a gateway server against a central server from the command line. It reads the central
 * server's FQDN and HTTPS port, then checks the certificate that port presents and adds it to the
 * keystore. It then authenticates, either with a password (optionally for an AD domain, with OTP
 * retries) or with an API key, and fetches the server's details. Those details, together with the
 * operator's port-forwarding answers, are saved before the service is installed or reinstalled on
 * a background thread. Static fields carry state between steps, and main must set serverName and
 * httpsPort before anything that reads them. All console output goes through OUT and all input
 * through the single IN reader.
 */
package com.calvodex.dmfs.startup.ui;

import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.dao.DomainDetailsDao;
import com.calvodex.dmfs.startup.dao.ExternalPortsDao;
import com.calvodex.dmfs.startup.util.CertificateUtil;
import com.calvodex.dmfs.startup.util.ConfigurationUtil;
import com.calvodex.dmfs.startup.util.FSLogUtil;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.JunkCleanupUtil;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one call to main drives the whole run and the fields below hold
 * per-process state rather than per-instance state.
 */
public class SGSCommandLineConfigurator {
    /**
     * Log records are written under the ConfigurationUI class name rather than this class's name,
     * so they follow whatever logging settings apply to that name.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfigurationUI.class.getName());
    /**
     * Writes to the process's standard output descriptor through a 128-byte buffer; autoflush is
     * on, so println output is pushed through the buffer immediately.
     */
    public static final PrintStream OUT = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 128), true);
    /**
     * One reader for all prompts: a reader per prompt would buffer away the lines typed ahead.
     */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Set once in main from the trimmed prompt answer, then read by validateBaseInput,
     * isConnectionSuccessful, showCertificateError, nextPage and the install thread started by
     * executeInstall.
     */
    private static String serverName;
    /**
     * Keeps the port the operator typed; the port reported by the central server later goes only
     * into serverDetailsMeta and ExternalPortsDao, never into this field.
     */
    private static int httpsPort;
    /**
     * Set by showCertificateError, and isInvalidCertificate also by handleServerRootCertificate
     * when the certificate's checks fail; read by main after handleServerRootCertificate returns.
     * Both flags start false, so any path that sets neither counts as a usable certificate with
     * strict HTTPS kept on.
     */
    private static boolean canDisabledStrictHttps = false;
    private static boolean isInvalidCertificate = false;
    private static final String SERVER_HOME = "server.home";

    /**
     * If server.home is unset, empty or the literal text "null", it is set to the parent of the
     * canonical working directory. For example, running from /opt/sgs/bin gives /opt/sgs. If that
     * lookup fails, the failure is only logged and the property stays unset.
     */
    public static void setServerHome() {
        String serverHome = System.getProperty(SERVER_HOME);
        if (serverHome == null || serverHome.isEmpty() || serverHome.equalsIgnoreCase("null")) {
            try {
                serverHome = new File(".").getCanonicalFile().getParent();
                LOGGER.log(Level.INFO, "Server Home{0}", serverHome);
                System.setProperty(SERVER_HOME, serverHome);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "couldn't get the server home");
            }
        }
    }

    /**
     * Runs the configuration in order: environment setup, prompts, server list update, certificate
     * handling, authentication, the server details request, port choices, saving, certificate
     * sync, and finally install. Failed checks either return from main or exit the JVM with status
     * 0; exceptions not caught below propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        SGSCommandLineConfigurator.setServerHome();
        FSLogUtil.initLogger("FSlogManualConfig");
        WebServerUtil.setDefaultHttpsProperties();

        // isAuthFileCleanupNeeded comes from the web settings template; Boolean.parseBoolean
        // treats a missing or non-"true" value as false, which skips both cleanup calls.
        Properties autoProps = FileAccessUtil.getProperties(PathConstants.WEBSETTINGS_CONF_TEMPLATE_PATH);
        boolean isEXEInstallation = Boolean.parseBoolean(autoProps.getProperty("isAuthFileCleanupNeeded"));
        if (isEXEInstallation) {
            JunkCleanupUtil.clearAllServers();
            JunkCleanupUtil.clearOlderAuthConf();
        }
        WebServerUtil.updateNginxPublishDirForLinux();

        // A jre_new directory under server home stops the run before any prompt: the warning is
        // logged and printed, and the process exits with status 0.
        if (new File(System.getProperty("server.home") + File.separator + "jre_new").exists()) {
            String warnMsg = "Process interruption \n" +
                    "End all the secure gateway server related services in task manager \n" +
                    "and try invoking FS_Configure.bat \n" +
                    "under \\bin directory.";
            LOGGER.log(Level.WARNING, "JRE New exist. \n {0}", warnMsg);
            OUT.println(warnMsg);
            invokeJVMExit(0);
        }
        LOGGER.log(Level.INFO, "Setting Install Props inside ForwardingServerConfiguratorImpl main  ");
        InstallUtil.setInstallationPropertiesWhileStartup();
        LOGGER.log(Level.INFO, "Starting Forwarding Server ConfigurationUI.....");
        // This single configurator instance later builds the request header, sends the details
        // request, saves server details, applies the configuration and syncs the certificate.
        final ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        // End of input makes getInputFromCommandLine return null, and the trim call then throws.
        serverName = getInputFromCommandLine("\n Enter Central Server FQDN: ", false).trim();
        // A non-numeric port throws NumberFormatException, which propagates out of main because
        // this parse is outside the try block below.
        httpsPort = Integer.parseInt(getInputFromCommandLine("Enter HTTPS Port: ", false).trim());
        try {
            String existingServers = WebServerUtil.getSGSProperty("configuredServers");
            existingServers = existingServers == null ? "" : existingServers.trim();
            // configuredServers is a space-separated list. Splitting an empty string yields one
            // empty element, and removeIf drops it (and any produced by doubled spaces), so an
            // empty property gives an empty list.
            List<String> servers = new ArrayList<>(Arrays.asList(existingServers.split(" ")));
            servers.removeIf(String::isEmpty);
            // A previous name is taken only when exactly one server is listed; otherwise it stays
            // null and the replacement below is skipped.
            String previousServerName = servers.size() == 1 ? servers.get(0) : null;

            // Only a single previously configured server is replaced, compared case-insensitively.
            // For example, "old.host" followed by a new entry "new.host" stores "". With two or
            // more entries, or an invalid entry, the list is left unchanged.
            if (validateBaseInput() && previousServerName != null && !previousServerName.equalsIgnoreCase(serverName)) {
                servers.remove(previousServerName);
                WebServerUtil.addSGSProperty("configuredServers", String.join(" ", servers).trim());
            }
        } catch (Exception e) {
            // A failure while reading or rewriting the server list is logged and does not stop the
            // run.
            LOGGER.log(Level.SEVERE, "Exception while stopping services before reconfiguration", e);
        }
        // The main thread is named after the FQDN; the install thread renames itself the same way
        // in executeInstall.
        Thread.currentThread().setName(serverName);
        String webSettingsConf = SGSConfigurationUtil.getConfFilePathForServer(serverName, "websettings.conf");
        // A missing per-server websettings.conf marks a first-time configuration for this FQDN.
        // For a valid entry, earlier servers are cleared and the file is regenerated from the
        // template.
        if (!FileAccessUtil.isFileExists(webSettingsConf) && validateBaseInput()) {
            SGSFactoryProvider.getServerConfigurationMode().clearPreviouslyConfiguredServers(serverName);
            SGSConfigurationUtil.generateWebSettingsConfFromTemplate();
        }
        SGSFactoryProvider.getServerConfigurationMode().checkAndClearJunkInstallation();
        SGSConfigurationUtil.setServerInConfiguration(serverName);

        // The fetched details object is overwritten with the typed name and port before
        // handleServerRootCertificate validates them.
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        serverDetailsMeta.serverName = serverName;
        serverDetailsMeta.httpsPort = httpsPort;
        LOGGER.log(Level.INFO, "Server Name: {0}, HTTPS Port: {1}", new Object[]{serverName, httpsPort});

        handleServerRootCertificate(serverDetailsMeta);
        // The flags below are set only by handleServerRootCertificate or showCertificateError. For
        // example, an ENTERPRISE_CA mismatch accepted with "yes" sets canDisabledStrictHttps, so
        // nextPage(true) runs. An invalid certificate exits with status 0 before any credentials
        // are asked for.
        if (isInvalidCertificate) {
            invokeJVMExit(0);
        } else {
            if (canDisabledStrictHttps) {
                nextPage(true);
            } else {
                nextPage(false);
            }
        }

        if (SGSConfigurationUtil.isServerRenamed()) SGSConfigurationUtil.setServerRenamed(false);
        // The stored API key is checked first. Only when it is not valid is the server asked
        // whether API key authentication is enabled. Both answers are kept in the APIKeyStatus
        // singleton and read below.
        ConfigurationUtil.checkExistingAPIKeyStatus(serverName, String.valueOf(httpsPort));
        if (!APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
            ConfigurationUtil.checkAPIkeyEnabledStatus(serverName, String.valueOf(httpsPort));
        }

        boolean apiKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid();
        boolean apiKeyAuthEnabled = APIKeyStatus.getInstance().isApiKeyAuthEnabled();
        // userApiKey stays "" unless the API key prompt runs, and authParamsJson stays empty until
        // one of the branches below fills it.
        String userApiKey = "";
        JSONObject authParamsJson = new JSONObject();

        LOGGER.log(Level.INFO, "API Key Auth Enabled: {0}, API Key Valid: {1}", new Object[]{apiKeyAuthEnabled, apiKeyValid});

        // With API key auth enabled and a valid stored key, the stored key becomes the
        // Authorization header and no credentials are prompted for.
        if (apiKeyAuthEnabled && apiKeyValid) {
            authParamsJson.put("Authorization", ConfigurationUtil.getAPIKeyForAuthentication());
        } else {
            // When API key auth is reported as off, but an auth.json exists for this server and
            // holds a serverAPIKey entry, the enabled status is fetched again before the password
            // path is chosen.
            if (!apiKeyAuthEnabled && FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json")) && AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKey") != null) {
                ConfigurationUtil.checkAPIkeyEnabledStatus(serverName, String.valueOf(httpsPort));
            }
            if (!APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                String username = getInputFromCommandLine("Enter username: ", false).trim();
                // The password is read through the hidden prompt and trimmed, so any leading or
                // trailing spaces in it are not sent.
                final String password = getInputFromCommandLine("Enter password: ", true).trim();
                String adAuth = getInputFromCommandLine("Is this AD User? (yes/no): ", false).trim();

                String domainName = null;
                // Only "yes" in any letter case selects AD login; every other answer, including an
                // empty one, uses local authentication.
                if (adAuth.equalsIgnoreCase("yes")) {
                    // Domain details are fetched from the central server before
                    // printDomainsConfigured lists the names held by DomainDetailsDao.
                    ConfigurationUtil.fetchDomainDropDownDetails(serverName, String.valueOf(httpsPort));
                    serverDetailsMeta.isADAuth = true;
                    printDomainsConfigured();
                    domainName = getInputFromCommandLine("Enter domain name: ", false).trim();
                }
                String authResponse = domainName != null ?
                        saveServerAuthToken(serverName, httpsPort, username, password.toCharArray(), domainName) :
                        saveServerAuthToken(serverName, httpsPort, username, password.toCharArray());

                // Any result other than "success" (in any case) ends main. A null result gets the
                // generic message; other results, including "" from a missing response or an empty
                // OTP, are printed after "Authentication failed: ".
                if (authResponse == null) {
                    OUT.println("Authentication failed. Please check your credentials and try again.");
                    return;
                } else if (!"success".equalsIgnoreCase(authResponse)) {
                    OUT.println("Authentication failed: " + authResponse);
                    return;
                }
                // After a successful login, the header comes from getAuthParamForRequestHeader,
                // replacing the empty JSON. The API key status is then read again so the next
                // block can still demand a key.
                authParamsJson = configurator.getAuthParamForRequestHeader();
                ConfigurationUtil.checkAPIkeyEnabledStatus(serverName, String.valueOf(httpsPort));
            }

            // Reached either when API key auth was enabled but the stored key was not valid, or
            // when it turned out to be enabled after login. The typed key overwrites any
            // Authorization value already present.
            if (APIKeyStatus.getInstance().isApiKeyAuthEnabled()) {
                OUT.println("API Key Authentication is enabled. Please refer this document to generate API Key: https://www.calvodex.com/products/desktop-central/secure-communication-of-mobile-users-using-forwarding-server.html#install");
                OUT.println("Generate API Key from: https://" + serverName.trim() + ":" + httpsPort + "/webclient#/uems/admin/integrations/api-key-generation");
                userApiKey = getInputFromCommandLine("Enter SGS APIKey generated from the CentralServer: ", true).trim();
                authParamsJson.put("Authorization", userApiKey);
            }
        }
        LOGGER.log(Level.INFO, "Authentication parameters collected successfully");

        // A fresh static token is generated, and its bytes in the platform default charset are
        // Base64-encoded into the sgskey parameter sent with every details request below.
        AuthEncryptUtil.generateSGSStaticToken();
        String staticToken = AuthEncryptUtil.getSGSStaticToken();
        authParamsJson.put("sgskey", Base64.getEncoder().encodeToString(staticToken.getBytes()));
        String getServerDetailsContextPath = "/forwardingserverStatusUpdate?action=getServerDetails";
        String requestMethod = "POST";

        String content = configurator.getResponseFromServer(serverName, httpsPort, getServerDetailsContextPath, authParamsJson, requestMethod);
        // The request stops here on a null response or on errorCode "401". Content that is not
        // JSON makes the JSONObject constructor throw JSONException out of main.
        if (content == null || (new org.json.JSONObject(content).has("errorCode") && "401".equals(new org.json.JSONObject(content).getString("errorCode")))) {
            OUT.println("Authentication failed or unauthorized.");
            return;
        }

        JSONObject jsonResponse = new JSONObject(content);
        JSONObject responseJSON = processServerDetails(content);
        // processServerDetails prints its own reason before returning null, so this exit adds no
        // message of its own.
        if (responseJSON == null) {
            invokeJVMExit(0);
        }
        if (!jsonResponse.isEmpty()) {
            LOGGER.log(Level.INFO, "Response from server. {0}", jsonResponse);
            if (jsonResponse.has("BuildNumber")) {
                String buildNumber = jsonResponse.getString("BuildNumber");
                String productCode = jsonResponse.getString("ProductCode");
                LOGGER.log(Level.INFO, "Product code is {0}", productCode);

                // The build gate uses contains, so any product code containing "DC" or "MDMP" is
                // checked. A code containing both must meet both minimums, and the message names
                // the DC one. A non-numeric BuildNumber throws NumberFormatException.
                if ((productCode.contains("DC") && Integer.parseInt(buildNumber) < ConfigurationUI.DC_BUILD_NUMBER)
                     || (productCode.contains("MDMP") && Integer.parseInt(buildNumber) < ConfigurationUI.MDM_BUILD_NUMBER)) {

                    int buildNum = productCode.contains("DC") ? ConfigurationUI.DC_BUILD_NUMBER : ConfigurationUI.MDM_BUILD_NUMBER;
                    OUT.println("\n[ERROR] Incompatible Version");
                    OUT.println("Please Upgrade " + jsonResponse.getString("ProductName") + " to latest version (" + buildNum + ")");
                    OUT.println("Please contact support for further details.");
                    OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                    return;
                }
                // Stores the key typed at the API key prompt only after the build check has
                // passed, and only when that prompt ran because the stored key was not valid.
                if (APIKeyStatus.getInstance().isApiKeyAuthEnabled() && !APIKeyStatus.getInstance().isExistingAPIKeyValid()) {
                    AuthEncryptUtil.writeInAuthConf("serverAPIKeyV2", userApiKey);
                }
            }

            String serviceStatus = SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
            // If the service is in any state other than STOPPED or UNKNOWN, the wrapper is invoked
            // with the "p" argument against the server home, and the result is logged before
            // reconfiguring.
            if (!serviceStatus.equals("STOPPED") && !serviceStatus.equals("UNKNOWN")) {
                String result = SGSFactoryProvider.getWebServerUtil().wrapperInvoke(SGSConfigurationUtil.getServerHomeCanonicalPath(), "p");
                LOGGER.log(Level.INFO, "Stop before uninstall Result: {0}", result);
                OUT.println("[INFO] Stopping service before uninstall...");
            }

            if (!jsonResponse.isEmpty() && jsonResponse.has("httpsPort")) {
                // String.valueOf accepts the port whether the JSON holds it as a number or as a
                // string; a non-numeric string makes parseInt throw.
                String reportedHttpsPort = String.valueOf(jsonResponse.get("httpsPort"));
                OUT.println("[INFO] Using HTTPS port: " + reportedHttpsPort);
                serverDetailsMeta.httpsPort = Integer.parseInt(reportedHttpsPort);
            }

            boolean isFOSRequired = false;
            if (jsonResponse.has("FOSDetails") && !jsonResponse.isNull("FOSDetails")) {
                JSONObject fos = jsonResponse.getJSONObject("FOSDetails");
                // FOS setup applies only when isFOSEnabled and isFOSInDifferentNetwork are both
                // true; getBoolean throws JSONException if either key is missing from FOSDetails.
                if (fos.getBoolean("isFOSEnabled") && fos.getBoolean("isFOSInDifferentNetwork")) {
                    isFOSRequired = true;
                    serverDetailsMeta.peerIP = fos.getString("peerIP");
                    serverDetailsMeta.peerFQDN = fos.getString("peerFQDN");
                }
            }

            LOGGER.log(Level.INFO, "FOS Required: {0}", isFOSRequired);
            if (isFOSRequired) {
                String fosFQDN = getInputFromCommandLine("Enter Secondary Server FQDN (FOS): ", false).trim();
                if (fosFQDN.isEmpty()) {
                    OUT.println("FOS FQDN is required. Exiting...");
                    return;
                }
                // An unresolvable name throws UnknownHostException out of main. isReachable waits
                // up to 5000 ms and counts only a reply within that time.
                InetAddress address = InetAddress.getByName(fosFQDN);
                if (!address.isReachable(5000)) {
                    OUT.println("FOS Server is not reachable.");
                    return;
                }

                // When checkCertificateAndHostSame returns false for the entered FOS name, the run
                // ends after printing the certificate's SAN list, unless
                // serverDetailsMeta.disableStrictHttps is true.
                if (!CertificateUtil.getInstance().checkCertificateAndHostSame(fosFQDN, serverName) && !serverDetailsMeta.disableStrictHttps) {
                    String errormsg = CertificateUtil.stringSANFormat(serverDetailsMeta.serverSAN, "Server certificate does not contain the entered FQDN. Map the hostname or update SAN entries: %s");
                    LOGGER.log(Level.INFO, "Certificate SAN mismatch: {0}", errormsg);
                    OUT.println("Certificate SAN mismatch: " + errormsg);
                    return;
                }

                serverDetailsMeta.peerFQDN = fosFQDN;
                // The entered FOS name is saved as backup.central.server in this server's web
                // server settings, together with an isFosEnabled entry whose value is empty.
                Properties prop = new Properties();
                prop.setProperty("backup.central.server", fosFQDN);
                prop.setProperty("isFosEnabled", "");
                WebServerUtil.updateWebServerProperties(serverName, prop);
                serverDetailsMeta.isFosEnabled = true;
            }

            // optInt returns 0 for a missing or non-numeric key. A response without httpsPort
            // therefore sets serverDetailsMeta.httpsPort, and the external HTTPS port, to 0.
            int httpsPortVal = jsonResponse.optInt("httpsPort", 0);
            int tcpPortVal = jsonResponse.optInt("nsPort", 0);
            int wsPortVal = jsonResponse.optInt("wssPort", 0);
            int monPort = jsonResponse.optInt("monPort", 0);

            serverDetailsMeta.httpsPort = httpsPortVal;
            serverDetailsMeta.tcpPort = tcpPortVal;
            serverDetailsMeta.websocketPort = wsPortVal;

            boolean isTcpForwardingEnabled = false;
            boolean isWsForwardingEnabled = false;

            // A zero nsPort skips both forwarding prompts and leaves both kinds disabled. An empty
            // answer or "yes" enables forwarding; anything else disables it.
            if (tcpPortVal != 0) {
                String enableNsPort = getInputFromCommandLine("Enable NS Port forwarding? (yes/no) [default: yes]: ", false).trim();
                isTcpForwardingEnabled = enableNsPort.isEmpty() || enableNsPort.equalsIgnoreCase("yes");
                LOGGER.log(Level.INFO, "NS Port forwarding enabled: {0}", isTcpForwardingEnabled);

                // WSS is offered only when NS forwarding was just enabled and wssPort is non-zero,
                // so WSS forwarding is off whenever NS forwarding is off.
                if (isTcpForwardingEnabled && wsPortVal != 0) {
                    String enableWssPort = getInputFromCommandLine("Enable WSS Port forwarding? (yes/no) [default: yes]: ", false).trim();
                    isWsForwardingEnabled = enableWssPort.isEmpty() || enableWssPort.equalsIgnoreCase("yes");
                    LOGGER.log(Level.INFO, "WSS Port forwarding enabled: {0}", isWsForwardingEnabled);
                }
            }
            SGSConfigurationUtil.getInstance().setTcpForwardingEnabled(isTcpForwardingEnabled);
            SGSConfigurationUtil.getInstance().setWebsocketForwardingEnabled(isWsForwardingEnabled);
            if (monPort != 0) {
                serverDetailsMeta.monPort = monPort;
                SGSConfigurationUtil.getInstance().setMonForwardingEnabled(true);
            }

            // ExternalPortsDao records the three central-server ports and marks them configured;
            // the monitoring port is not stored there.
            ExternalPortsDao.getInstance().setHttpsPort(httpsPortVal);
            ExternalPortsDao.getInstance().setNsPort(tcpPortVal);
            ExternalPortsDao.getInstance().setWsPort(wsPortVal);
            ExternalPortsDao.getInstance().setConfigured(true);

            serverDetailsMeta.tcpPort = tcpPortVal;
            serverDetailsMeta.websocketPort = wsPortVal;

            // The forwarding flags are written again here. Unlike the earlier block, this one also
            // sets monitoring forwarding to false when monPort is 0.
            SGSConfigurationUtil.getInstance().setTcpForwardingEnabled(isTcpForwardingEnabled);
            SGSConfigurationUtil.getInstance().setWebsocketForwardingEnabled(isWsForwardingEnabled);
            if (monPort != 0) {
                SGSConfigurationUtil.getInstance().setMonForwardingEnabled(Boolean.TRUE);
                serverDetailsMeta.monPort = monPort;
            } else {
                SGSConfigurationUtil.getInstance().setMonForwardingEnabled(Boolean.FALSE);
            }

            // Each getString here throws JSONException if its key is missing; only checkUpdateURL
            // is optional.
            serverDetailsMeta.productName = jsonResponse.getString("ProductName");
            serverDetailsMeta.productCode = jsonResponse.getString("ProductCode");
            serverDetailsMeta.mailId = jsonResponse.getString("support_mail");
            serverDetailsMeta.helpLink = jsonResponse.getString("fsHelpLink");
            serverDetailsMeta.serverBuildNumber = jsonResponse.getString("BuildNumber");
            if (jsonResponse.has("checkUpdateURL")) {
                serverDetailsMeta.checkUpdateURL = jsonResponse.getString("checkUpdateURL");
            }
            LOGGER.log(Level.INFO, "HTTPS Port: {0}, TCP Port: {1}, WebSocket Port: {2}, Monitoring Port: {3}",
                    new Object[]{httpsPortVal, tcpPortVal, wsPortVal, monPort});

            // Details and enabled components are saved before doConfiguration(true) applies them.
            configurator.saveServerDetails();
            SGSConfigurationUtil.getInstance().writeComponentsEnabledDetails();
            configurator.doConfiguration(true);
            OUT.println("Performing certificate sync and service checks...");
            boolean certificateSynced = configurator.syncCertificateFromServer();
            boolean rootCALoaded = WebServerUtil.loadServerRootCA(serverName, serverDetailsMeta.serverCertificateChain);
            LOGGER.log(Level.INFO, "Certificate synced: {0}, Root CA loaded: {1} , disableStrictHttps {2} ", new Object[]{certificateSynced, rootCALoaded, serverDetailsMeta.disableStrictHttps});
            // Failure is reported if the certificate sync failed. A root CA that failed to load is
            // tolerated only when strict HTTPS is disabled. For example, sync true, root CA false
            // and strict on gives failure.
            if (!certificateSynced || (!serverDetailsMeta.disableStrictHttps&&!rootCALoaded)) {
                OUT.println("Certificate installation failed. Please verify certificate files and try again.");
                return;
            }
            // The status is read again after the stop above. UNKNOWN selects install mode and any
            // other state selects modify mode; executeInstall reads this mode to choose between
            // installing and reinstalling the service.
            if (SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus().equalsIgnoreCase("UNKNOWN")) {
                LOGGER.log(Level.INFO, "Initiating command-line configuration in Install mode");
                SGSConfigurationUtil.setInstallMode(true);
                OUT.println("Install mode activated. Proceed with the installation steps.");
            } else {
                LOGGER.log(Level.INFO, "Initiating command-line configuration in Modify mode");
                SGSConfigurationUtil.setInstallMode(false);
                OUT.println("Modify mode activated. Proceed with the modification steps.");
            }
            OUT.println("Starting SGS services...");
            // executeInstall only starts a thread, so main returns at once. That thread is
            // non-daemon, so the JVM keeps running until the install finishes.
            executeInstall();
            return;
        }
    }


    /**
     * Lists the domain names held by DomainDetailsDao one per line, and prints nothing when the
     * list is null or empty.
     */
    private static void printDomainsConfigured() {
        List<String> domains = DomainDetailsDao.getInstance().getDomainNameList();
        if (domains == null || domains.isEmpty()) return;
        OUT.println("Domains that are configured in the CentralServer:-");
        domains.forEach(OUT::println);
    }

    /**
     * Returns the parsed response when it passes every check, or null after printing a reason. The
     * checks run in this order: not_supported, missing BuildNumber, license, NAT saved, NAT
     * private, server reachability, ErrorMsg. A JSONException prints the incompatibility message
     * and is not rethrown.
     */
    public static JSONObject processServerDetails(String content) {
        JSONObject responseJSON = null;
        try {
            // An empty response returns null, because responseJSON is never assigned on this
            // branch.
            if (content.isEmpty()) {
                OUT.println("Error in configuration check logs Files. <a href=\"#\">Learn More.</a>");
                OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                LOGGER.log(Level.SEVERE, "No response received from server");
            } else {
                responseJSON = new JSONObject(content);
                if (responseJSON.has("not_supported") && responseJSON.getBoolean("not_supported")) {
                    String productname = responseJSON.getString("ProductName");
                    OUT.println(productname + " does not support Secure Gateway Server");
                    LOGGER.log(Level.SEVERE, productname, " does not support forwarding server");
                    return null;
                } else if (!responseJSON.has("BuildNumber")) {
                    // A response without a BuildNumber is rejected. The DCEE product code gets its
                    // own upgrade message, and every other code gets the generic one.
                    if (responseJSON.has("ProductCode") && responseJSON.getString("ProductCode").equalsIgnoreCase("DCEE")) {
                        OUT.println("Desktop Central server configured is incompatible. Kindly upgrade internal server to Build 100138 or above");
                    } else {
                        OUT.println("Server configured is incompatible, Kindly update to the latest. <a href=\"#\">Learn More.</a>");
                        OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                    }
                    LOGGER.log(Level.SEVERE, "Upgrade Internal server to use Secure Gateway Server");
                    return null;
                } else {
                    if (responseJSON.has("isLicenseValid")) {
                        // The license is enforced only when isLicenseValid is present,
                        // WebServerUtil.isLicenseCheckNeeded() is true, and the value is false.
                        if (WebServerUtil.isLicenseCheckNeeded() && !responseJSON.getBoolean("isLicenseValid")) {
                            String errorMsg = responseJSON.getString("licenseErrorMsg");
                            OUT.println(errorMsg);
                            OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                            LOGGER.log(Level.SEVERE, "Forwarding server is not supported.");
                            return null;
                        }
                    }
                    if (responseJSON.has("nat_saved")) {
                        // nat_private is consulted only when nat_saved is present and true. For
                        // example, nat_saved true with nat_private true is rejected, while
                        // nat_saved true without nat_private passes.
                        if (!responseJSON.getBoolean("nat_saved")) {
                            OUT.println("The NAT settings on the Central Server are not set up properly. Configure NAT settings to proceed with the setup of the Secure Gateway Server. <a href=\"#\">Learn More.</a>");
                            OUT.println("For NAT configuration, visit: https://www.calvodex.com/products/desktop-central/secure-communication-of-mobile-users-using-forwarding-server.html#nat");
                            LOGGER.log(Level.SEVERE, "NAT Settings were not saved in internal server. Configure NAT settings and then try again");
                            return null;
                        } else if (responseJSON.has("nat_private")) {
                            if (responseJSON.getBoolean("nat_private")) {
                                OUT.println("Secure Gateway Server requires NAT settings configured to manage devices via the internet. Please configure your NAT settings accordingly. <a href=\"#\">Learn More.</a>");
                                OUT.println("For NAT configuration, visit: https://www.calvodex.com/products/desktop-central/secure-communication-of-mobile-users-using-forwarding-server.html#nat");
                                LOGGER.log(Level.SEVERE, "NAT saved as inside LAN, Configure NAT via internet and try again");
                                return null;
                            }
                        }
                    }
                    if (responseJSON.has("isFSReachable") && !responseJSON.getBoolean("isFSReachable")) {
                        OUT.println("Secure Gateway Server is not reachable from server. Kindly check if the ports are open Port: " + responseJSON.get("httpsPort"));
                        LOGGER.log(Level.SEVERE, "Forwarding server ports is not reachable from server");
                        return null;
                    }
                    // Any ErrorMsg in the response rejects it, even after all earlier checks have
                    // passed.
                    if (responseJSON.has("ErrorMsg")) {
                        String errorMsg = responseJSON.getString("ErrorMsg");
                        OUT.println(errorMsg);
                        LOGGER.log(Level.SEVERE, errorMsg);
                        return null;
                    }
                }
            }
        } catch (JSONException ex) {
            OUT.println("Server configured is incompatible, Kindly update to the latest. <a href=\"#\">Learn More.</a>");
            OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
            LOGGER.log(Level.SEVERE, "JSONException in processServerDetails()", ex);
        }
        return responseJSON;
    }


    /**
     * Sends AD credentials: the password is Base64 of its UTF-8 bytes, which is an encoding rather
     * than encryption, and auth_type and domainName select the domain login. The response goes to
     * postAuthResponseHandling, which prompts for an OTP when the server requires one.
     */
    public static String saveServerAuthToken(String serverName, int httpsPort, String userName, char[] password, String domainName) throws JSONException, IOException {
        JSONObject parameters = new JSONObject();
        String passwordVal = Base64.getEncoder().encodeToString(String.valueOf(password).getBytes("UTF-8"));
        ForwardingServerConfiguratorImpl fsImpl = new ForwardingServerConfiguratorImpl();
        parameters.put("username", userName);
        parameters.put("password", passwordVal);
        parameters.put("auth_type", "ad_authentication");
        parameters.put("domainName", domainName);
        String requestMethod = "GET";
        String content = fsImpl.getResponseFromServer(serverName, httpsPort, "/api/1.4/fwserver/authentication", parameters, requestMethod);
        return postAuthResponseHandling(serverName, httpsPort, content);
    }

    /**
     * Same request as the AD overload, but with auth_type local_authentication and no domainName
     * parameter.
     */
    public static String saveServerAuthToken(final String serverName, final int httpsPort, String userName, char[] password) throws JSONException, IOException {
        JSONObject parameters = new JSONObject();
        final String passwordVal = Base64.getEncoder().encodeToString(String.valueOf(password).getBytes("UTF-8"));
        final ForwardingServerConfiguratorImpl fsImpl = new ForwardingServerConfiguratorImpl();
        parameters.put("username", userName);
        parameters.put("password", passwordVal);
        parameters.put("auth_type", "local_authentication");
        final String requestMethod = "GET";
        final String content = fsImpl.getResponseFromServer(serverName, httpsPort, "/api/1.4/fwserver/authentication", parameters, requestMethod);
        return postAuthResponseHandling(serverName, httpsPort, content);
    }

    /**
     * Returns "success" only after the auth response is written to the auth conf. It returns ""
     * when there is no response or an OTP entry is empty; every other outcome returns an error
     * message.
     */
    private static String postAuthResponseHandling(String serverName, int httpsPort, String content) throws JSONException, IOException {
        String responseMsg = "";
        boolean isInvalidOTP;
        if (content == null) {
            OUT.println("No response received from server. Please check the FSlogManualConfig log and try again.");
            LOGGER.log(Level.WARNING, "No response received from server");
            return responseMsg;
        } else {
            ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
            // Retries reuse the first login response, because each OTP request takes its uid from
            // the content passed in, while content itself is replaced by each OTP-validation
            // response.
            String originalContent = content;
            responseMsg = "Incorrect Credentials.";
            if (ConfigurationUtil.isResponseValid(content)) {
                if (ConfigurationUtil.isTwoFactorAuthenticationEnabled(content)) {
                    LOGGER.log(Level.INFO, "Two Factor Authentication Enabled");
                    OUT.println("Two Factor Authentication is enabled");
                    content = getAndValidateOTP(serverName, httpsPort, content);

                    if (content == null || content.isEmpty()) {
                        return "";
                    }

                    isInvalidOTP = ConfigurationUtil.isInvalidOTP(content);
                    if (isInvalidOTP) {
                        // When getResponseMessageForError returns a non-null message, the fixed
                        // invalid-OTP text is shown in its place.
                        responseMsg = configurator.getResponseMessageForError(content);
                        if (responseMsg != null) {
                            responseMsg = "Invalid One Time Password. Please try again.";
                        }
                        OUT.println(responseMsg);
                        OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                    }

                    int count = 0;
                    // Allows up to three retries after the first wrong OTP, so four entries in
                    // all. With four wrong entries, count reaches 3 on the last one, "Maximum
                    // attempts reached" is printed, and the message is returned.
                    while (isInvalidOTP && count < 3) {
                        content = getAndValidateOTP(serverName, httpsPort, originalContent);
                        if (content == null || content.isEmpty()) {
                            return "";
                        }

                        isInvalidOTP = ConfigurationUtil.isInvalidOTP(content);
                        count++;

                        if (isInvalidOTP) {
                            responseMsg = configurator.getResponseMessageForError(content);
                            if (responseMsg != null) {
                                responseMsg = "Invalid One Time Password. Please try again.";
                            }
                            if (count == 3) {
                                OUT.println("Maximum attempts reached. Authentication failed.");
                                return responseMsg;
                            }
                            OUT.println(responseMsg);
                            OUT.println("For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
                        }
                    }
                }
                // This covers both OTP validation and plain logins. An invalid response returns
                // the server's error_description when one is present, or otherwise the fixed
                // improper-response text, including when reading the JSON throws.
                if (!ConfigurationUtil.isResponseValid(content)) {
                    try {
                        JSONObject jsonObject = configurator.getJSONInstance(content);
                        if (jsonObject != null && jsonObject.has("error_description") && jsonObject.get("error_description") != null) {
                            String errorDescription = jsonObject.getString("error_description");
                            LOGGER.info("error response desc - " + errorDescription);
                            return errorDescription;
                        } else {
                            return "Improper response from Internal Server. Please contact support with logs.";
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Error while retrieving response error description", e);
                        return "Improper response from Internal Server. Please contact support with logs.";
                    }
                }
                // An authenticated user who fails isAuthorizedUser gets a message and nothing is
                // written to the auth conf.
                if (!configurator.isAuthorizedUser(content)) {
                    return "Unauthorized Access. Please Configure using Administrator.";
                }

                configurator.writeIntoAuthConf(content);
                return "success";

            } else {
                // The first response failed isResponseValid. The result is the server's
                // error_description if there is one, else "Incorrect Credentials."; a lookup
                // failure is only logged.
                JSONObject jsonObject = configurator.getJSONInstance(content);
                try {
                    if (jsonObject != null && jsonObject.has("error_description") && jsonObject.get("error_description") != null) {
                        responseMsg = jsonObject.getString("error_description");
                        LOGGER.info("error response desc - " + responseMsg);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while retrieving response error description", e);
                }
                LOGGER.log(Level.WARNING, "Incorrect Credentials ", content);
                return responseMsg;
            }
        }
    }

    /**
     * Reads the OTP directly from IN, not through the hidden prompt. An empty OTP prints a notice
     * and returns "", which both callers treat as the end of authentication. The uid comes from
     * the given login response.
     */
    public static String getAndValidateOTP(String serverName, int httpsPort, String content) throws JSONException, IOException {
        OUT.print("\nEnter One Time Password: ");
        String twoFactorOTP = IN.readLine().trim();

        if (twoFactorOTP.isEmpty()) {
            OUT.println("OTP cannot be empty");
            return "";
        }

        String uniqueID = ConfigurationUtil.getUniqueID(content);
        JSONObject twoFactParams = new JSONObject();
        twoFactParams.put("otp", twoFactorOTP);
        twoFactParams.put("uid", uniqueID);
        twoFactParams.put("rememberme_enabled", "false");

        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        return configurator.getResponseFromServer(serverName, httpsPort, "/api/1.4/desktop/authentication/otpValidate", twoFactParams, "GET");
    }


    /**
     * Requires serverName to be non-null. Input is invalid when the trimmed name is empty or the
     * port is 0. For example, "   " with port 443 is invalid, while any non-zero port passes,
     * including negative ones.
     */
    private static boolean validateBaseInput() {
        LOGGER.log(Level.INFO, "Check empty input...");
        boolean validInput = true;
        if (serverName.trim().equalsIgnoreCase("") || serverName.length() == 0) {
            LOGGER.log(Level.INFO, "Server name is empty");
            validInput = false;
        }
        if (httpsPort == 0) {
            LOGGER.log(Level.INFO, "Port value is empty");
            validInput = false;
        }
        return validInput;
    }

    /**
     * Every exception is caught here and printed, so this method does not propagate failures. A
     * certificate outside its validity period, or a check that throws, marks it invalid. Paths
     * that return early or end in a connection error leave both certificate flags unchanged.
     */
    public static void handleServerRootCertificate(ServerDetailsMeta serverDetailsMeta) throws Exception {
        try {
            // The settings are read before the input check, so serverName must already be set.
            Properties webServerProps = WebServerUtil.getWebServerSettings(serverName);

            // hostname.check.disable is forced to true and saved only when strict HTTPS is already
            // disabled in the settings and the key already exists; a missing key is not added.
            if (Boolean.parseBoolean(webServerProps.getProperty("disable.strict.https.comm")) && webServerProps.containsKey("hostname.check.disable")) {
                webServerProps.setProperty("hostname.check.disable", "true");
                WebServerUtil.updateWebServerProperties(serverName, webServerProps);
            }

            // isConnectionSuccessful prints its own message when nothing is listening on the port.
            if (!validateBaseInput() || !isConnectionSuccessful()) return;

            serverDetailsMeta.serverName = serverName;
            serverDetailsMeta.httpsPort = httpsPort;
            LOGGER.log(Level.INFO, "Server name has been validated and is reachable.");

            Map<String, Object> loadedCertificateObject = CertificateUtil.getInstance().checkPortIsAvailable(serverName, httpsPort);
            // A map without CERTIFICATE_TYPE is treated as NONE, which sends it to
            // showCertificateError and its default branch.
            String certificateType = (String) loadedCertificateObject.getOrDefault("CERTIFICATE_TYPE", "NONE");

            // A missing NOT_BEFORE_MS or NOT_AFTER_MS throws NullPointerException in
            // isCertificateHasValidPeriod. The RuntimeException branch below catches it and marks
            // the certificate invalid.
            if(isCertificateHasValidPeriod(loadedCertificateObject)) {
                if ("NONE".equals(certificateType) || !CertificateUtil.getInstance().checkCertificateAndHostSame()) {
                    showCertificateError(webServerProps, certificateType, serverDetailsMeta);
                } else {
                    LOGGER.log(Level.INFO, "Certificate and hostname match.");
                    // A THIRD_PARTY_CA certificate that matches the host is accepted without a
                    // prompt. Other types show their details and continue only on a "yes" in any
                    // case; any other answer exits with status 0.
                    boolean isThirdParty = "THIRD_PARTY_CA".equals(certificateType);
                    if (!isThirdParty && loadCertificateDialog(loadedCertificateObject).trim().equalsIgnoreCase("yes") == false) {
                        LOGGER.log(Level.INFO, "Certificate acknowledgement failed.");
                        OUT.println("Certificate not trusted or rejected by user.");
                        invokeJVMExit(0);
                        return;
                    }
                    // Strict HTTPS stays on for a matching certificate, so nextPage(false) adds it
                    // to the keystore here.
                    nextPage(false);
                }
            } else {
                OUT.println("Certificate is expired or not valid.");
                isInvalidCertificate = true;
            }
        } catch (SocketTimeoutException e) {
            LOGGER.log(Level.SEVERE, "Socket timeout: ", e);
            OUT.println("Error: Connection timed out.");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "IO Exception: ", e);
            OUT.println("Error: Unable to connect.");
        } catch (RuntimeException e) {
            LOGGER.log(Level.INFO, "WebSettings.conf error: ", e);
            OUT.println("Certificate validation failed or missing.");
            isInvalidCertificate = true;
        } catch (Exception e) {
            // Two exception messages are matched by exact text to choose a clearer printed line;
            // every other exception prints its own message.
            if ("DNS name not found, only ip entries!".equals(e.getMessage())) {
                OUT.println("Only IP found. No valid DNS.");
            } else if (("IssuerDN and Subject DN mismatch error").equals(e.getMessage())) {
                OUT.println("Certificate root validation failed.");
            } else {
                LOGGER.log(Level.SEVERE, "Unhandled exception during validation: ", e);
                OUT.println("Validation failed: " + e.getMessage());
            }
            isInvalidCertificate = true;
            LOGGER.log(Level.SEVERE, "Unhandled exception: ", e);
        }
    }


    /**
     * Sets the certificate flags according to the type. Managed or enterprise CA types can
     * continue only if strict HTTPS is already disabled in the settings and the operator agrees.
     * THIRD_PARTY_CA always offers the choice. Every other type, NONE included, is marked invalid.
     */
    private static void showCertificateError(Properties webServerProps, String certificateType, ServerDetailsMeta serverDetailsMeta) throws IOException {
        String exceptionMsg = serverName + " is not present in the certificate fetched from the CentralServer " + Arrays.toString(serverDetailsMeta.serverSAN);
        switch (certificateType) {
            case "MANAGE_ENGINE_CA":
            case "ENTERPRISE_CA":
                LOGGER.log(Level.INFO, "Invalid FQDN for {0}", certificateType);
                // For example, an ENTERPRISE_CA mismatch with disable.strict.https.comm false or
                // absent marks the certificate invalid without a prompt, and main then exits.
                if (webServerProps.containsKey("disable.strict.https.comm")
                        && Boolean.parseBoolean(webServerProps.getProperty("disable.strict.https.comm"))) {
                    String disableStrictHttps = getInputFromCommandLine("\n Do you want to proceed configuration by disabling Strict Https Communication between SGS & CentralSever? (yes/no): ", false);
                    if (disableStrictHttps != null && disableStrictHttps.trim().equalsIgnoreCase("yes")) {
                        canDisabledStrictHttps = true;
                        OUT.println("Proceeding with Strict Https Communication disabled.");
                    } else {
                        OUT.println("Certificate rejected by user, Hence exiting sgs configuration.");
                        invokeJVMExit(0);
                    }
                    // Reached only after a "yes", because a refusal exits the JVM. The certificate
                    // therefore counts as usable with strict HTTPS disabled.
                    canDisabledStrictHttps = true;
                    isInvalidCertificate = false;
                } else {
                    isInvalidCertificate = true;
                }
                OUT.println(exceptionMsg);
                break;
            case "THIRD_PARTY_CA":
                LOGGER.log(Level.INFO, "Invalid FQDN for THIRD_PARTY_CA");
                isInvalidCertificate = false;
                OUT.println(exceptionMsg);
                // A refusal here does not exit; it marks the certificate invalid, and main exits
                // after this returns.
                String disableStrictHttps = getInputFromCommandLine("\n Do you want to proceed configuration by disabling Strict Https Communication between SGS & CentralSever? (yes/no): ", false);
                if (disableStrictHttps != null && disableStrictHttps.trim().equalsIgnoreCase("yes")) {
                    canDisabledStrictHttps = true;
                    OUT.println("Proceeding with Strict Https Communication disabled.");
                } else {
                    isInvalidCertificate = true;
                }
                break;
            default:
                canDisabledStrictHttps = false;
                isInvalidCertificate = true;
                LOGGER.log(Level.INFO, "Invalid FQDN or certificate missing.");
                OUT.println("Certificate validation failed or missing.");
                break;
        }
    }


    /**
     * Reloads the details for serverName and records the strict HTTPS choice, then adds the
     * certificate to the keystore. A keystore failure exits with status 0.
     */
    private static void nextPage(boolean disableStrictHTTPS) throws Exception {
        ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
        serverDetailsMeta.disableStrictHttps = disableStrictHTTPS;
        serverDetailsMeta.reloadDisableStrictHttps = false;
        Properties webServerprops = WebServerUtil.getWebServerSettings(serverName);
        // With strict HTTPS kept on, an existing disable.strict.https.comm entry is reset to false
        // and saved. With strict HTTPS off, the settings are not changed.
        if (!disableStrictHTTPS) {
            if (webServerprops.containsKey("disable.strict.https.comm")) {
                webServerprops.setProperty("disable.strict.https.comm", "false");
                WebServerUtil.updateWebServerProperties(serverName, webServerprops);
            }
        }
        if (CertificateUtil.getInstance().saveCertificateToKeyStore()) {
            LOGGER.log(Level.INFO, "Certificate is added into keystore successfully....");
            OUT.println("[SUCCESS] Certificate has been added to keystore successfully");
        } else {
            LOGGER.log(Level.INFO, "Certificate failed while adding into keystore...");
            OUT.println("[ERROR] Certificate was not added to the trusted store.");
            OUT.println("[INFO] For troubleshooting, visit: https://www.calvodex.com/products/desktop-central/how-to/sgs_reconfigure.html");
            invokeJVMExit(0);
        }
    }

    /**
     * Casting to Long and unboxing requires both entries to be Long; any other type throws
     * ClassCastException. Both bounds are inclusive. For example, with NOT_BEFORE_MS 1000 and
     * NOT_AFTER_MS 5000, a current time of 5000 is valid and 5001 is not.
     */
    private static boolean isCertificateHasValidPeriod(Map<String, Object> object) {
        long validFrom = (Long) object.get("NOT_BEFORE_MS");
        long validTo = (Long) object.get("NOT_AFTER_MS");
        long currentTime = System.currentTimeMillis();

        if (validFrom > currentTime) {
            OUT.println("Server certificate validation error for not before");
            LOGGER.log(Level.INFO, "Server certificate validation error for not before");
            return false;
        } else if (currentTime > validTo) {
            OUT.println("Server certificate validation error for not after");
            LOGGER.log(Level.INFO, "Server certificate validation error for not after");
            return false;
        }

        return true;
    }

    /**
     * Every exit in this class goes through here, and each call passes status 0, failures
     * included.
     */
    private static void invokeJVMExit(int status) {
        System.exit(status);
    }

    /**
     * Checks only that something is listening on the port, with a timeout value of 1000 passed to
     * PortControllerUtil; no certificate is read here.
     */
    private static boolean isConnectionSuccessful() {
        boolean isAccessible = PortControllerUtil.isServerListening(serverName, httpsPort, 1000);
        if (!isAccessible) {
            OUT.println("Server is not reachable. Please check the server name and port.");
        }
        return isAccessible;
    }

    /**
     * Prints the certificate's subject, issuer, SANs, fingerprint and expiry, then returns the raw
     * answer to the proceed prompt. The caller trims it and compares it with "yes".
     */
    private static String loadCertificateDialog(final Map<String, Object> certDetails) throws IOException {
        String subjectDetails = "SUBJECT_DETAILS";
        String issuerDetails = "ISSUER_DETAILS";

        // Handle CERT_DNS which could be String[], Object[], or String
        Object sanObj = certDetails.get("CERT_DNS");
        String sanDisplay;
        if (sanObj instanceof String[]) {
            sanDisplay = String.join(", ", (String[]) sanObj);
        } else if (sanObj instanceof Object[]) {
            sanDisplay = Arrays.stream((Object[]) sanObj)
                    .map(String::valueOf)
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("");
        } else if (sanObj != null) {
            sanDisplay = sanObj.toString();
        } else {
            sanDisplay = "[ ]";
        }

        // A missing subject or issuer entry prints as "null", because String.valueOf is applied to
        // the absent value.
        String subjectDN = certDetails.get(subjectDetails) instanceof String[]
                ? String.join(", ", (String[]) certDetails.get(subjectDetails))
                : String.valueOf(certDetails.get(subjectDetails));

        String issuerDN = certDetails.get(issuerDetails) instanceof String[]
                ? String.join(", ", (String[]) certDetails.get(issuerDetails))
                : String.valueOf(certDetails.get(issuerDetails));

        // The "" default applies only when the key is absent; a key present with a null value
        // prints as "null".
        String thumbprint = String.valueOf(certDetails.getOrDefault("CERT_THUMBPRINT", ""));

        // Handle NOT_AFTER_MS given as a Long or as a numeric string
        String expiryDate = "";
        Object notAfterMsObj = certDetails.get("NOT_AFTER_MS");
        if (notAfterMsObj instanceof Long) {
            // The date is formatted in the JVM's default locale and time zone. An absent
            // NOT_AFTER_MS leaves the expiry blank, and a non-numeric one shows "Unknown".
            expiryDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy")
                    .format(new Date((Long) notAfterMsObj));
        } else if (notAfterMsObj != null) {
            try {
                long ms = Long.parseLong(notAfterMsObj.toString());
                expiryDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy")
                        .format(new Date(ms));
            } catch (Exception ignored) {
                LOGGER.log(Level.WARNING, "Invalid NOT_AFTER_MS format: {0}", notAfterMsObj);
                expiryDate = "Unknown";
            }
        }

        // Strip markup tags from all outputs
        subjectDN = subjectDN.replaceAll("<[^>]*>", "");
        // The pattern removes each span from "<" to the next ">". For example, "CN=<b>host</b>"
        // becomes "CN=host".
        issuerDN = issuerDN.replaceAll("<[^>]*>", "");
        sanDisplay = sanDisplay.replaceAll("<[^>]*>", "");
        thumbprint = thumbprint.replaceAll("<[^>]*>", "");

        OUT.println("Certificate Details:");
        OUT.println("Issued to: " + subjectDN);
        OUT.println("Issued by: " + issuerDN);
        OUT.println("Subject Alternative Names: " + sanDisplay);
        OUT.println("Certificate Fingerprint: " + thumbprint);
        OUT.println("Certificate Expiry Date: " + expiryDate);

        return getInputFromCommandLine("Do you want to proceed? (Yes/No): ", false);
    }


    /**
     * Runs on the install thread after the service is confirmed running. A restart_needed value of
     * "true" is reported once and then removed; doFinalConfiguration runs either way.
     */
    public static void handleInstallationCompletion() throws Exception {
        LOGGER.log(Level.INFO, "Entering CLI completion method");
        // "restart_needed" is read from the SGS settings and removed after it has been reported
        // once.
        String restartRequired = WebServerUtil.getSGSProperty("restart_needed");
        if (restartRequired != null && restartRequired.equalsIgnoreCase("true")) {
            WebServerUtil.removeSGSProperty("restart_needed");
            OUT.println("\n[SUCCESS] Secure Gateway Server has been installed successfully.");
            OUT.println("Please restart the Secure Gateway Service to apply changes.");
        } else {
            OUT.println("\n[SUCCESS] Secure Gateway Server installation completed.");
        }
        WebServerUtil.doFinalConfiguration(serverName);
        LOGGER.log(Level.INFO, "Installation complete.");
        OUT.println("[INFO] Configuration has been finalized and stored.");
    }

    /**
     * Starts a thread named "Service Code Execution", which renames itself to the FQDN and runs
     * the install or reinstall. It then records the server and finalises the configuration.
     * Exceptions on that thread are only logged and never reach main.
     */
    public static void executeInstall() {
        final Runnable runner = new Runnable() {
            public void run() {
                try {
                    Thread.currentThread().setName(serverName);
                    String installConfLocation = System.getProperty("server.home") + File.separator + "conf" + File.separator + "install.conf";
                    boolean serviceSuccess = false;
                    // With a retry count of 3, the service status is checked up to four times
                    // after the initial 10-second wait.
                    int retryCount = 3;
                    LOGGER.info("Reconfiguring changes...");
                    OUT.println("[INFO] Reconfiguring SGS setup...");
                    Properties installProps = new Properties();
                    // isSGSConfigurationCompleted is written as false to install.conf before any
                    // service operation starts.
                    installProps.put("isSGSConfigurationCompleted", "false");
                    FileAccessUtil.storeProperties(installProps, installConfLocation, true, "#$Id$\n\n#installation parameters\n");
                    if (SGSConfigurationUtil.getInstallMode()) {
                        serviceSuccess = doInstallation(retryCount);
                    } else {
                        serviceSuccess = doReInstallation(retryCount);
                    }
                    if (serviceSuccess) {
                        // Objects.toString turns a missing property into "", so the first
                        // successful server is stored on its own.
                        StringBuilder configuredServers = new StringBuilder(Objects.toString(WebServerUtil.getSGSProperty("configuredServers"), ""));
                        if (configuredServers.length() == 0) {
                            WebServerUtil.addSGSProperty("configuredServers", serverName);
                        } else {
                            List<String> servers = new ArrayList<>(Arrays.asList(configuredServers.toString().split(" ")));
                            // The membership test is exact and case-sensitive. For example,
                            // "a.host" plus "b.host" is stored as "a.host b.host", while adding
                            // "a.host" again leaves the list unchanged.
                            if (!servers.contains(serverName)) {
                                configuredServers.append(" ").append(serverName);
                            }
                            WebServerUtil.addSGSProperty("configuredServers", configuredServers.toString().trim());
                        }
                        handleInstallationCompletion();
                        OUT.println("[SUCCESS] Secure Gateway Server started successfully.");
                    } else {
                        OUT.println("[ERROR] Secure Gateway Server could not be started.");
                        OUT.println("1. Check if certificates are properly copied to nginx/conf");
                        OUT.println("2. Verify that no other services are using the configured ports.");
                    }
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE, "Thread interrupted during install process", ex);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception during SGS install execution", e);
                }
            }
        };
        Thread t = new Thread(runner, "Service Code Execution");
        t.start();
    }

    /**
     * Reinstalls and starts the service, waits 10 s, then polls for RUNNING every 5 s, retryCount
     * + 1 times at most. With 3, the checks fall near 10, 15, 20 and 25 s, and a last 5 s pause
     * comes before returning false.
     */
    private static boolean doReInstallation(int retryCount) throws InterruptedException {
        boolean serviceSuccess = false;
        LOGGER.info("Reinstalling Service...");
        doServiceOperation("reinstall");
        LOGGER.info("Starting Service...");
        doServiceOperation("start");
        Thread.sleep(10000);
        LOGGER.info("Checking Status of Service...");
        while (retryCount >= 0) {
            LOGGER.info("Checking status, attempt " + (4 - retryCount));
            String serviceStatus = SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
            if ("RUNNING".equalsIgnoreCase(serviceStatus)) {
                LOGGER.info("Service is running.");
                serviceSuccess = true;
                break;
            }
            Thread.sleep(5000);
            retryCount--;
        }
        return serviceSuccess;
    }

    /**
     * Same polling as doReInstallation, but begins with a fresh "install" instead of "reinstall";
     * install mode chooses this path.
     */
    private static boolean doInstallation(int retryCount) throws InterruptedException {
        boolean serviceSuccess = false;
        LOGGER.info("Installing Service...");
        doServiceOperation("install");
        LOGGER.info("Starting Service...");
        doServiceOperation("start");
        Thread.sleep(10000);
        LOGGER.info("Checking Status of Service...");
        while (retryCount >= 0) {
            LOGGER.info("Checking status, attempt " + (4 - retryCount));
            String serviceStatus = SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus();
            if ("RUNNING".equalsIgnoreCase(serviceStatus)) {
                LOGGER.info("Service is running.");
                serviceSuccess = true;
                break;
            }
            Thread.sleep(5000);
            retryCount--;
        }
        return serviceSuccess;
    }

    /**
     * Exceptions are logged and swallowed, so a failed operation shows up only through the status
     * polling that follows.
     */
    public static void doServiceOperation(String operation) {
        try {
            WebServerUtil.webServerAction(operation, false);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception in submit service", ex);
        }
    }

    /**
     * Returns the raw line, or null at end of input. In hidden mode at a terminal an eraser thread
     * keeps overwriting what is typed while readLine blocks, and it is halted once the line arrives;
     * input that is not typed at a terminal is not echoed, so there is nothing to erase.
     */
    public static String getInputFromCommandLine(String prompt, boolean isHidden) throws IOException {
        ConsoleEraser consoleEraser = null;
        if (isHidden && System.console() != null) {
            consoleEraser = new ConsoleEraser();
        }
        // The prompt starts on a new line and is printed before the eraser starts, so the prompt
        // itself is not erased.
        OUT.print("\n" + prompt);
        if (consoleEraser != null)
            consoleEraser.start();
        String input = IN.readLine();
        if (consoleEraser != null)
            consoleEraser.halt();
        OUT.print("\b");
        return input;
    }

    /**
     * Each pass moves back one column and prints a space, blanking the last echoed character.
     * Passes repeat about every millisecond until halt clears the flag or the thread is
     * interrupted.
     */
    private static class ConsoleEraser extends Thread {
        private boolean running = true;

        public void run() {
            while (running) {
                OUT.print("\b ");
                try {
                    // sleep is static, so calling it through currentThread still pauses this
                    // eraser thread; an interruption ends the loop.
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Clears the flag only; it does not wait for the eraser thread to finish its current pass.
         */
        public synchronized void halt() {
            running = false;
        }
    }
}
