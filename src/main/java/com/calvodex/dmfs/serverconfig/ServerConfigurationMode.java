/*
 * Declares the steps a server configuration flow hands to a mode-specific implementation. These
 * cover server registration and renaming, lock and junk cleanup, license handling, nginx config
 * generation from templates, Swing screen updates during setup, and exit handling. Callers pass in
 * Swing widgets, loggers and the shared SGSConfigurationUtil details so an implementation can read
 * or change them. In SingleServerConfigurationMode, many of these steps do nothing.
 */
package com.calvodex.dmfs.serverconfig;

import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public interface ServerConfigurationMode {

    public void clearPreviouslyConfiguredServers(String inputServerName);

    public void clearLockFilesOnConfiguration();

    public void checkAndClearJunkInstallation();

    public void removePPMLockForServer(String inputServerName) throws IOException, InterruptedException;

    /**
     * In the single-server implementation this starts the uninstall on a background thread and
     * returns false at once.
     */
    public boolean checkAndActOnInvalidLicense(Logger logger, String serverInConfiguration);

    public String getServerNameForServlets() throws Exception;

    public void updateComponentsEnabledDetails(String inputServerName) throws Exception;

    public void checkAndSetServerNameForConfiguration(String inputServerName, String inputServerHttpsPort, Logger logger, JPanel dcSettingsPanel);

    public void restoreWSProps(String inputServerName) throws IOException;

    public void showActionConfirmation(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, ActionEvent evt, JCheckBox jCheckBox1, JCheckBox jCheckBox2);

    public void setEditableServerDetails(JTextField serverName, JTextField serverHttpsPort, String server);

    public void updateComponentsInUI(SGSConfigurationUtil sgsConfigurationDetails, boolean[] isTcpEnabled, boolean[] isWSEnabled, JCheckBox jCheckBox1, JCheckBox jCheckBox2, ActionEvent evt);

    public void showDefaultComponentsEnabled(SGSConfigurationUtil sgsConfigurationDetails, int tcpPortVal, int wsPortVal);

    public boolean checkNSPortAvailablilityInSGS(String serverNameValue, int tcpPort) throws Exception;

    public String checkFQDNAvailabilityInSGS(String serverNameValue, String fqdn) throws Exception;

    public String getServerForReconfiguration(JTextField serverName, JTextField serverHttpsPort);

    /**
     * Each inner array is a pair: the text to find comes first and its replacement second.
     */
    public String[][] getPlaceHolderReplacements();

    public String getModifiedFileData(String fileData, String key);

    public void setNginxHashMapBucketSize(Properties wsProps, Logger logger);

    /**
     * wsProps and keyPrefixSuffix are passed on to FileAccessUtil.findAndReplaceStrings for every
     * template the implementation fills.
     */
    public void generateComponentSpecificNginxFiles(Properties wsProps, boolean isTcpForwardingEnabled, boolean isWebsocketForwardingEnabled,
            String nginxTemplate, String nginxWsTemplateFileName, String nginxStreamTemplateFileName, String keyPrefixSuffix) throws Exception;

    public void clearFailureLock();

    public void addServerNameToMultiServerFile(String inputServerName, Logger logger) throws IOException;

    public void changeMultiServerDetailsFileEntry(String previousServerName, String inputServerName, Logger logger);

    public void showCertificateChange(String serverInConfiguration);

    public void checkPostPPMReconfiguration() throws Exception;

    public void setFailureReconfLock(String inputServerName);

    public boolean isPostPPMReconfCompleted();

    /**
     * Returns a JOptionPane option code; the single-server implementation sets only the label text
     * and returns CLOSED_OPTION.
     */
    public int showConfigurationFailureMessage(String inputServerName, JLabel displayMessage, JButton commonBtn, JButton backBtn) throws Exception;

    /**
     * Returns a JFrame close-operation constant, such as HIDE_ON_CLOSE.
     */
    public int getDefaultCloseOperation();

    /**
     * The single-server implementation ends by calling System.exit, so no caller code runs after
     * it.
     */
    public void doExitActions(String serverInConfiguration, Logger logger);

    public void doExitActionsForInstallationFailure(String serverName, Logger logger);

}
