/*
 * Finds registered servers whose setup no longer matches the configured-servers setting, the
 * multi-server details file or the NGINX per-server conf folders, and disintegrates them. It also
 * removes stale auth files and lock files. checkAndClearInvalidInstallation builds a junk list
 * through checkJunkServerFromServerSettings and getJunkServers, which share and extend one list
 * and shrink the caller's server list as they go. Server details are re-initialized before the
 * lists are read and again before disintegration. The configured-servers setting is a
 * space-separated string that checkJunkServerFromServerSettings reads and
 * removeServerFromServerSettings rewrites.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used for cleaning invalid server configurations,
 * older auth files and multi server lock files.
 */
public class JunkCleanupUtil {
    private static final Logger LOGGER = Logger.getLogger(JunkCleanupUtil.class.getName());
    /**
     * This method compares the registered servers with the server settings,
     * the multi server details file and the nginx server folders. Servers
     * found to be invalid are disintegrated.
     * @param isNginxStartup indicate that the NGINX will be starting up or not
     */
    public static void checkAndClearInvalidInstallation(boolean isNginxStartup){
        LOGGER.log(Level.INFO,"Inside check and clear invalid deletion");
        // Refreshes the cached server details so both name lists below reflect the current state.
        ServerDetailsUtil.reInitConfigurationServerDetails();
        String[] serversFromFile = ServerDetailsUtil.getRegisteredServerNames();
        List<String> serversFromConf = ServerDetailsUtil.getRegisteredServersFromConf();
        List<String> junks = new ArrayList<>();
        if(FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH)) {
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
        }
        // On an NGINX startup the configured-servers setting is not consulted, so junks starts
        // empty.
        if(!isNginxStartup) {
            junks = checkJunkServerFromServerSettings(serversFromConf);
        }
        // Servers already marked as junk are taken out so the later checks neither count them nor
        // add them again.
        serversFromConf.removeAll(junks);
        if(FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)) {
            // Only a count mismatch triggers the per-server checks; equal counts are accepted even
            // if the names differ.
            if (serversFromFile.length != serversFromConf.size()) {
                junks = getJunkServers(serversFromFile, serversFromConf, junks);
            }
        } else if(serversFromConf.size() != 1) {
            for (String server : serversFromConf) {
                if(!FileAccessUtil.isFileExists(NginxConfigurationUtil.getNginxConfFolder(server))) {
                    junks.add(server);
                }
            }
        }
        // Details are refreshed again before disintegration, and the integrated details are
        // re-initialized only when something was removed.
        ServerDetailsUtil.reInitConfigurationServerDetails();
        if(!junks.isEmpty()) {
            for(String server: junks) {
                // Passes true here, whereas clearAllServers passes false.
                ServerDisIntegrationUtil.disIntegrateServer(server, true);
            }
            ServerDetailsUtil.reInitIntegratedServerDetails();
        }
        // The details file is deleted only when the name array is non-null and has fewer than two
        // entries. Deletion errors are logged, not thrown.
        if(serversFromFile != null && serversFromFile.length < 2) {
            try {
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while deleting Multi Server Details file {0}", new Object[]{e});
            }
        }
        // Lock-file cleanup is delegated to the current server configuration mode and runs whether
        // or not any junk was found.
        SGSFactoryProvider.getServerConfigurationMode().clearLockFilesOnConfiguration();
        LOGGER.log(Level.INFO,"Exiting check and clear invalid deletion");
    }

    /**
     * Adds to and returns the caller's junks list, and removes entries from the caller's
     * serversFromConf. Example: the file lists [a, b] and the conf has [a, b, c], all with NGINX
     * folders. The counts differ, no folder is missing, and c is not in the file list, so junks
     * gains c.
     */
    private static List<String> getJunkServers(String[] serversFromFile, List<String> serversFromConf, List<String> junks) {

        for(int serverCount = serversFromConf.size() - 1; serverCount >= 0 ; serverCount--){
            String server = serversFromConf.get(serverCount);
            if(!FileAccessUtil.isFileExists(NginxConfigurationUtil.getNginxConfFolder(server))) {
                junks.add(server);
            }
        }

        // Removing the servers just found keeps the second pass from adding the same server twice.
        serversFromConf.removeAll(junks);

        // Arrays.asList is used here only for contains checks.
        List<String> servers = Arrays.asList(serversFromFile);

        for(int serverCount=serversFromConf.size() - 1; serverCount>=0 ; serverCount--){
            String server=serversFromConf.get(serverCount);
            if(!servers.contains(server)){
                junks.add(server);
            }
        }

        return junks;
    }

    /**
     * This method removes older auth files which are no longer valid.
     */
    public static void clearOlderAuthConf() {
        try {

            // Check for the auth file in existing path : /conf
            if(FileAccessUtil.isFileExists(PathConstants.CONF_DIRECTORY+"auth.json")){
                FileAccessUtil.deleteFile(PathConstants.CONF_DIRECTORY+"auth.json");
            }

            // Check for the auth file in each server folder and delete invalid auth file
            List<String> serverNames = ServerDetailsUtil.getRegisteredServersFromConf();
            for (String server : serverNames) {
                String authConfPath = SGSConfigurationUtil.getConfFilePathForServer(server, "auth.json");
                // The check runs for this server right before the shared APIKeyStatus instance is
                // read, so each pass reads the status just after its own server's check.
                ConfigurationUtil.checkAPIkeyEnabledStatus(server,String.valueOf(ServerDetailsUtil.fetchServerSpecificDetails(server).httpsPort));
                boolean isApiKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid();
                // Only an existing per-server file with an invalid key is deleted; a valid key
                // keeps the file.
                if(!isApiKeyValid && FileAccessUtil.isFileExists(authConfPath)) {
                    LOGGER.log(Level.INFO,"Auth File is not created yet, but the older auth file still exists. So the older file will be deleted !!");
                    FileAccessUtil.deleteFile(authConfPath);
                }
            }

            // Deleting property after file cleanup
            WebServerUtil.removeWebServerPropertyFromTemplate("isAuthFileCleanupNeeded");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while deleting auth file : ",e);
        }
    }

    /**
     * To clear the Multi Server Configuration lock files.
     */
    public static void clearMultiServerLockFiles(){
            // Unlike the startup cleanup, no existence checks are made before these deletes, and
            // the details file is removed as well.
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_PPM_LOCK_PATH);
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
    }

    /**
     * This method is used to verify serverName is available in the configured servers setting or not
     * @param serversFromConf - this is list of registered servers
     * @return - serverNames which are not available in the configured servers setting
     */
    public static List<String> checkJunkServerFromServerSettings(List<String> serversFromConf) {
        List<String> junks = new ArrayList<>();
        String configuredServers = null;
        try {
            configuredServers = WebServerUtil.getSGSProperty("configuredServers");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting SGS Property {0}", e);
        }

        // A null or empty setting marks nothing as junk in this check. Example: the setting "s1
        // s2" with conf servers [s1, s3] gives [s3].
        if(configuredServers != null && !configuredServers.isEmpty()) {
             List<String> serversFromServerSettings = new ArrayList<>(Arrays.asList(configuredServers.split(" ")));
            for (String server : serversFromConf) {
                if (!serversFromServerSettings.contains(server)) {
                    junks.add(server);
                }
            }
        }

        // In multi-server mode, a server still listed in the registered names is spared. In the
        // example, s3 is dropped from junks if it is listed there, giving [].
        if(ServerDetailsUtil.isMultiServerConfigured() && !junks.isEmpty()){
            List<String> multiServerConfiguredServers = Arrays.asList(ServerDetailsUtil.getRegisteredServerNames());
            int junkCount = junks.size();
            // Iterates backwards so removing an entry does not shift the entries still to be
            // checked.
            for(int serverCount = junkCount-1; serverCount>=0 ; serverCount--){
                String server=junks.get(serverCount);
                if(multiServerConfiguredServers.contains(server)){
                    junks.remove(server);
                }
            }
        }

        return junks;
    }

    public static void removeServerFromServerSettings(String serverName){
            try{
            // A null setting makes the StringBuilder constructor throw NullPointerException, which
            // is caught and logged.
            StringBuilder configuredServers = new StringBuilder(WebServerUtil.getSGSProperty("configuredServers"));
            List<String> servers = new ArrayList<>(Arrays.asList(configuredServers.toString().split(" ")));

            if(servers.contains(serverName)){
                // List.remove(Object) drops only the first match, so a duplicated name leaves one
                // copy behind.
                servers.remove(serverName);
                configuredServers = new StringBuilder();
                for (String server : servers) {
                    // Each name gets a leading space and the result is trimmed, so removing b from
                    // "a b c" stores "a c".
                    configuredServers.append(" ").append(server);
                }
                WebServerUtil.addSGSProperty("configuredServers", configuredServers.toString().trim());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while removing server - {0} from server settings.", serverName);
        }
    }

    /**
     * Disintegrates every server in the conf with the flag set to false, without any validity
     * check.
     */
    public static void clearAllServers() {
        List<String> serversFromConf = ServerDetailsUtil.getRegisteredServersFromConf();
        for (String server : serversFromConf) {
            ServerDisIntegrationUtil.disIntegrateServer(server, false);
        }
    }
}
