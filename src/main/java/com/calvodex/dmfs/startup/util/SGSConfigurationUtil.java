/*
 * Holds the gateway server's process-wide configuration state and the file operations that keep
 * that state in step with disk. A lazily created singleton carries the forwarding flags read from
 * the components conf file. Static fields carry install mode, rename and SAN-mismatch state shared
 * by all callers. writeComponentsEnabledDetails saves the instance flags and passes the websocket
 * flag on to the nginx settings. Renaming a server moves its conf and nginx folders and then
 * rebuilds the cached server details, and every per-server path is built from one folder root.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SGSConfigurationUtil {

	/**
	 * Private so that getInstance is the only way to get an instance, which makes the per-instance
	 * flags below act as shared state.
	 */
	private SGSConfigurationUtil() {
	}

	private static final Logger LOGGER = Logger.getLogger(SGSConfigurationUtil.class.getName());
	/**
	 * These flags belong to the single instance, unlike the static flags further down. The three
	 * forwarding flags stay false until the components conf file supplies values.
	 */
	private boolean isSGSConfigured;

	private boolean tcpForwardingEnabled;
	private boolean websocketForwardingEnabled;
	private boolean monForwardingEnabled;
	/**
	 * Starts true, but each call to isFirstTimeConfiguration(String) overwrites it, so it only
	 * reflects the last server checked.
	 */
	private boolean isFirstTimeConfiguration = true;
	private static boolean isServerRenamed = false;
	private static boolean isInstallMode = true;
	private static boolean isSANMismatched = false;
	private static String sanMismatchServerName;
	private static String serverInConfiguration;
	private static SGSConfigurationUtil sgsConfigurationDetails;

	/**
	 * Gets instance of this class
	 *
	 * @return SGSConfigurationUtil instance
	 */
	public synchronized static SGSConfigurationUtil getInstance() {
		// Construction and the load from the components conf file happen together under the class
		// lock, so no caller of getInstance sees flags that have not been read yet. Later calls
		// skip the file.
		if (sgsConfigurationDetails == null) {
			sgsConfigurationDetails = new SGSConfigurationUtil();
			setComponentProperties();
	    }
		return sgsConfigurationDetails;
	}

	public static String getServerHomeCanonicalPath(){
		String serverHome = null;
		try {
			// If making the path canonical throws, the raw property value already held here is
			// returned instead. A missing property yields null.
			serverHome = System.getProperty("server.home");
			if (serverHome != null) {
				serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			} else  {
                LOGGER.log(Level.SEVERE, "Server.home is null");
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception in getServerHomeCanonicalPath() ", e);
		}
		return serverHome;
	}


    public static void generateWebSettingsConfFromTemplate(){
        try {
            // Generation is skipped when the template is absent or a SAN mismatch has been
            // flagged. An existing websettings.conf is never overwritten.
            if (FileAccessUtil.isFileExists(PathConstants.WEBSETTINGS_CONF_TEMPLATE_PATH) && !isIsSANMismatched()) {
                // The server name comes from the current thread's name, so this must run on a
                // thread named after the server being started.
                String serverName = Thread.currentThread().getName();
                String wsConfPath = NginxConfigurationUtil.getConfFilePathForServer(serverName, "websettings.conf");
                if(!FileAccessUtil.isFileExists(wsConfPath)) {
                    LOGGER.log(Level.INFO, "################################################################################################################################");
                    LOGGER.log(Level.INFO, "");
                    LOGGER.log(Level.INFO, "Generating web settings from template for server: {0}", new Object[]{serverName});
                    LOGGER.log(Level.INFO, "");
                    LOGGER.log(Level.INFO, "################################################################################################################################");
                    WebServerUtil.copyWebServerProperties(PathConstants.WEBSETTINGS_CONF_TEMPLATE_PATH, wsConfPath);
                }
            }

        }catch(IOException e){
            LOGGER.log(Level.SEVERE, "Websettings.conf cannot be generated due to {0} ", e);
            // Rethrown unchecked so that a server which cannot get its web settings fails at
            // startup.
            throw new RuntimeException(e);
        }
    }

	/**
	 * Gets various components configuration details
	 *
	 */
	public static SGSConfigurationUtil setComponentProperties() {
		// Writes into the shared instance, so getInstance must have created it first. A key absent
		// from the file leaves its flag unchanged, and any value other than "true" (case ignored)
		// parses to false.
		if (FileAccessUtil.isFileExists(PathConstants.COMPONENTS_CONF_PATH)) {
			Properties properties = FileAccessUtil.readProperties(PathConstants.COMPONENTS_CONF_PATH);
			if (properties.containsKey("tcpForwarding")) {
				sgsConfigurationDetails.tcpForwardingEnabled = Boolean.parseBoolean(properties.getProperty("tcpForwarding"));
			}
			if (properties.containsKey("websocketForwarding")) {
				sgsConfigurationDetails.websocketForwardingEnabled = Boolean.parseBoolean(properties.getProperty("websocketForwarding"));
			}
			if (properties.containsKey("monForwarding")) {
				sgsConfigurationDetails.monForwardingEnabled = Boolean.parseBoolean(properties.getProperty("monForwarding"));
			}
		} else {
			LOGGER.log(Level.INFO, "{0} does not exist", PathConstants.COMPONENTS_CONF_PATH);
		}
		return sgsConfigurationDetails;
	}

	/**
	 * Writes the components enabled , disabled details to the components conf file
	 *
	 */
	public void writeComponentsEnabledDetails() {
		Properties prop = new Properties();
		InputStream input = null;
		OutputStream output = null;
		try {
			File f = new File(PathConstants.COMPONENTS_CONF_PATH);
			if(f.exists()){
				input = Files.newInputStream(f.toPath());
				// Existing keys are loaded first so that storing keeps every other property.
				// Opening the output stream truncates the file, so it must come after the load. A
				// missing file means nothing is written and nginx is not touched.
				prop.load(input);

				prop.setProperty("tcpForwarding", String.valueOf(isTcpForwardingEnabled()));
				prop.setProperty("websocketForwarding", String.valueOf(isWebsocketForwardingEnabled()));
				prop.setProperty("monForwarding", String.valueOf(isMonForwardingEnabled()));

				output = Files.newOutputStream(f.toPath());
				prop.store(output, "");
				updateComponentProperties();
				LOGGER.log(Level.INFO, "Server Components Details : tcp enabled :{0} Websocket enabled : {1}", new Object[]{isTcpForwardingEnabled(), isWebsocketForwardingEnabled()});
			}
		} catch (IOException ex) {
			LOGGER.log(Level.INFO, "IOException in setComponentsEnabledDetails : The system cannot find the specified file", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Exception while closing writeComponentsEnabledDetails FileInputStream {0}", new Object[]{ex});
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Exception while closing writeComponentsEnabledDetails FileOutputStream {0}", new Object[]{ex});
				}
			}
		}
	}

	/**
	 * Passes the websocket flag to the nginx configuration properties: on maps to an empty value
	 * and off maps to "#", the same off value ServerDetailsUtil checks for isFosEnabled. Failures
	 * are only logged, so the components file can hold the new flag while nginx does not.
	 */
	private void updateComponentProperties() {
		try {
			Properties componentProps = new Properties();
			if (isWebsocketForwardingEnabled()) {
				componentProps.setProperty("isWsEnabled", "");
			} else {
				componentProps.setProperty("isWsEnabled", "#");
			}
			NginxConfigurator.updateNginxConfigurationProps(componentProps);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while modifying isWSEnabled websettings.conf", e);
		}
	}

	/**
	 * Migrates and removes data from previous server name during rename.
	 * @param previousServerName previous server name
	 * @param currentServerName current server name
	 */
	public static void migrateExistingServerDetailsToNewServer (String previousServerName, String currentServerName) {
		// The comparison ignores case, so a null name or a rename that only changes letter case
		// leaves everything as it is.
		if (previousServerName != null && currentServerName != null && !previousServerName.equalsIgnoreCase(currentServerName)) {
			try {
				String confFiles = getConfFolder(previousServerName);
				String newConfFiles = getConfFolder(currentServerName);
				// The old and new folders must both stay inside the servers conf directory, and
				// the old folder must exist, before it is renamed. The nginx folder below gets the
				// same checks.
				if (!FileAccessUtil.isPathTraversalExists(confFiles, PathConstants.SERVERS_CONF_DIRECTORY) &&
							!FileAccessUtil.isPathTraversalExists(newConfFiles, PathConstants.SERVERS_CONF_DIRECTORY) &&
							FileAccessUtil.isFileExists(confFiles)) {
					FileAccessUtil.renameFileOrFolder(confFiles, newConfFiles, true, 0);
				}
				// The entry in the multi-server details file is renamed whether or not the conf
				// folder was moved.
				SGSFactoryProvider.getServerConfigurationMode().changeMultiServerDetailsFileEntry(previousServerName, currentServerName, LOGGER);
				String certificateFiles = NginxConfigurationUtil.getNginxConfFolder(previousServerName);
				String newCertificateFiles = NginxConfigurationUtil.getNginxConfFolder(currentServerName);
				if (!FileAccessUtil.isPathTraversalExists(certificateFiles, PathConstants.NGINX_CONF_SERVERS_DIRECTORY) &&
							!FileAccessUtil.isPathTraversalExists(newCertificateFiles, PathConstants.NGINX_CONF_SERVERS_DIRECTORY) &&
							FileAccessUtil.isFileExists(certificateFiles)) {
					FileAccessUtil.renameFileOrFolder(certificateFiles, newCertificateFiles, false, 0);
				}
				JunkCleanupUtil.removeServerFromServerSettings(previousServerName); //removes the previous server from server settings
				try{
					// configuredServers is a space-separated list, and the new name is added only
					// if it is missing. For example, "s1 s2" plus "s3" is rebuilt as " s1 s2 s3"
					// and trimmed to "s1 s2 s3". A failure here is logged and does not stop the
					// rest of the migration.
					StringBuilder configuredServers = new StringBuilder (WebServerUtil.getSGSProperty("configuredServers"));
					List<String> servers = new ArrayList<> (Arrays.asList(configuredServers.toString().split(" ")));
					if (!servers.contains(currentServerName)) {
						servers.add(currentServerName);
						configuredServers = new StringBuilder();
						for (String server : servers) {
							configuredServers.append(" ").append(server);
						}
						WebServerUtil.addSGSProperty("configuredServers", configuredServers.toString().trim());
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while adding server - {0} to server settings.", currentServerName);
				}
				// Rebuilds the cached server details from the renamed folders, so it must come
				// after the folder moves.
				ServerDetailsUtil.reInitIntegratedServerDetails();
				LOGGER.log(Level.INFO, "Server data removed successfully for {0} : !", new Object[]{previousServerName, currentServerName});
			} catch (Exception e) {
				// Any failure above is logged and swallowed, so a migration can stop partway with
				// some folders already renamed.
				LOGGER.log(Level.SEVERE, "Exception while removing server data : {0} ", e);
			}
 		}
	}

	public boolean isSGSConfigured() {
		return isSGSConfigured;
	}

	public void setSGSConfigured(boolean isSGSConfigured) {
		this.isSGSConfigured = isSGSConfigured;
	}

	public boolean isTcpForwardingEnabled() {
		return tcpForwardingEnabled;
	}

	public void setTcpForwardingEnabled(boolean tcpForwardingEnabled) {
		this.tcpForwardingEnabled = tcpForwardingEnabled;
	}

	public boolean isWebsocketForwardingEnabled() {
		return websocketForwardingEnabled;
	}

	public void setWebsocketForwardingEnabled(boolean websocketForwardingEnabled) {
		this.websocketForwardingEnabled = websocketForwardingEnabled;
	}

	public boolean isMonForwardingEnabled() {
		return monForwardingEnabled;
	}

	public void setMonForwardingEnabled(boolean monForwardingEnabled) {
		this.monForwardingEnabled = monForwardingEnabled;
	}

	public static String getServerInConfiguration() {
		return serverInConfiguration;
	}

	public static void setServerInConfiguration(String serverInConfiguration) {
		SGSConfigurationUtil.serverInConfiguration = serverInConfiguration;
	}

	public boolean isFirstTimeConfiguration(String serverName) {
		// Recomputed on every call from the registered server folders. It is true when no folder
		// exists or none matches serverName exactly (case-sensitive).
		List<String> installedServers = ServerDetailsUtil.getRegisteredServersFromConf();
		setFirstTimeConfiguration(installedServers.isEmpty() || !installedServers.contains(serverName));
		return isFirstTimeConfiguration;
	}

	public void setFirstTimeConfiguration(boolean firstTimeConfiguration) {
		this.isFirstTimeConfiguration = firstTimeConfiguration;
	}

	public static boolean isServerRenamed() {
		return isServerRenamed;
	}

	public static void setServerRenamed(boolean isServerRenamed) {
		SGSConfigurationUtil.isServerRenamed = isServerRenamed;
	}

	public static Boolean getInstallMode(){
		return isInstallMode;
	}

	public static void setInstallMode(boolean isInstallMode) {
		SGSConfigurationUtil.isInstallMode = isInstallMode;
	}

	public static boolean isIsSANMismatched() {
		return isSANMismatched;
	}

	public static void setSANMismatched(boolean isSANMismatched) {
		SGSConfigurationUtil.isSANMismatched = isSANMismatched;
		// Copies the server name that is current at this moment, so setServerInConfiguration must
		// be called before the flag is turned on.
		if (isSANMismatched) {
			sanMismatchServerName = getServerInConfiguration();
		} else {
			sanMismatchServerName = null;
		}
	}

	public static String getSanMismatchServerName() {
		return sanMismatchServerName;
	}

	public static String getConfFolder() {
		return PathConstants.CONF_DIRECTORY;
	}
	public static String getConfFolder(String serverName) {
		// Ends with a separator so file names can be appended directly. For example,
		// getConfFilePathForServer("s1", "websettings.conf") gives the servers conf directory,
		// then "s1", a separator and "websettings.conf".
		return PathConstants.SERVERS_CONF_DIRECTORY + serverName + File.separator;
	}

	public static String getConfBackupFolderForServer(String serverName){
		return getConfFolder(serverName) + "backup" + File.separator;
	}
	public static String getConfFilePathForServer(String serverName,String confFileName) {
		return getConfFolder(serverName) + confFileName;
	}

	public static String getConfBackupFileForServer(String serverName,String fileName) {
		return getConfBackupFolderForServer(serverName) + fileName;
	}
}
