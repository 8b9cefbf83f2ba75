/*
 * Polls each registered server's license endpoint and, when a server reports an invalid license,
 * lets the active configuration mode decide whether the forwarding server must be rebuilt. The
 * reload flag is set inside the loop but acted on only once after all servers are checked, so
 * Nginx is restarted at most once per run. Folder permissions are also reapplied on each iteration
 * unless that server's web settings turn them off.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * LicenseCheckTask checks if the license of each monitored server is in valid state or not
 * If in invalid state, the forwarding server reloads itself to prevent further access to any invalid servers
 */

public class LicenseCheckTask implements Runnable {


    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");


    @Override
    public void run() {

        // Load current list of monitored servers in forwarding conf
        boolean isReloadRequired = false;
        List<String> registeredServers = ServerDetailsUtil.getRegisteredServersFromConf();

        for (String serverName : registeredServers) {
            JSONObject responseObject;
            LOGGER.log(Level.INFO, "License Check task invoked for {0} ", serverName);
            ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            // Names the current thread after the server being checked.
            Thread.currentThread().setName(serverName);
            try {
                // An exception from this request or from the parsing below is caught for this
                // server only, so the remaining servers are still checked, but this server's
                // permission step is skipped.
                responseObject = SchedulerUtil.getDataFromServer("/api/1.4/fwserver/license", null, "GET", serverDetails);
                LOGGER.log(Level.INFO, "Got response for license check from {0} : {1}", new Object[]{serverDetails.serverName, responseObject});
                if (responseObject.has("message_response")) {
                    JSONObject messageResponseJSON = responseObject.getJSONObject("message_response");
                    if (messageResponseJSON.has("license")) {
                        JSONObject licenseJSON = messageResponseJSON.getJSONObject("license");
                        // There are three outcomes: true only logs, false hands off to the
                        // configuration mode, and a missing key only logs; a missing
                        // message_response or license object skips all three silently.
                        if (licenseJSON.has("isValid") && licenseJSON.getBoolean("isValid")) {
                            LOGGER.log(Level.INFO, "License valid for server : {0} ", serverName);
                        } else if (licenseJSON.has("isValid") && !licenseJSON.getBoolean("isValid")) {
                            LOGGER.log(Level.INFO, "License Invalid for server : {0} ", serverName);
                            // The result overwrites the flag rather than combining with it, so
                            // after the loop it holds the answer for the last server reported
                            // invalid.
                            isReloadRequired = SGSFactoryProvider.getServerConfigurationMode().checkAndActOnInvalidLicense(LOGGER, serverName);
                        } else {
                            LOGGER.log(Level.INFO, "isValid not found in License JSON for server : {0} ", serverName);
                        }

                    }
                }

                Properties webServerProps = WebServerUtil.getWebServerSettings(serverName);
                // Folder permissions are updated unless disabled for this server
                if (!(webServerProps.containsKey("disable.folder.permission") && webServerProps.getProperty("disable.folder.permission").equalsIgnoreCase("true"))) {
                    // The path is the shared server home rather than anything server specific, so
                    // these two steps repeat for every server that is not opted out.
                    WebServerUtil.executeSetFolderPermissions(SGSConfigurationUtil.getServerHomeCanonicalPath(), true);
                    SGSFactoryProvider.getOSUtilsAPI().setAllAdminUserPermissionRX();
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception on running License Check task", e);
            }

            LOGGER.log(Level.INFO, "License Check task ended for {0} ", serverName);
        }
        try {
            // The order matters: the running Nginx is stopped, the forwarding configuration is
            // regenerated, and then Nginx is started so it reads the new files.
            if (isReloadRequired) {
                SGSFactoryProvider.getNginxStarterImpl().checkAndKillNginxProcess();
                SGSFactoryProvider.getForwardingServerConfiguratorImpl().doConfiguration(false);
                ServiceUtil.startNginxProcess();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception on reloading server after disintegration", e);
        }
    }
}
