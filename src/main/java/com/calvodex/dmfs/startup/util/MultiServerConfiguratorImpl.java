/*
 * Standalone entry point. When the configured-servers setting is non-blank, it creates the
 * multi-server lock file and marks the configuration as first-time. If multi-server mode is not
 * yet set, it also creates the details file seeded with the first conf server's name.
 * JunkCleanupUtil later deletes that lock file. Any exception is logged and rethrown out of main
 * as a RuntimeException.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiServerConfiguratorImpl {
    private static final Logger LOGGER = Logger.getLogger(MultiServerConfiguratorImpl.class.getName());
    public static void main(String[] args) {
        try {
            LOGGER.log(Level.INFO,"Multi Server Configuration entered...");
            if(WebServerUtil.getSGSProperty("configuredServers") != null && !WebServerUtil.getSGSProperty("configuredServers").trim().isEmpty()) {

                LOGGER.log(Level.INFO,"Multi Server Configuration started...");
                FileAccessUtil.createNewFile(PathConstants.MULTI_SERVER_FILE_LOCK_PATH);
                SGSConfigurationUtil.getInstance().setFirstTimeConfiguration(true);
                if (!ServerDetailsUtil.isMultiServerConfigured())
                {
                    FileAccessUtil.createNewFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH);
                    // An empty conf server list makes get(0) throw, and that exception ends up in
                    // the rethrow below.
                    FileAccessUtil.writeDataInFile(PathConstants.MULTI_SERVERDETAILS_FILE_PATH, ServerDetailsUtil.getRegisteredServersFromConf().get(0));
                    LOGGER.log(Level.INFO,"Multi Server Details file created...");
                }
                LOGGER.log(Level.INFO,"Proceeding with Multi server configuration...");
            }
            LOGGER.log(Level.INFO,"Proceeding with Multi server configuration...");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in MultiServerConfiguratorImpl main method", e);
            throw new RuntimeException(e);
        }
    }
}
