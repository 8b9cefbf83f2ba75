/*
 * Runs the multi-server configuration mode of a gateway that fronts several registered servers. It
 * covers adding, reconfiguring and removing servers and stepping through Nginx reconfiguration.
 * The class keeps no fields, so shared state lives on disk: a global multi-server lock, a
 * failure-reconf lock, a partial-reconf lock, a global PPM lock, per-server copies of the PPM and
 * failure locks, and the details file that lists registered names. checkPostPPMReconfiguration
 * turns the global PPM lock into per-server PPM locks plus the partial lock.
 * removePPMLockForServer then clears one server's lock and either relaunches the configure script
 * for the next locked server or drops the partial lock once none remain. Many paths show Swing
 * dialogs and end the JVM with System.exit.
 */
package com.calvodex.dmfs.serverconfig;

import com.calvodex.dmfs.startup.ui.CertificateInstallation;
import com.calvodex.dmfs.startup.ui.UserConfirmationWindow;
import com.calvodex.dmfs.startup.util.JunkCleanupUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurator;
import com.calvodex.dmfs.startup.util.NginxStarter;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServerDisIntegrationUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Has no fields, so each call reads its branch from lock files and the static utilities. Several
 * overrides are empty, so those hooks do nothing in this mode.
 */
public class MultiServerConfigurationMode implements ServerConfigurationMode {
    /**
     * No-op here, so servers configured earlier are never cleared through this hook.
     */
    @Override
    public void clearPreviouslyConfiguredServers(String inputServerName) {
    }

    /**
     * No-op in this mode.
     */
    @Override
    public void clearLockFilesOnConfiguration() {
    }

    @Override
    public void checkAndClearJunkInstallation() {
        // Additional Verification to check if the conf/servers folder and available servers from multiserverdetails file are in sync
        List<String> junkServers = JunkCleanupUtil.checkJunkServerFromServerSettings(ServerDetailsUtil.getRegisteredServersFromConf());
        // A server reported as junk is disintegrated only if it is also absent from the registered
        // names (none without the details file), so a server found in both places is kept.
        if(!junkServers.isEmpty()) {
            List<String> registeredServers = Arrays.asList(Objects.requireNonNullElse(ServerDetailsUtil.getRegisteredServerNames(), new String[0]));
            for(String junkServer : junkServers) {
                if(!(registeredServers.contains(junkServer))) {
                    // List.contains is case-sensitive, unlike the equalsIgnoreCase checks
                    // elsewhere in this class, so a junk name that differs from a registered one
                    // only in case is still disintegrated.
                    ServerDisIntegrationUtil.disIntegrateSingleConfiguredServer(junkServer);
                }
            }
        }
    }

    @Override
    public void removePPMLockForServer(String serverName) throws IOException, InterruptedException {
        // Nothing happens unless this server's own PPM lock exists, so calling again after the
        // lock is gone has no effect.
        if (FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerPPM.lock"))) {
            // The PPM lock and the server's failure-reconf lock are both removed before the
            // remaining servers are checked, so this server is no longer counted as pending.
            FileAccessUtil.deleteFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerPPM.lock"));
            FileAccessUtil.deleteFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerFailureReconf.lock"));
            // Proceed for reconfigurations of other servers
            if (!checkPPMLockFileInServers(true).isEmpty()) {
                // Reached when another server still holds a PPM lock;
                // checkPPMLockFileInServers(true) has already shown a dialog naming the first one
                // found. Nginx is killed and then the configure script is launched again.
                SGSFactoryProvider.getNginxStarterImpl().checkAndKillNginxProcess();
                // Invoke FSConfigure.bat
                ServiceUtil.invokeFSConfigureBat();
            } else {
                // No server still holds a PPM lock, so the partial-reconf lock that makes
                // isPostPPMReconfCompleted stop Nginx is removed.
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH);
                // Notify the user to restart Secure Gateway Server after successful installation of all the servers
                String message = "All the servers are reconfigured successfully. Please restart Secure Gateway Server";
                JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Always disintegrates the named server and returns true, whatever that call does.
     */
    @Override
    public boolean checkAndActOnInvalidLicense(Logger logger, String serverName) {
        logger.log(Level.INFO, "Going to disIntegrate Server {0} due to invalid License", new Object[]{serverName});
        ServerDisIntegrationUtil.disIntegrateServer(serverName, false);
        return true;
    }

    /**
     * No single server name applies to servlets in this mode, so callers get null and must handle
     * it.
     */
    @Override
    public String getServerNameForServlets() {
        return null;
    }

    /**
     * Builds Nginx property overrides from the global forwarding flags. Each include key is always
     * set: to the directive when its feature is on, and to an empty string when it is off. For
     * example, websocket on and TCP off give INCLUDE_WS_CONF "include nginx-ws.conf;" and
     * INCLUDE_STREAM_CONF "".
     */
    @Override
    public void updateComponentsEnabledDetails(String serverName) throws Exception {
        Properties webSettingProps = WebServerUtil.getWebServerProperties(serverName);
        Properties updatedComponentsProps = new Properties();
        if (SGSConfigurationUtil.getInstance().isWebsocketForwardingEnabled()) {
            updatedComponentsProps.setProperty("INCLUDE_WS_CONF", "include nginx-ws.conf;");
        } else {
            updatedComponentsProps.setProperty("INCLUDE_WS_CONF", "");
        }
        if (SGSConfigurationUtil.getInstance().isTcpForwardingEnabled()) {
            updatedComponentsProps.setProperty("INCLUDE_STREAM_CONF", "include nginx-stream.conf;");
        } else {
            updatedComponentsProps.setProperty("INCLUDE_STREAM_CONF", "");
        }
        // isWsEnabled comes from this server's own web settings, not the global flag, so the key
        // must be present there because Properties does not accept null values.
        updatedComponentsProps.setProperty("isWsEnabled", webSettingProps.getProperty("isWsEnabled"));
        NginxConfigurator.updateNginxConfigurationProps(updatedComponentsProps);
    }

    /**
     * Checks the entered name against registered servers only while the global add-server lock
     * exists and neither reconf lock does. When the global lock is missing it is created. When it
     * exists together with a reconf lock, nothing happens.
     */
    @Override
    public void checkAndSetServerNameForConfiguration(String inputServerName, String inputServerHttpsPort, Logger logger, JPanel dcSettingsPanel) {
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH) && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH) && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
            // Get the list of previously configured servers to validate against the entered data
            if (SGSConfigurationUtil.getServerInConfiguration() != null && !SGSConfigurationUtil.getServerInConfiguration().equalsIgnoreCase(inputServerName)) {
                // A different server left mid-configuration is disintegrated before the new name
                // is checked.
                ServerDisIntegrationUtil.disIntegrateSingleConfiguredServer(SGSConfigurationUtil.getServerInConfiguration());
            }
            boolean isServerNameConfigured = false;
            String configuredHttpsPort = null;
            // Names are matched ignoring case and the loop stops at the first match. If the port
            // read fails, configuredHttpsPort stays null, and a null port counts as a different
            // port in the message below.
            for (String server : ServerDetailsUtil.getRegisteredServerNames()) {
                if (server.equalsIgnoreCase(inputServerName)) {
                    isServerNameConfigured = true;
                    try {
                        configuredHttpsPort = WebServerUtil.getWebServerProperty(server, "fs.https.port");
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Failed to fetch HTTPS port for already-configured server " + server, e);
                    }
                    break;
                }
            }
            // A configured name is allowed through during a SAN-mismatch flow. Otherwise this run
            // is aborted with a message.
            if (isServerNameConfigured && !SGSConfigurationUtil.isIsSANMismatched()) {
                // For example, configured "8443" and input "8443" give the restart-or-reconfigure
                // message, while input "9443" gives the message naming port 8443 and asking for a
                // different name.
                boolean samePort = configuredHttpsPort != null && configuredHttpsPort.equals(inputServerHttpsPort);
                String message;
                if (samePort) {
                    message = "<html><font color='#555555'>Server " + inputServerName
                            + " is already configured.<br><br>\n Try to configure once after restarting the SGS. \n Else reconfigure using FSConfigure.bat</font></html>";
                } else {
                    message = "<html><font color='#555555'>Server " + inputServerName
                            + " is already configured on port " + configuredHttpsPort
                            + ".<br><br>Try configuring using IP or FQDN or device name that is different from previously configured name.</font></html>";
                }
                JLabel label = new JLabel(message);
                label.setFont(new Font("Tahoma", Font.BOLD, 12));
                // The cleanup order is: restore the server's websettings, drop the details file if
                // fewer than two servers remain, show the dialog, remove the global lock, restart
                // Nginx, then exit.
                WebServerUtil.restoreWebSettingsConf(inputServerName);
                checkAndDeleteMultiServerDetailsFile(logger);
                JOptionPane.showMessageDialog(dcSettingsPanel, label, "Information", JOptionPane.INFORMATION_MESSAGE);
                // The global lock is removed before exiting so it is not left behind for the next
                // launch.
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
                ServiceUtil.startNginxProcess();
                // Ends the JVM, so callers never get control back on this path.
                System.exit(0);
            }
        } else if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH)) {
            FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
        }
    }

    /**
     * Deletes the details file when the servers folder holds fewer than two servers. One server
     * deletes it, two keep it. A failed delete is only logged.
     */
    private void checkAndDeleteMultiServerDetailsFile(Logger logger) {
        if (ServerDetailsUtil.getRegisteredServersFromConf().size() < 2) {
            try {
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error while allowing UI access in SGS on deleting multi server details file", e);
            }
        }
    }

    @Override
    public void restoreWSProps(String inputServerName) throws IOException {
        // The backup websettings.conf is copied over the live one only during a failure
        // reconfiguration and only when the live file already exists.
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH) && FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(inputServerName, "websettings.conf"))) {
            WebServerUtil.copyWebServerProperties(SGSConfigurationUtil.getConfBackupFileForServer(inputServerName, "websettings.conf"), SGSConfigurationUtil.getConfFilePathForServer(inputServerName, "websettings.conf"));
        }
    }

    @Override
    public void showActionConfirmation(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, ActionEvent evt, JCheckBox jCheckBox1, JCheckBox jCheckBox2) {
        // Builds a modal summary of the forwarding settings, then applies or reverts the checkbox
        // change depending on the button pressed. The flags arrive as single-element arrays so the
        // lambdas can read them.
        JFrame configurationConfirmationFrame = new JFrame();
        JPanel newPanel = new JPanel(new GridLayout(3, 2, 10, 10));
        JLabel httpsLabel = new JLabel("Https Forwarding : ");
        JLabel tcpLabel = new JLabel(" Tcp Forwarding : ");
        JLabel wsLabel = new JLabel("  WS Forwarding : ");
        JLabel httpsValue = new JLabel("Enabled");
        String tcpEnabled = isTcpEnabled[0] ? "Enabled" : "Disabled";
        JLabel tcpValue = new JLabel(tcpEnabled);
        // WS shows its own flag only when TCP is on; otherwise it copies TCP's "Disabled". For
        // example, TCP off with WS on shows "Disabled", and TCP on with WS off shows "Disabled".
        JLabel wsValue = new JLabel(isTcpEnabled[0] ? (isWSEnabled[0] ? "Enabled" : "Disabled") : tcpEnabled);
        newPanel.add(httpsLabel);
        newPanel.add(httpsValue);
        newPanel.add(tcpLabel);
        newPanel.add(tcpValue);
        newPanel.add(wsLabel);
        newPanel.add(wsValue);
        newPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        configurationConfirmationFrame.add(newPanel);
        // The JScrollPane constructor puts newPanel in its viewport, and Swing allows one parent
        // per component, so the panel moves out of the frame and into the dialog body.
        JScrollPane scrollPane = new JScrollPane(newPanel);

        JButton proceedButton = new JButton("Proceed");
        JButton cancelButton = new JButton("Cancel");


        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(scrollPane);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(cancelButton);
        buttonPanel.add(proceedButton);
        panel.add(buttonPanel);

        proceedButton.addActionListener(e -> {
            configurationConfirmationFrame.dispose();
            // The cast needs evt's source to be a JCheckBox. Ticked means the box mirroring WS
            // (jCheckBox1) is enabled and TCP is turned on. Cleared means WS is unticked if it was
            // on, and both flags are switched off.
            JCheckBox nsport = (JCheckBox) evt.getSource();
            if (nsport.isSelected()) {
                jCheckBox1.setEnabled(true);
                sgsConfigurationDetails.setTcpForwardingEnabled(true);
            } else {
                if (sgsConfigurationDetails.isWebsocketForwardingEnabled()) {
                    jCheckBox1.setSelected(false);
                }
                sgsConfigurationDetails.setTcpForwardingEnabled(false);
                sgsConfigurationDetails.setWebsocketForwardingEnabled(false);
            }
        });
        // Adding action listener for cancel button
        cancelButton.addActionListener(e -> {
            configurationConfirmationFrame.dispose();
            // Cancel sets both checkboxes back from the stored flags: jCheckBox2 from TCP and
            // jCheckBox1 from WS. This undoes the click that opened the dialog.
            jCheckBox2.setSelected(sgsConfigurationDetails.isTcpForwardingEnabled());
            jCheckBox1.setSelected(sgsConfigurationDetails.isWebsocketForwardingEnabled());
        });

        // An empty options array leaves only the custom Proceed and Cancel buttons. Either button
        // disposes the owner frame, which also disposes the dialog.
        JOptionPane.showOptionDialog(configurationConfirmationFrame, panel, "Confirm Action", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
        // Runs after the blocking dialog returns and also covers a close through the window
        // control, where neither button listener fired.
        configurationConfirmationFrame.dispose();
    }

    @Override
    public void setEditableServerDetails(JTextField serverName, JTextField serverHttpsPort, String server) {
        // The fields stay editable only for a first-time configuration without a PPM lock whose
        // server in configuration is not already registered. Every other case makes both fields
        // read-only.
        if (SGSConfigurationUtil.getInstance().isFirstTimeConfiguration(server) && !FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(server, "multiServerPPM.lock"))) {
            String[] previouslyConfiguredServers = ServerDetailsUtil.getRegisteredServerNames();
            // A null names array keeps the fields editable. A server that is already registered
            // also has the global add-server lock removed here.
            if (previouslyConfiguredServers != null && Arrays.asList(previouslyConfiguredServers).contains(SGSConfigurationUtil.getServerInConfiguration())) {
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
                serverName.setEditable(false);
                serverHttpsPort.setEditable(false);
            }
        } else {
            serverName.setEditable(false);
            serverHttpsPort.setEditable(false);
        }
    }

    @Override
    public void updateComponentsInUI(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, JCheckBox jCheckBox1, JCheckBox jCheckBox2, ActionEvent evt) {
        // Builds the same dialog as showActionConfirmation with the parameters in another order.
        // The difference is that Proceed with the box cleared also disables jCheckBox1 instead of
        // only unticking it.
        JFrame configurationConfirmationFrame = new JFrame();
        JPanel newPanel = new JPanel(new GridLayout(3, 2, 10, 10));
        JLabel httpsLabel = new JLabel("Https Forwarding : ");
        JLabel tcpLabel = new JLabel(" Tcp Forwarding : ");
        JLabel wsLabel = new JLabel("  WS Forwarding : ");
        JLabel httpsValue = new JLabel("Enabled");
        String tcpEnabled = isTcpEnabled[0] ? "Enabled" : "Disabled"; // to get variable values from final boolean array
        JLabel tcpValue = new JLabel(tcpEnabled);
        JLabel wsValue = new JLabel(isTcpEnabled[0] ? (isWSEnabled[0] ? "Enabled" : "Disabled") : tcpEnabled);
        newPanel.add(httpsLabel);
        newPanel.add(httpsValue);
        newPanel.add(tcpLabel);
        newPanel.add(tcpValue);
        newPanel.add(wsLabel);
        newPanel.add(wsValue);
        newPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        configurationConfirmationFrame.add(newPanel);
        JScrollPane scrollPane = new JScrollPane(newPanel);

        JButton proceedButton = new JButton("Proceed");
        JButton cancelButton = new JButton("Cancel");


        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(scrollPane);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(cancelButton);
        buttonPanel.add(proceedButton);
        panel.add(buttonPanel);

        proceedButton.addActionListener(e -> {
            configurationConfirmationFrame.dispose();
            JCheckBox nsport = (JCheckBox) evt.getSource();
            if (nsport.isSelected()) {
                jCheckBox1.setEnabled(true);
                sgsConfigurationDetails.setTcpForwardingEnabled(true);
            } else {
                if (sgsConfigurationDetails.isWebsocketForwardingEnabled()) {
                    // Disabling the box as well as unticking it stops WS from being chosen again
                    // while TCP is off.
                    jCheckBox1.setEnabled(false);
                    jCheckBox1.setSelected(false);
                }
                sgsConfigurationDetails.setTcpForwardingEnabled(false);
                sgsConfigurationDetails.setWebsocketForwardingEnabled(false);
            }
        });
        // Adding action listener for cancel button
        cancelButton.addActionListener(e -> {
            configurationConfirmationFrame.dispose();
            jCheckBox2.setSelected(sgsConfigurationDetails.isTcpForwardingEnabled());
            jCheckBox1.setSelected(sgsConfigurationDetails.isWebsocketForwardingEnabled());
        });

        // An empty options array leaves only the custom buttons, and both of them dispose the
        // owner frame, which closes the dialog.
        JOptionPane.showOptionDialog(configurationConfirmationFrame, panel, "Confirm Action", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
        configurationConfirmationFrame.dispose();
    }

    /**
     * No-op in this mode.
     */
    @Override
    public void showDefaultComponentsEnabled(SGSConfigurationUtil sgsConfigurationDetails, int tcpPortVal, int wsPortVal) {
    }

    @Override
    public boolean checkNSPortAvailablilityInSGS(String serverName, int tcpPort) throws Exception {
        // Returns true when any other registered server, compared ignoring case, already uses
        // tcpPort as its fs.tcp.port; the server's own entry is skipped. For example, tcpPort 8027
        // and another server with "8027" give true. A missing property becomes "null" through
        // String.valueOf and never matches.
        boolean isNSPortConfigured = false;
        String[] previouslyConfiguredServers = ServerDetailsUtil.getRegisteredServerNames();
        for (String server : previouslyConfiguredServers) {
            if (!server.equalsIgnoreCase(serverName) && (String.valueOf(tcpPort).equalsIgnoreCase(String.valueOf(WebServerUtil.getWebServerProperty(server, "fs.tcp.port"))))) {
                isNSPortConfigured = true;
                break;
            }
        }
        return isNSPortConfigured;
    }

    @Override
    public String checkFQDNAvailabilityInSGS(String serverName, String fqdn) throws Exception {
        // Returns the name of another registered server already using this FQDN, or null. A null
        // or empty fqdn, or no registered names, also gives null.
        if (fqdn != null && !fqdn.isEmpty()) {
            String[] previouslyConfiguredServers = ServerDetailsUtil.getRegisteredServerNames();
            if (previouslyConfiguredServers == null) {
                return null;
            }
            for (String server : previouslyConfiguredServers) {
                if (!server.equalsIgnoreCase(serverName)) {
                    String configuredFQDN = WebServerUtil.getWebServerProperty(server, "fqdn");
                    // When a server has no fqdn value, its internal.servername is used instead.
                    if (configuredFQDN == null || configuredFQDN.isEmpty()) {
                        configuredFQDN = WebServerUtil.getWebServerProperty(server, "internal.servername");
                    }
                    // Matching ignores case, so "HOST-A" matches a stored "host-a". The first
                    // matching server in registered order is returned.
                    if (configuredFQDN != null && fqdn.equalsIgnoreCase(configuredFQDN)) {
                        return server;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getServerForReconfiguration(JTextField serverName, JTextField serverHttpsPort) {
        // Returns null when the details file is missing or the partial-reconf lock exists. It also
        // returns null when the global add-server lock exists and the failure-reconf lock does
        // not.
        String server = null;
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)) {
            if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
                // Multi-Server configuration flow
                String serverToReconfigure = null;
                // After a failure, the server left in configuration is reused, and the fields are
                // locked only if that name is not null.
                if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
                    serverToReconfigure = SGSConfigurationUtil.getServerInConfiguration();
                    if (serverToReconfigure != null) {
                        serverName.setEditable(false);
                        serverHttpsPort.setEditable(false);
                    }
                } else if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH)) {
                    String label = "Select the server to reconfigure";
                    // No global lock means a plain reconfiguration, so the user picks a registered
                    // server. Cancelling the pick returns null, which ends the JVM.
                    serverToReconfigure = UserConfirmationWindow.getServerConfirmation(label);
                    if (serverToReconfigure == null) {
                        System.exit(0);
                    } else {
                        serverName.setEditable(false);
                        serverHttpsPort.setEditable(false);
                    }
                }
                server = serverToReconfigure;
            }
        }
        return server;
    }

    @Override
    public String[][] getPlaceHolderReplacements() {
        // Each pair is {from, to} and turns the literal upstream name into an Nginx variable. The
        // leading space or slash means " wscentralserver" is not hit by the " centralserver" pair,
        // because it has a space before w and not before c.
        return new String[][]{
                {" centralserver", " $centralserver"},
                {" wscentralserver", " $wscentralserver"},
                {"/centralserver", "/$centralserver"},
                {"/wscentralserver", "/$wscentralserver"}
        };
    }

    @Override
    public String getModifiedFileData(String fileData, String key) {
        switch (key) {
            case "serverDataToCentralServer" ->
                    fileData = fileData.replace("%internal.servername%:%internal.httpsport%", "$centralserver");
            case "serverDataToWSCentralServer" ->
                    fileData = fileData.replace("%internal.servername%:%internal.httpsport%", "$wscentralserver");
            case "centralserver" -> fileData = fileData.replace("/centralserver", "/$centralserver");
        }
        return fileData;
    }

    @Override
    public void setNginxHashMapBucketSize(Properties wsProps, Logger logger) {
        try {
            // Both bucket sizes are taken from the SGS properties' multi-server keys. If an
            // exception is thrown, it is only logged and wsProps keeps what it already had, which
            // may include the first value if only the second step failed.
            wsProps.setProperty("map_hash_bucket_size", WebServerUtil.getSGSProperty("map_hash_bucket_size_multiServer"));
            wsProps.setProperty("server_names_hash_bucket_size", WebServerUtil.getSGSProperty("server_names_hash_bucket_size_multiServer"));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while setting map_hash_bucket_size and server_names_hash_bucket_size properties", e);
        }
    }

    /**
     * No-op in this mode.
     */
    @Override
    public void generateComponentSpecificNginxFiles(Properties wsProps, boolean isTcpForwardingEnabled, boolean isWebsocketForwardingEnabled, String nginxTemplate, String nginxWsTemplateFileName, String nginxStreamTemplateFileName, String keyPrefixSuffix) throws Exception {
    }

    @Override
    public void clearFailureLock() {
        // The global failure-reconf lock is removed only when no add-server lock exists. The
        // per-server failure lock is not touched here.
        if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH) && FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
        }
    }

    @Override
    public void addServerNameToMultiServerFile(String serverName, Logger logger) throws IOException {
        // The name is appended after a newline only when the details file exists, the name is not
        // already listed (case-sensitive here) and a server is in configuration. The steps after
        // the if always run.
        if (ServerDetailsUtil.isMultiServerConfigured() && !Arrays.asList(ServerDetailsUtil.getRegisteredServerNames()).contains(serverName) && serverName != null && SGSConfigurationUtil.getServerInConfiguration() != null) {
            Files.write(Paths.get(PathConstants.MULTI_SERVERDETAILS_FILE_PATH), ("\n" + serverName).getBytes(), StandardOpenOption.APPEND);
            String fileContent = FileAccessUtil.readFileAsString(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
            // Logs the file's lines as an array, so the content "A\nB" is logged as [A, B].
            logger.log(Level.INFO, "Server Details : {0}", Arrays.toString(fileContent.split("\n")));
        }
        // These steps run whether or not a name was appended: the first-time flag is cleared, the
        // global lock is removed, and the server details are reinitialised after the file change.
        SGSConfigurationUtil.getInstance().setFirstTimeConfiguration(false);
        FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
        FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
        ServerDetailsUtil.reInitConfigurationServerDetails();
    }

    @Override
    public void changeMultiServerDetailsFileEntry(String previousServerName, String currentServerName, Logger logger) {
        try {
            if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)) {
                // Removes the old name's line, then adds the new name through the mode the factory
                // returns, so the append follows addServerNameToMultiServerFile's conditions. If
                // an exception is thrown, it is logged as severe, and the old line may already be
                // gone.
                FileAccessUtil.removeLineInFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH, previousServerName);
                SGSFactoryProvider.getServerConfigurationMode().addServerNameToMultiServerFile(currentServerName, logger);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while changing multi server details file entry : {0} ", e);
        }

    }

    @Override
    public void showCertificateChange(String inputServerName) {
        // The certificate failure reconfiguration message is shown only when this server's Nginx
        // conf folder exists.
        if (FileAccessUtil.isDirectory(NginxConfigurationUtil.getNginxConfFolder(inputServerName))) {
            UserConfirmationWindow.showCertificateFailureReconfigurationMessage(inputServerName);
        }
    }

    @Override
    public void checkPostPPMReconfiguration() throws Exception {
        // There are two phases, chosen by lock files. With the global PPM lock, every registered
        // server is locked and the configure script is launched. With only the partial lock, the
        // next locked server is picked; if none is left, the partial lock is cleared and the JVM
        // exits.
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PPM_LOCK_PATH)) {
            // Trigger FSConfigure.bat for all integrated servers
            String[] integratedServers = ServerDetailsUtil.getRegisteredServerNames();
            // Builds a display list; for example, servers A, B and C give "A , B , C".
            String configuredServers = "";
            for (String server : integratedServers) {
                if (configuredServers.isEmpty()) {
                    configuredServers = server;
                } else {
                    configuredServers = configuredServers.concat(" , ").concat(server);
                }
            }
            // Add PPM lock to all integrated servers
            String message = "This SGS is integrated with Multiple Servers : " + configuredServers + ". \n Kindly reconfigure all the integrated servers to Proceed.\n Please run FSConfigure.bat";
            JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
            // The global PPM lock is replaced by the partial lock before the per-server locks are
            // created, so this branch is not entered again on the next run.
            FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_PPM_LOCK_PATH);
            FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH);
            for (String server : integratedServers) {
                String lockFilePath = SGSConfigurationUtil.getConfFilePathForServer(server, "multiServerPPM.lock");
                // Existing per-server locks are left as they are, so a server already pending is
                // not locked twice.
                if (!FileAccessUtil.isFileExists(lockFilePath)) {
                    FileAccessUtil.createNewFile(lockFilePath);
                }
            }
            ServiceUtil.invokeFSConfigureBat();
        } else if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
            // Check for all servers and fetch the integrated server
            String serverToReconfigure = checkPPMLockFileInServers(false);
            // An empty string, never null, means no server still holds a PPM lock.
            if (serverToReconfigure.isEmpty()) {
                FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH);
                // Notify the user to restart Secure Gateway Server after successful installation of all the servers
                String message = "All the servers are reconfigured successfully. Please restart Secure Gateway Server";
                JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
                System.exit(0);
            }
            // The current thread is named after the server chosen for reconfiguration, as
            // showConfigurationFailureMessage does for a retained server, and the SGS
            // restart_needed property is set.
            Thread.currentThread().setName(serverToReconfigure);
            WebServerUtil.addSGSProperty("restart_needed", "true");
        }
    }

    /**
     * Returns the first server in registered order whose conf holds a PPM lock, or an empty string
     * when none does. When the details file gives null, names are read from the servers folder
     * instead. With the flag true, a dialog names the server before it is returned.
     */
    private String checkPPMLockFileInServers(boolean isInstallationWizardComplete) {
        String yetToReconfigureServer = "";
        String[] integratedServers = ServerDetailsUtil.getRegisteredServerNames();
        if (integratedServers == null) {
            integratedServers = ServerDetailsUtil.getRegisteredServersFromConf().toArray(new String[0]);
        }
        for (String server : integratedServers) {
            if (FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(server, "multiServerPPM.lock"))) {
                if (isInstallationWizardComplete) {
                    String message = "Need reconfiguration for " + server + ". Kindly run FSConfigure.bat again.";
                    JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
                }
                return server;
            }
        }
        return yetToReconfigureServer;
    }

    @Override
    public void setFailureReconfLock(String serverName) {
        // Both the global failure lock and this server's copy are created only when the global
        // lock is absent. A later call for another server therefore adds no per-server lock.
        if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
            FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
            FileAccessUtil.createNewFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerFailureReconf.lock"));
        }
    }

    @Override
    public boolean isPostPPMReconfCompleted() {
        boolean isReconfCompleted = true;
        // Returns true unless the partial-reconf lock exists, in which case Nginx is stopped and
        // false is returned. The warning is logged under NginxStarter's logger name.
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
            Logger.getLogger(NginxStarter.class.getName()).log(Level.WARNING, "Multi Server Partial Reconf Lock file exists, so not starting Nginx");
            SGSFactoryProvider.getNginxStarterImpl().stopNginx();
            isReconfCompleted = false;
        }
        return isReconfCompleted;
    }

    @Override
    // OnFailure of nginx/Rest API, the method is used to display relevant messages/activities based on operation
    public int showConfigurationFailureMessage(String serverName, JLabel displayMessage, JButton commonBtn, JButton backBtn) throws Exception {
        // Starts as CLOSED_OPTION. Only the path where the restart fails changes it to
        // EXIT_ON_CLOSE.
        int closeOperation = JOptionPane.CLOSED_OPTION;
        // On a repeated failure, when the failure lock already exists, the user is asked about
        // disintegration. A conf folder that is still present means the server was kept, and
        // CLOSED_OPTION is returned with nothing else done.
        if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
            UserConfirmationWindow.getConfirmationForDisIntegration(serverName, true);
            if (!FileAccessUtil.isFileExists(PathConstants.SERVERS_CONF_DIRECTORY + serverName)) {
                String message = "Please wait. Starting Secure Gateway Server...";
                JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
                // Waits a fixed two seconds before checking whether Nginx came up.
                Thread.sleep(2000);
                if (SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()) {
                    // Nginx is running, so the failure lock is cleared, the thread is named after
                    // the remaining server in configuration, and the wizard moves to its
                    // completion step.
                    FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
                    String retainedServer = SGSConfigurationUtil.getServerInConfiguration();
                    if (retainedServer != null) {
                        Thread.currentThread().setName(retainedServer);
                    }
                    CertificateInstallation.getInstance().goToCompleteWizard(false);
                    return closeOperation;
                } else {
                    displayMessage.setText("Unable to start Secure Gateway Server post Dis-integration. Kindly restart the server");
                    commonBtn.setVisible(false); // To prevent changing the information by user
                    backBtn.setVisible(false);
                    closeOperation = JFrame.EXIT_ON_CLOSE;
                    // Both failure locks are removed on this path, so the next launch starts
                    // without the failure branch.
                    if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)) {
                        FileAccessUtil.deleteFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
                        FileAccessUtil.deleteFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerFailureReconf.lock"));
                    }
                }
            }
        } else {
            // On the first failure both failure locks are created, so the next failure for this
            // server takes the disintegration branch above.
            FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH);
            FileAccessUtil.createNewFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "multiServerFailureReconf.lock"));
            displayMessage.setText("Unable to start Secure Gateway Server. Try restarting Secure Gateway Server");
        }
        return closeOperation;
    }

    @Override
    public int getDefaultCloseOperation() {
        // The window's close control is ignored by default in this mode.
        return JFrame.DO_NOTHING_ON_CLOSE;
    }

    @Override
    public void doExitActions(String serverInConfiguration, Logger logger) {
        // Exit order: migrate details after a SAN mismatch, restore websettings for the server in
        // configuration, then handle the locks, and always finish with a dialog and System.exit.
        if (SGSConfigurationUtil.isIsSANMismatched()) {
            SGSConfigurationUtil.migrateExistingServerDetailsToNewServer(serverInConfiguration, SGSConfigurationUtil.getSanMismatchServerName());
        }
        // Reads the server in configuration from SGSConfigurationUtil rather than from the
        // parameter.
        WebServerUtil.restoreWebSettingsConf(SGSConfigurationUtil.getServerInConfiguration());
        // The server's entry is dropped from the details file only when it was abandoned during a
        // failure reconfiguration and holds no PPM lock.
        if ((serverInConfiguration != null && FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH) && !FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(serverInConfiguration, "multiServerPPM.lock")))) {
            FileAccessUtil.removeLineInFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH, serverInConfiguration);
        }
        if (!FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH)) {
            JunkCleanupUtil.checkAndClearInvalidInstallation(false);
        } else {
            String message = "Post PPM reconfiguration is stopped.\n SGS cannot be started unless all the integrated servers are reconfigured.\n Please run FSConfigure.bat or disIntegrate servers to proceed.";
            try {
                // If this step fails, the error is only logged, so the stopped-reconfiguration
                // warning below is still shown.
                SGSFactoryProvider.getWebServerUtil().wrapperInvoke(PathConstants.SERVER_HOME_PATH, "p");
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error while stopping the server during exit action", e);
            }
            JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
        }
        String message = "Exiting. Kindly restart Secure Gateway Server.";
        JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Reconfiguration Alert!", JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
    }

    @Override
    public void doExitActionsForInstallationFailure(String serverInConfiguration, Logger logger) {
        // Exits immediately, with no cleanup in this mode.
        System.exit(0);
    }
}
