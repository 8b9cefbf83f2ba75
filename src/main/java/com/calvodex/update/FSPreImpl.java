/*
 * Runs the Forwarding Server's pre-update step and undoes it on revert. install delegates to
 * preInstall, which refreshes integrated server details and, with exactly one registered server,
 * checks its existing API key and then its user token. It then calls the web server wrapper with
 * "p", also calls it with "r" and blanks configuredServers when neither credential is valid, and
 * finally kills the nginx master process tree. revert starts the web server and calls the wrapper
 * with "i" under the same credential condition. It reads that condition from the APIKeyStatus
 * singleton, where the preInstall checks left their results.
 */
package com.calvodex.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.util.ConfigurationUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FSPreImpl  implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(FSPreImpl.class.getName());

    /**
     * Returning null, together with isFilesToBeBackedUp returning false, declares no files for
     * this step to modify or back up.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public String getErrorMsg() {
        // One fixed message is returned whichever step failed, so the log holds the detail.
        return "Error in Updating Forwarding Server";
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public int install(Properties pr) {
        // do pre install actions
        return preInstall();
    }

    public static int preInstall() {
        // Runs before the registered servers and per-server details are read below, so those
        // lookups follow the reinitialization.
        ServerDetailsUtil.reInitIntegratedServerDetails();
        LOGGER.log(Level.INFO, "started FSPreImpl pre install() with java version {0}", new String[]{System.getProperty("java.version")});
        try {
            String serverHome = SGSConfigurationUtil.getServerHomeCanonicalPath();
            LOGGER.log(Level.INFO, "Build number before ppm{0}", System.getProperty("build_before_ppm"));

            List<String> servers = ServerDetailsUtil.getRegisteredServersFromConf();
            String server;
            String result;

            boolean isAPIKeyValid = false;

            // The API key and user token are checked only with exactly one registered server; with
            // none or several, isAPIKeyValid stays false and the removal block below always runs.
            if (servers.size() == 1) {
                server = servers.get(0);
                // The current thread keeps this name after the method returns.
                Thread.currentThread().setName(server);
                // The check reports nothing directly; its outcome is read back from the
                // APIKeyStatus singleton on the next line, with the server's HTTPS port passed as
                // a string.
                ConfigurationUtil.checkExistingAPIKeyStatus(server, String.valueOf(ServerDetailsUtil.fetchServerSpecificDetails(server).httpsPort));
                LOGGER.log(Level.INFO, "Existing API Key Valid for {0} in FSPreImpl : {1}", new Object[]{server, APIKeyStatus.getInstance().isExistingAPIKeyValid()});
                isAPIKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid();

                if (!isAPIKeyValid) {

                    // The user token is checked only as a fallback, and its result overwrites
                    // isAPIKeyValid, so the flag means "API key or user token valid".
                    ConfigurationUtil.checkExistingUserTokenStatus(server, String.valueOf(ServerDetailsUtil.fetchServerSpecificDetails(server).httpsPort));
                    isAPIKeyValid = APIKeyStatus.getInstance().isExistingUserAuthTokenValid();
                    LOGGER.log(Level.INFO, "Existing UserToken Valid for {0} in FSPreImpl : {1}", new Object[]{server, APIKeyStatus.getInstance().isExistingUserAuthTokenValid()});
                }
            }

            // This invocation runs whatever the credential result, and its result string is only
            // logged, never checked.
            result = SGSFactoryProvider.getWebServerUtil().wrapperInvoke(serverHome, "p");
            LOGGER.log(Level.INFO, "Stop before uninstall Result: {0}", result);

            if (!isAPIKeyValid) {
                result = SGSFactoryProvider.getWebServerUtil().wrapperInvoke(serverHome, "r");
                LOGGER.log(Level.INFO, "Result: {0}", result);

                // configuredServers is blanked only when the settings file already exists, so none
                // is created here.
                if (FileAccessUtil.isFileExists(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH)) {
                    WebServerUtil.addSGSProperty("configuredServers", "");
                }
            }

            LOGGER.log(Level.INFO, "Getting Nginx Master Process ID");
            Integer nginxPid = WebServerUtil.getNginxMasterPID();
            LOGGER.log(Level.INFO, "fs_nginx process id: {0}", nginxPid);
            // -1 is the value that skips the kill; any other PID has its whole process tree
            // killed.
            if (nginxPid != -1) {
                SGSFactoryProvider.getWebServerUtil().killProcessTree(nginxPid);
            }

            // Logged so any nginx processes left after the kill show up in the log.
            String nginxName = new File(SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath()).getName();
            LOGGER.log(Level.INFO, "fs_nginx processes after killing the master process: {0}", SGSFactoryProvider.getWebServerUtil().getProcessesByProcessName(nginxName));
            // 1 is returned even if a wrapper call reported a failure, since those results are
            // only logged.
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in FSPreImpl pre install()", e);
            // Any exception ends the step at that point with 9, and the steps already done are not
            // undone.
            return 9;
        }
    }

    @Override
    public int revert(Properties p) {
        LOGGER.log(Level.INFO, "started FSPreImpl pre revert()"); //No I18N
        try {
            // The web server is started before the credential check, so it is started even when no
            // reinstall follows.
            WebServerUtil.webServerAction("start", true);
            String serverHome = SGSConfigurationUtil.getServerHomeCanonicalPath();
            // Reads the API key and user-token flags last recorded in the APIKeyStatus singleton, as
            // preInstall removed the service only when neither was valid.
            boolean isAPIKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid() || APIKeyStatus.getInstance().isExistingUserAuthTokenValid();
            String result;
            if (!isAPIKeyValid) { // the service is reinstalled only when neither the API key nor the user token was valid
                result = SGSFactoryProvider.getWebServerUtil().wrapperInvoke(serverHome, "i");
                LOGGER.log(Level.INFO, "Result: {0}", new String[]{result});
            }
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception in FSPreImpl pre install()", e);
            return 9;
        }
    }
}
