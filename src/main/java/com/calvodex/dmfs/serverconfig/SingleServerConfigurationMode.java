/*
 * Implements the configuration mode for a gateway with one registered server, where most
 * multi-server hooks are empty. A rename migrates the one registered server's details to the new
 * name and sets SGSConfigurationUtil's renamed flag. doExitActions later reads that flag to put
 * the backed-up auth.json and server.keystore back and migrate details back to the previous name.
 * getServerNameForServlets stores the configured server as the current thread's name, and
 * getServerForReconfiguration reads the thread name back, so the two rely on running on the same
 * thread. Nginx files are produced by filling templates from wsProps.
 */
package com.calvodex.dmfs.serverconfig;

import com.calvodex.dmfs.startup.util.JunkCleanupUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SingleServerConfigurationMode implements ServerConfigurationMode{

    public SingleServerConfigurationMode() {
    }

    @Override
    public void clearPreviouslyConfiguredServers(String inputServerName){
        List<String> configuredServers = ServerDetailsUtil.getRegisteredServersFromConf();
        // Acts only when exactly one server is registered; a null list, an empty one or several
        // servers leave everything unchanged. The comparison ignores case, so changing 'GW1' to
        // 'gw1' is not treated as a rename.
        if (configuredServers != null && configuredServers.size() == 1) {
            String configuredServer = configuredServers.get(0);
            if (!configuredServer.equalsIgnoreCase(inputServerName)) {
                SGSConfigurationUtil.migrateExistingServerDetailsToNewServer(configuredServer, inputServerName);
                SGSConfigurationUtil.setServerRenamed(true);
            }
        }
    }

    @Override
    public void clearLockFilesOnConfiguration() {
       JunkCleanupUtil.clearMultiServerLockFiles();
    }

    @Override
    public void checkAndClearJunkInstallation() {
        //Not Applicable in single Server configuration flow
    }

    @Override
    public void removePPMLockForServer(String inputServerName) throws IOException, InterruptedException{
    }

    @Override
    public boolean checkAndActOnInvalidLicense(Logger logger, String serverInConfiguration) {
        logger.log(Level.INFO, "Going to uninstall Server due to invalid License in {0}", new Object[]{serverInConfiguration});
        // The uninstall runs on its own thread, so this method returns before it finishes.
        // Failures there are only logged, and the caller gets false either way.
        new Thread(() -> {
            try {
                logger.log(Level.INFO, "Uninstallation started due to invalid License for server {0} ", new Object[]{serverInConfiguration});
                SGSFactoryProvider.getWebServerUtil().wrapperInvoke(SGSConfigurationUtil.getServerHomeCanonicalPath(), "r");
            } 
            catch (IOException | InterruptedException e) {
                logger.log(Level.WARNING, "Exception on Uninstall Service due to invalid license {0}", new Object[]{e});
            }
        }).start();
        return false;
    }

    @Override
    public String getServerNameForServlets() throws Exception {
        String configuredServers = WebServerUtil.getSGSProperty("configuredServers");
        // The thread name is used to hold the configured server; getServerForReconfiguration later
        // matches it against the registered list.
        Thread.currentThread().setName(configuredServers);
        return configuredServers;
    }

    @Override
    public void updateComponentsEnabledDetails(String serverName) throws Exception {
        //Not Applicable
    }

    @Override
    public void checkAndSetServerNameForConfiguration(String inputServerName, String inputServerHttpsPort, Logger logger, JPanel dcSettingsPanel) {
        //Not Applicable
    }

    @Override
    public void restoreWSProps(String inputServerName) {
        //Not Applicable
    }

    @Override
    public void showActionConfirmation(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, ActionEvent evt, JCheckBox jCheckBox1, JCheckBox jCheckBox2) {
    }

    @Override
    public void setEditableServerDetails(JTextField serverName, JTextField serverHttpsPort, String server) {
        //Not Applicable for single server configuration
    }

    @Override
    public void updateComponentsInUI(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, JCheckBox jCheckBox1, JCheckBox jCheckBox2, ActionEvent evt) {
        // Only the first element of isTcpEnabled is read; isWSEnabled, the check boxes and the
        // event are ignored. Turning TCP off also forces websocket forwarding off, while turning
        // TCP on leaves the websocket setting as it was.
        if(isTcpEnabled[0]) {
            sgsConfigurationDetails.setTcpForwardingEnabled(Boolean.TRUE);
        }
        else {
            sgsConfigurationDetails.setTcpForwardingEnabled(Boolean.FALSE);
            sgsConfigurationDetails.setWebsocketForwardingEnabled(Boolean.FALSE);
        } 
    }

    @Override
    public void showDefaultComponentsEnabled(SGSConfigurationUtil sgsConfigurationDetails, int tcpPortVal, int wsPortVal) {
        // A port value of 0 disables the matching component. For example, wsPortVal 0 with
        // tcpPortVal 9000 gives websocket off and TCP on.
        sgsConfigurationDetails.setWebsocketForwardingEnabled(wsPortVal!=0);
        sgsConfigurationDetails.setTcpForwardingEnabled(tcpPortVal!=0);
    }

    @Override
    public boolean checkNSPortAvailablilityInSGS(String serverNameValue, int tcpPort) throws IOException {
        return false;
    }

    @Override
    public String checkFQDNAvailabilityInSGS(String serverNameValue, String fqdn) {
        return null; // Not Applicable
    }
    
    @Override
    public String getServerForReconfiguration(JTextField serverName, JTextField serverHttpsPort) {
        String server = null;

        List<String> registeredServers = ServerDetailsUtil.getRegisteredServersFromConf();

        // Prefers the server name left in the thread name by getServerNameForServlets if it is
        // still registered. Otherwise it falls back to the first registered server, and it returns
        // null when none are registered. The text field arguments are not used.
        if (registeredServers.contains(Thread.currentThread().getName())) {
            server = Thread.currentThread().getName();
        }

        if (server == null && !ServerDetailsUtil.getRegisteredServersFromConf().isEmpty()) {
            server = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
        }
        return server;
    }

    @Override
    public String[][] getPlaceHolderReplacements() {
        // Turns each dollar-prefixed variable into a literal upstream name, in both the
        // space-preceded and slash-preceded forms. For example, '/$wscentralserver' becomes
        // '/wscentralserver'.
        return new String[][] {{" $centralserver", " centralserver"}, {" $wscentralserver", " wscentralserver"}, {"/$centralserver", "/centralserver"}, {"/$wscentralserver", "/wscentralserver"}};
    }

    @Override
    public String getModifiedFileData(String fileData, String key) {
        switch (key) {
            case "serverDataToCentralServer":
                fileData = fileData.replace("%internal.servername%:%internal.httpsport%", "centralserver");
                break;
            case "serverDataToWSCentralServer":
                fileData = fileData.replace("%internal.servername%:%internal.httpsport%", "wscentralserver");                
                break;
            default:
                break;
        }
        return fileData;
    }

    @Override
    public void setNginxHashMapBucketSize(Properties wsProps, Logger logger) {
        try {
            // serverNumber is always set to an empty value in this mode, so its template
            // placeholders are filled with an empty string.
            wsProps.setProperty("serverNumber", "");
            wsProps.setProperty("map_hash_bucket_size", WebServerUtil.getSGSProperty("map_hash_bucket_size"));
            wsProps.setProperty("server_names_hash_bucket_size", WebServerUtil.getSGSProperty("server_names_hash_bucket_size"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not find SGS properties for hash bucket size. Setting empty.");
            wsProps.setProperty("map_hash_bucket_size", "");
            wsProps.setProperty("server_names_hash_bucket_size", "");
        }
    }

    @Override
    public void generateComponentSpecificNginxFiles(Properties wsProps, boolean isTcpForwardingEnabled, boolean isWebsocketForwardingEnabled,
            String nginxTemplate, String nginxWsTemplateFileName, String nginxStreamTemplateFileName, String keyPrefixSuffix) throws Exception {
        // The server and main nginx configs are always generated; the websocket and stream configs
        // are generated only when their forwarding is enabled. Output files for disabled
        // components are not touched here.
        FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_SERVER_CONF_TEMPLATE_PATH, PathConstants.NGINX_SERVER_CONF_PATH, wsProps, keyPrefixSuffix);
        FileAccessUtil.findAndReplaceStrings(nginxTemplate, PathConstants.NGINX_CONF_PATH, wsProps, keyPrefixSuffix);
        if(isWebsocketForwardingEnabled) {
            FileAccessUtil.findAndReplaceStrings(nginxWsTemplateFileName, PathConstants.NGINX_WS_CONF_PATH, wsProps, keyPrefixSuffix);
        }
        if(isTcpForwardingEnabled) {
            FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_STREAM_SERVER_CONF_TEMPLATE_PATH, PathConstants.NGINX_STREAM_SERVER_CONF_PATH, wsProps, keyPrefixSuffix);
            FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_STREAM_UPSTREAM_SERVER_CONF_TEMPLATE_PATH, PathConstants.NGINX_STREAM_UPSTREAM_SERVER_CONF_PATH, wsProps, keyPrefixSuffix);
            FileAccessUtil.findAndReplaceStrings(nginxStreamTemplateFileName, PathConstants.NGINX_STREAM_CONF_PATH, wsProps, keyPrefixSuffix);
        }
    }
    
    @Override
    public void clearFailureLock() {
    }

    @Override
    public void addServerNameToMultiServerFile(String inputServerName, Logger logger) throws IOException {
        // Not Applicable
    }

    @Override
    public void changeMultiServerDetailsFileEntry(String previousServerName, String inputServerName, Logger logger) {
        // Not Applicable
    }
    @Override
    public void showCertificateChange(String serverInConfiguration){
    }

    @Override
    public void checkPostPPMReconfiguration() throws Exception {
        //Not Applicable
    }

    @Override
    public void setFailureReconfLock(String inputServerName) {
    }

    @Override
    public boolean isPostPPMReconfCompleted() {
        // Always reports completion, because checkPostPPMReconfiguration does nothing in this
        // mode.
        return true;
    }

    @Override
    public int showConfigurationFailureMessage(String inputServerName, JLabel displayMessage, JButton commonBtn, JButton backBtn) {
        displayMessage.setText("Unable to start Secure Gateway Server. Try restarting Secure Gateway Server");
        // The buttons are not changed; the label text is the only screen change, and CLOSED_OPTION
        // is returned whatever the server name.
        return JOptionPane.CLOSED_OPTION;
    }

    @Override
    public int getDefaultCloseOperation() {
        return JFrame.HIDE_ON_CLOSE;
    }

    @Override
    public void doExitActions(String serverInConfiguration, Logger logger) {
        try {
            // Web settings are restored for the server held in SGSConfigurationUtil, not for the
            // serverInConfiguration argument, which is used only on the rename path below.
            WebServerUtil.restoreWebSettingsConf(SGSConfigurationUtil.getServerInConfiguration());
            String message = "Exiting. Please wait until the window is closed.";
            JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
            // After a rename, previousServer is read from the internal.servername web server
            // property before the details are migrated back. The backed-up auth.json and
            // server.keystore are moved into the server's conf folder, and then their backup paths
            // are deleted.
            if (SGSConfigurationUtil.isServerRenamed()) {
                String previousServer = String.valueOf(WebServerUtil.getWebServerProperty(serverInConfiguration, "internal.servername"));
                String serverFolder = SGSConfigurationUtil.getConfFolder(serverInConfiguration);
                String serverBackupFolder = SGSConfigurationUtil.getConfBackupFolderForServer(serverInConfiguration);
                FileAccessUtil.moveFile(serverBackupFolder + "auth.json", serverFolder + "auth.json");
                FileAccessUtil.moveFile(serverBackupFolder + "server.keystore", serverFolder + "server.keystore");
                FileAccessUtil.deleteFile(serverBackupFolder + "auth.json");
                FileAccessUtil.deleteFile(serverBackupFolder + "server.keystore");
                // Reverses the migration done in clearPreviouslyConfiguredServers, going from the
                // current name back to previousServer.
                SGSConfigurationUtil.migrateExistingServerDetailsToNewServer(serverInConfiguration, previousServer);
            }
            // Services are started only if every earlier step succeeded; an exception skips this
            // call and goes straight to logging.
            ServiceUtil.checkAndStartServices();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while doing exit actions in Single server mode: {0}", new Object[]{e});
        }
        // Runs even after a logged failure, so the process always ends here.
        System.exit(0);
    }

    @Override
    public void doExitActionsForInstallationFailure(String serverName, Logger logger) {
        // After a rename, only the backup folder is deleted and the process exits, with no file
        // restore, no reverse migration and no service start. Otherwise the normal exit path runs,
        // which also ends in System.exit.
        if (SGSConfigurationUtil.isServerRenamed()) {
            FileAccessUtil.deleteFolder(new File(SGSConfigurationUtil.getConfBackupFolderForServer(serverName)));
            System.exit(0);
        } else {
            doExitActions(serverName, logger);
        }
    }
}
