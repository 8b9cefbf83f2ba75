/*
 * Decides whether a patch may be applied to the Secure Gateway Server and prepares the install for
 * it. allowPatchUpgrade first moves credential and conf files from the shared directories into
 * per-server folders when the current build is below 90117, then runs allowUpgrade, and moves the
 * files back if the upgrade is refused. allowUpgrade refreshes server details and requires a
 * registered server in single-server setups. It also requires a compatible patch, a stopped
 * service and a passing product-code check for each registered server. After those checks pass, it
 * ensures classpath.conf and the multi-server lock file exist. Refusals are explained to the user
 * through Swing dialogs, and any exception inside allowUpgrade yields false.
 */
package com.calvodex.update;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;
import com.calvodex.dmfs.startup.util.JunkCleanupUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SGSPPMValidator implements PatchValidator {

    private static final Logger LOGGER = Logger.getLogger(FSPreImpl.class.getName());
    /**
     * Static, and never reset in the shown code, so the legacy-OS prompt appears at most once for
     * all servers and calls in this class loader. After it has been shown, whatever the answer,
     * later checks skip it and pass.
     */
    private static boolean isLegacyUpdatePromptShowed = false;

    @Override
    public boolean allowPatchUpgrade(XmlData xmlData) {
        // A missing buildnumber defaults to "0", which counts as older than 90117, so the files
        // are moved. A non-numeric value throws here, and this method has no catch.
        int buildNumber = Integer.parseInt(WebServerUtil.getProductProperties().getProperty("buildnumber", "0"));

        if (buildNumber < 90117) { // move files from conf to conf/servername
            moveFiles(false);
        }

        // Runs after the move so the per-server conf folders it reads, such as
        // ServerDetails.properties, are already populated.
        boolean allowUpgrade = allowUpgrade(xmlData);

        if (!allowUpgrade && buildNumber < 90117) { // if allow upgrade is false in installing older methods then revert the move files
            moveFiles(true);
        }
        return allowUpgrade;
    }

    /**
     * Moving forward takes the server name from internal.servername in the shared
     * websettings.conf, while reverting takes the first registered server instead, because
     * websettings.conf has already been moved out of the shared folder. Exceptions are logged and
     * swallowed, and files moved before a failure stay where they are.
     */
    public void moveFiles(boolean isRevert) {
        try {
            String serverName;
            if (isRevert) {
                // An empty server list throws here; the exception is caught below, so nothing is
                // moved back.
                serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
            } else {
                serverName = FileAccessUtil.getProperties(PathConstants.CONF_DIRECTORY + "websettings.conf").getProperty("internal.servername");
            }
            String serverSpecificConfFolder = SGSConfigurationUtil.getConfFolder(serverName);
            String serverSpecificNginxConfFolder = NginxConfigurationUtil.getNginxConfFolder(serverName);
            if (!isRevert) {
                // The destination folders are created first so each move has somewhere to land.
                FileAccessUtil.createDirectory(serverSpecificConfFolder);
                FileAccessUtil.createDirectory(serverSpecificNginxConfFolder);
                moveConfFiles(PathConstants.CONF_DIRECTORY, serverSpecificConfFolder);
                moveNginxFiles(PathConstants.NGINX_CONF_DIRECTORY, serverSpecificNginxConfFolder);
            }
            else {
                moveConfFiles(serverSpecificConfFolder, PathConstants.CONF_DIRECTORY);
                moveNginxFiles(serverSpecificNginxConfFolder, PathConstants.NGINX_CONF_DIRECTORY);
                // The whole servers directories are deleted after the move back, along with
                // anything else they hold.
                FileAccessUtil.deleteFolder(new File(PathConstants.SERVERS_CONF_DIRECTORY));
                FileAccessUtil.deleteFolder(new File(PathConstants.NGINX_CONF_SERVERS_DIRECTORY));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while moving files wrt server specific folders", e);
        }
    }

    /**
     * Paths are joined by plain concatenation, so both directory strings must already end with a
     * separator. The same six fixed names are used in both directions.
     */
    private void moveNginxFiles(String srcDirectory, String destDirectory) {
        FileAccessUtil.moveFile(srcDirectory + "ClientRootCA.crt", destDirectory + "ClientRootCA.crt");
        FileAccessUtil.moveFile(srcDirectory + "ServerRootCA.crt", destDirectory + "ServerRootCA.crt");
        FileAccessUtil.moveFile(srcDirectory + "server.crt", destDirectory + "server.crt");
        FileAccessUtil.moveFile(srcDirectory + "server.key", destDirectory + "server.key");
        FileAccessUtil.moveFile(srcDirectory + "sgsclient.crt", destDirectory + "sgsclient.crt");
        FileAccessUtil.moveFile(srcDirectory + "sgsclient.key", destDirectory + "sgsclient.key");
    }

    /**
     * Same concatenation rule as moveNginxFiles, for the four per-server conf files.
     */
    private void moveConfFiles(String srcDirectory, String destDirectory) {
        FileAccessUtil.moveFile(srcDirectory + "auth.json", destDirectory + "auth.json");
        FileAccessUtil.moveFile(srcDirectory + "server.keystore", destDirectory + "server.keystore");
        FileAccessUtil.moveFile(srcDirectory + "ServerDetails.properties", destDirectory + "ServerDetails.properties");
        FileAccessUtil.moveFile(srcDirectory + "websettings.conf", destDirectory + "websettings.conf");
    }

    private boolean allowUpgrade(XmlData xmlData) {
        try {
            ServerDetailsUtil.updateServerDetails();

            int buildNumber = Integer.parseInt(WebServerUtil.getProductProperties().getProperty("buildnumber", "0"));
            String serverName = null;
            // The test is strict: build 90117 skips this cleanup, and since the file move needs a
            // build below 90117, that build gets neither step.
            if (buildNumber > 90117) {
                JunkCleanupUtil.checkAndClearInvalidInstallation(false);
                LOGGER.log(Level.INFO, "Check and clear invalid installation for patch upgrade Completed");
            }

            // Only single-server setups must have a registered server. In multi-server setups
            // serverName stays null and the thread keeps its name.
            if (!ServerDetailsUtil.isMultiServerConfigured()) {
                List<String> serversList = ServerDetailsUtil.getRegisteredServersFromConf();
                if (serversList.isEmpty()) {
                    String message = "Cannot reach your Central Server . Reconfigure your Secure Gateway Server by running FS_configure.bat "
                            + "located in the Secure Gateway Server installation directory\\bin and then proceed with the upgradation.";
                    JOptionPane.showMessageDialog(new JFrame(), message, "Secure Gateway Server Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                serverName = serversList.get(0);
                Thread.currentThread().setName(serverName);
            }
            LOGGER.info("XML Data " + xmlData.getCustomPatchValidator().getProperties());
            checkAndDisableHostNameCheck();
            // An incompatible patch returns false below without any dialog.
            if (FSUpdateUtil.isInstallCompatible(xmlData.getCustomPatchValidator().getProperties())) {
                boolean isValidProductCode = checkForValidProductCode(xmlData);
                if (!isValidProductCode) {
                    return false;
                }
                try {
                    // classpath.conf is written with "server.lib=lib" only if absent. A failure is
                    // logged and does not block the upgrade.
                    Path classPathConfPath = Paths.get(new File(System.getProperty("server.home")).getCanonicalPath(), "conf", "classpath.conf");
                    if (Files.notExists(classPathConfPath)) {
                        Files.write(classPathConfPath, "server.lib=lib".getBytes());
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while creating classpath.conf ", ex);
                }
                    
                // The lock file is created only after every check has passed, so a refused upgrade
                // never leaves it behind.
                if (ServerDetailsUtil.isMultiServerConfigured() && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PPM_LOCK_PATH)) {
                    FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_PPM_LOCK_PATH);
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception refuses the upgrade but is logged only at INFO level.
            LOGGER.log(Level.INFO, "Exception while validating prerequisites", e);
            return false;
        }
    }

    /**
     * @return true if the service is stopped and the product code check passes
     * for every registered server
     */
    private boolean checkForValidProductCode(XmlData xmlData) {

        try {
            // Only "STOPPED" or "UNKNOWN" pass; for example, "RUNNING" shows the warning dialog
            // and returns false. The status is fetched once per comparison.
            if (!SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus().equals("STOPPED") && !SGSFactoryProvider.getWebServerUtil().getServiceAndComponentsRunningStatus().equals("UNKNOWN")) {
                LOGGER.log(Level.INFO, "Service is not stopped before upgrading. Kindly stop the Secure Gateway server service before upgrading");
                JOptionPane.showMessageDialog(new JFrame(), "Secure Gateway Server seems to be running. "
                        + "\nPatch can't be applied when Secure Gateway Server is running.\n Stop the service and try again", "Secure Gateway Server Warning", JOptionPane.WARNING_MESSAGE);
                return false;
            }

            List<String> integratedServers = ServerDetailsUtil.getRegisteredServersFromConf();
            // Stops at the first server that fails, and an empty server list passes.
            for (String server : integratedServers) {
                if (!checkValidProductCode(xmlData, SGSConfigurationUtil.getConfFolder(server))) {
                    return false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in SGSPPMValidator, allowPatchUpgrade ", e);
            return false;
        }
        return true;
    }

    private boolean checkValidProductCode(XmlData xmlData, String confPath) {
        // A missing file yields empty Properties, so the product code stays null, counts as not
        // "MDMP", and leads to the prompt.
        Properties props = readPropsFromFile("ServerDetails.properties", confPath);
        // Three spellings of the key are tried in this order, and the first non-null one wins.
        String productCode = props.getProperty("ProductCode");
        if (productCode == null) {
            productCode = props.getProperty("productcode");
        }
        if (productCode == null) {
            productCode = props.getProperty("productCode");
        }
        // The prompt is shown only for a product code other than "MDMP" and only if it has not
        // been shown yet.
        if (!"MDMP".equals(productCode) && !isLegacyUpdatePromptShowed) {
            if (!checkAndUpdateForLegacyOS()) {
                return false;
            }
        }
        props.putAll(xmlData.getCustomPatchValidator().getProperties());
        return true;
    }

    /**
     * Runs only for builds above 90102. For each registered server it sets disableStrictHttps on
     * the fetched details from hostname.check.disable, which defaults to false; parseBoolean
     * treats only "true" in any case as true.
     */
    private void checkAndDisableHostNameCheck() throws Exception {
        int buildNumber = 0;
        buildNumber = Integer.parseInt(WebServerUtil.getProductProperties().getProperty("buildnumber", "0"));
        if (buildNumber > 90102) {
            List<String> integratedServers = ServerDetailsUtil.getRegisteredServersFromConf();
            for (String server : integratedServers) {
                ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(server);
                Properties webSettingsProp = WebServerUtil.getWebServerSettings(server);
                serverDetails.disableStrictHttps = Boolean.parseBoolean(webSettingsProp.getProperty("hostname.check.disable", "false"));
            }
        }

    }

    /**
     * "Proceed" is option index 0. Cancel, or closing the dialog (CLOSED_OPTION, -1), returns
     * false. The flag is set whatever the answer.
     */
    private static boolean checkAndUpdateForLegacyOS() {
        Object[] options = {"Proceed", "Cancel"};
        int result = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(),
                UpdateManagerConstants.LEGACY_OS_UPDATE_MESSAGE,
                UpdateManagerConstants.LEGACY_OS_POPUP_TITLE,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                null);
        LOGGER.log(Level.INFO, "checkAndUpdateForLegacyOS Result value : {0}", result);
        isLegacyUpdatePromptShowed = true;
        if (result == 0) {
            LOGGER.log(Level.INFO, "Legacy OS - User has chosen Proceed Option.");
            return true;
        } else {
            LOGGER.log(Level.INFO, "Legacy OS - User has chosen Cancel Option.");
            return false;
        }
    }

    /**
     * Unlike the move helpers, this joins the path with File.separator. A missing file returns
     * empty Properties, and an IOException is logged and returns whatever was loaded before it.
     * The stream is closed afterwards in a separate step whose failure is only logged.
     */
    public static Properties readPropsFromFile(String fileName, String filePath) {
        InputStream input = null;
        Properties prop = new Properties();
        try {
            File serverSettings = new File(filePath + File.separator + fileName);
            LOGGER.log(Level.INFO, "Server Setting Exists? {0}", serverSettings.exists());
            if (serverSettings.exists()) {
                input = Files.newInputStream(serverSettings.toPath());

                // load a properties file
                prop.load(input);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Exception occurred while reading file ", e);
        }
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occurred while closing file input stream ", e);
            }
        }
        return prop;
    }
}
