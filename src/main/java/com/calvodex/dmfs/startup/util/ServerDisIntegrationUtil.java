/*
 * Removes one registered server's data and then reconfigures the install around the servers left.
 * main asks the user for a server name and, if one is chosen, passes it to a confirmation window
 * with restart turned off. disIntegrateServer first calls disIntegrateSingleConfiguredServer. It
 * then either reverts nginx to single-server form or drops the server's line from the multi-server
 * details file. Finally it makes the first remaining server current and either launches the
 * configure script or marks the gateway configured, optionally restarting the web server.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.startup.ui.UserConfirmationWindow;
import com.calvodex.dmfs.startup.util.multiServerUtil.ConfigurationsLoaderImpl;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerDisIntegrationUtil {

    private static final Logger LOGGER = Logger.getLogger(ServerDisIntegrationUtil.class.getName());

    public static void main(String[] args) {
        String label = "Select the server to remove";
        String serverName = UserConfirmationWindow.getServerConfirmation(label);
        if (serverName != null) {
            UserConfirmationWindow.getConfirmationForDisIntegration(serverName,false);
        }
    }

    public static void disIntegrateServer(String serverName, boolean isRestartRequired) {
        try {
            // Read once, before anything is removed; the same value picks the cleanup branch below
            // and decides whether the configured flag and restart steps run.
            boolean isMultiServerLock = FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
            disIntegrateSingleConfiguredServer(serverName);
            LOGGER.log(Level.INFO,"Server - {0}  dis-integrated successfully!",serverName);
            int currentConfiguredServers = ServerDetailsUtil.getRegisteredServersFromConf().size();
            // With fewer than two servers left and no lock, the details file is deleted and
            // placeholders are rewritten in the nginx .conf files and both template directories.
            // For example, two registered minus one leaves one and takes this branch, while three
            // minus one leaves two and takes the else branch.
            if (currentConfiguredServers < 2 && !isMultiServerLock){
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
                List<String> confFiles = FileAccessUtil.getFilesOfType(PathConstants.NGINX_CONF_DIRECTORY, "conf");
                ConfigurationsLoaderImpl.replacePlaceholdersInConf(confFiles);
                List<String> templateFiles = FileAccessUtil.getFilesOfType(PathConstants.NGINX_CONF_TEMPLATES_DIRECTORY, "template");
                templateFiles.addAll(FileAccessUtil.getFilesOfType(PathConstants.NGINX_CONF_SERVERS_DIRECTORY, "template"));
                ConfigurationsLoaderImpl.replacePlaceholdersInConf(templateFiles);
            }else if(FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)){
                FileAccessUtil.removeLineInFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH,serverName);
            }
            // If no server remains, get(0) throws and the catch below logs it, so nothing after
            // this line runs.
            String serverToRetain = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
            SGSConfigurationUtil.setServerInConfiguration(serverToRetain);
            // The thread name carries the current server; reloadNginxServer reads it to choose
            // which conf files to generate.
            Thread.currentThread().setName(serverToRetain);
            LOGGER.log(Level.INFO,"Server to retain after dis-integration is {0}",serverToRetain);
            // invokeFSConfigureBat ends the JVM after launching the script, so the flag and
            // restart steps are skipped in this case.
            if(FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)){
                ServiceUtil.invokeFSConfigureBat();
                return;
            }
            if(!isMultiServerLock){
                SGSConfigurationUtil.getInstance().setSGSConfigured(true);
                if(isRestartRequired){
                    WebServerUtil.webServerAction("stop",false);
                    SGSFactoryProvider.getForwardingServerConfiguratorImpl().doConfiguration(false);
                    WebServerUtil.webServerAction("start",false);
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while dis-integrating server : {0} ", e);
        }
    }

    /**
     * Deletes the server's conf folder and its nginx folder, each only when it exists and the
     * traversal check against its parent directory returns false, then removes the server from
     * server settings and reinitialises the server details. Exceptions are logged, not thrown, so
     * disIntegrateServer goes on with its remaining steps.
     */
    public static void disIntegrateSingleConfiguredServer(String serverName) {
        /*
          Removing conf folder
         */
        try {
            String confFiles = SGSConfigurationUtil.getConfFolder(serverName);
            if (!FileAccessUtil.isPathTraversalExists(confFiles, PathConstants.SERVERS_CONF_DIRECTORY)) {
                if (FileAccessUtil.isFileExists(confFiles)) {
                    FileAccessUtil.deleteFolder(new File(confFiles));
                }
            }

            /*
              Removing certificate files & other configurations
             */
            String certificateFiles = NginxConfigurationUtil.getNginxConfFolder(serverName);
            if (!FileAccessUtil.isPathTraversalExists(certificateFiles, PathConstants.NGINX_CONF_SERVERS_DIRECTORY)) {
                if (FileAccessUtil.isFileExists(certificateFiles)) {
                    FileAccessUtil.deleteFolder(new File(certificateFiles));
                }
            }
            JunkCleanupUtil.removeServerFromServerSettings(serverName);
            ServerDetailsUtil.reInitConfigurationServerDetails();
                LOGGER.log(Level.INFO, "Server data removed successfully for {0} : !",new Object[]{serverName});

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while removing server data : {0} ", e);
        }
    }
}
