/*
 * Builds and caches one ServerDetailsMeta per server name, reading each server's
 * ServerDetails.properties and websettings conf. Registered servers are the folder names under the
 * servers conf directory, kept in a static list that the reInit methods clear to force a re-read.
 * fetchServerSpecificDetails fills the detail map lazily, while updateServerDetails() rebuilds it
 * for every registered server. The multi-server details file is a separate newline-separated list
 * of names used only by the multi-server checks.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.filehandlers.ConfFileUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerDetailsUtil {

	/**
	 * Keyed by exact server name. updateServerDetails() and reInitIntegratedServerDetails replace
	 * the map rather than clearing it.
	 */
	private static Map<String, ServerDetailsMeta> serverDetails = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(ServerDetailsUtil.class.getName());
	/**
	 * Stays cached once it is non-empty. A null or empty list is read again from the file system
	 * on the next call.
	 */
	private static List<String> registeredServers;

	private ServerDetailsUtil() {
	}

	/**
	 * Whether multi server mode is configured
	 * @return true if multi server mode configured
	 */
	public static boolean isMultiServerConfigured() {
		// Only checks that the multi-server details file exists, not what it contains.
		boolean isMultipleServerConfigured = false;
		try {
			if ( FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)) {
				isMultipleServerConfigured = true;
			} else {
				String errorMessage = PathConstants.MULTI_SERVERDETAILS_FILE_PATH + " not found. So skipping multi server configuration";
				LOGGER.log(Level.FINE, errorMessage);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking Multi Server Configuration.");
		}
		return isMultipleServerConfigured;
	}

	/**
	 * Fetch the server details for the server name
	 * @param serverName server name
	 * @return ServerDetailsMeta
	 */
	public synchronized static ServerDetailsMeta fetchServerSpecificDetails(String serverName) {
		// A miss builds the entry once and stores it, and later calls return the same object until
		// the map is replaced. A null name returns null without touching the cache.
		if(serverName != null ) {
			if(serverDetails.containsKey(serverName)) {
				return serverDetails.get(serverName);
			}else {
				serverDetails.put(serverName, updateServerDetails(serverName));
				return serverDetails.get(serverName);
			}
		}
		return null;
	}

	public synchronized static ServerDetailsMeta updateServerDetails(String serverName) {
		// Order matters: setBackupServer reads serverName from the properties step, and
		// isFosEnabled and peerFQDN from the web settings step.
		ServerDetailsMeta serverDetailsMeta = new ServerDetailsMeta();
		setServerProperties(serverDetailsMeta,serverName);
		setWebSettingsProperties(serverDetailsMeta,serverName);
		setBackupServer(serverDetailsMeta);
		return serverDetailsMeta;
	}

	public synchronized static Map<String, ServerDetailsMeta> updateServerDetails() {
		// A fresh map is assigned, so servers that are no longer registered drop out. The server
		// list may be cached, so a reInit method must clear it first to pick up folder changes.
		serverDetails =  new HashMap<>();
		List<String> servers = getRegisteredServersFromConf();
		for (String serverName : servers) {
			serverDetails.put(serverName, updateServerDetails(serverName));
		}
		return serverDetails;
	}

	public static void setServerProperties(ServerDetailsMeta serverDetailsMeta, String serverName){
		Properties properties = getServerDetailsProperties(serverName);
		// An absent key leaves the default value. A port value that is not an integer makes
		// Integer.parseInt throw out of this method, since nothing here catches it.
		if (!properties.isEmpty()) {
			if (properties.containsKey("serverName")) {
				serverDetailsMeta.serverName = properties.getProperty("serverName");
			}
			if (properties.containsKey("serverBuildNumber")) {
				serverDetailsMeta.serverBuildNumber = properties.getProperty("serverBuildNumber");
			}
			if (properties.containsKey("httpsPort")) {
				serverDetailsMeta.httpsPort = Integer.parseInt(properties.getProperty("httpsPort"));
			}
			if (properties.containsKey("tcpPort")) {
				serverDetailsMeta.tcpPort = Integer.parseInt(properties.getProperty("tcpPort"));
			}
			if (properties.containsKey("ProductName")) {
				serverDetailsMeta.productName = properties.getProperty("ProductName");
			}
			if (properties.containsKey("ProductCode")) {
				serverDetailsMeta.productCode = properties.getProperty("ProductCode");
			}
			if (properties.containsKey("websocketPort")) {
				serverDetailsMeta.websocketPort = Integer.parseInt(properties.getProperty("websocketPort"));
			}
			if (properties.containsKey("mailId")) {
				serverDetailsMeta.mailId = properties.getProperty("mailId");
			}
			if (properties.containsKey("httpPort")) {
				serverDetailsMeta.httpPort = Integer.parseInt(properties.getProperty("httpPort"));
			}
			if (properties.containsKey("checkUpdateURL")) {
				serverDetailsMeta.checkUpdateURL = properties.getProperty("checkUpdateURL");
			}
			if (properties.containsKey("fsHelpLink")) {
				serverDetailsMeta.helpLink = properties.getProperty("fsHelpLink");
			}
		}
	}

	public static void setWebSettingsProperties(ServerDetailsMeta serverDetailsMeta , String serverName ){
		Properties properties;
		try {
			String webSettingsConfPath = WebServerUtil.getWebSettingsConfPath(serverName);
			if (FileAccessUtil.isFileExists(webSettingsConfPath)) {
				properties = WebServerUtil.getWebServerProperties(serverName);
				// Failover counts as on only when isFosEnabled has a value other than "#" and
				// backup.central.server is present. That value then becomes peerFQDN.
				if (properties.containsKey("isFosEnabled")
						&& !properties.getProperty("isFosEnabled").equals("#")
						&& properties.containsKey("backup.central.server")
						&& properties.getProperty("backup.central.server") != null) {
					serverDetailsMeta.peerFQDN = properties.getProperty("backup.central.server");
					serverDetailsMeta.isFosEnabled = true;
				}
				if (properties.containsKey("hostname.check.disable")) {
					serverDetailsMeta.disableStrictHttps = Boolean.parseBoolean(properties.getProperty("hostname.check.disable"));
				}
				if (properties.containsKey("adauth.enabled")) {
					serverDetailsMeta.isADAuth = Boolean.parseBoolean(properties.getProperty("adauth.enabled"));
				}
				if (properties.containsKey("server.rootca.certificate")) {
					// The certificate name is resolved relative to the server's nginx folder. The
					// certificate is kept only when CertificateUtil reports it as third party.
					String rootCACert = NginxConfigurationUtil.getNginxConfFolder(serverName) + properties.getProperty("server.rootca.certificate");
					if (!rootCACert.isEmpty() && FileAccessUtil.isFileExists(rootCACert)){
						X509Certificate rootCert = CertificateUtil.getCertificateFromFile(new File(rootCACert));
						if (CertificateUtil.isThirdPartyCertificate(rootCert)) {
							serverDetailsMeta.serverTrustedRootCA = rootCert;
						}
					}
				}
			} else {
				LOGGER.log(Level.SEVERE, "WebSettings.conf file not found in path - {0} ", webSettingsConfPath);
			}
		} catch (Exception ex) {
			// An exception partway leaves the fields already set on the meta and skips the rest.
			LOGGER.log(Level.SEVERE, "Exception while reading WebSettings.conf", ex);
		}
	}

	public static void setBackupServer(ServerDetailsMeta serverDetailsMeta) {
		// With failover on, peer "peer1" and server "s1", the list is ["peer1", "s1"]; otherwise
		// it is just ["s1"].
		serverDetailsMeta.backupServer = new LinkedList<>();
		if (serverDetailsMeta.isFosEnabled && serverDetailsMeta.peerFQDN != null) {
			serverDetailsMeta.backupServer.add(serverDetailsMeta.peerFQDN);
		}
		serverDetailsMeta.backupServer.add(serverDetailsMeta.serverName);
	}


	/**
	 * Get Server Name from the File System
	 * - All folder names in the servers conf directory will be considered as server names
	 *
	 * @return List<String> servers
	 */
	public synchronized static List<String> getRegisteredServersFromConf() {
		try {
			if(registeredServers== null || registeredServers.isEmpty()){
				registeredServers = FileAccessUtil.getFoldersListInPath(PathConstants.SERVERS_CONF_DIRECTORY);
			}
		    return registeredServers;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Caught exception while getting registered server list - {0} ", e);
			// Read failures are rethrown unchecked rather than returned as an empty list.
			throw new  RuntimeException(e);
		}
	}

	public static String[] getRegisteredServerNames() {
		String [] servers = null;
		try {
			if (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH)){
				// Stays null when the file is missing or reading fails. Lines are trimmed and
				// blank ones dropped, so "s1\r\n\ns2\n" gives ["s1", "s2"].
				servers = FileAccessUtil.readFileAsString(PathConstants.MULTI_SERVERDETAILS_FILE_PATH).split("\n");
				// Remove empty strings
				servers = Arrays.stream(servers).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking server count : {0} ", e.getMessage());
		}
		return servers;
	}

	public static void reInitIntegratedServerDetails() {
		// Clears both caches, then rebuilds details for every folder-registered server at once.
		serverDetails = new HashMap<>();
		registeredServers = new ArrayList<>();
		updateServerDetails();
	}

	public static void reInitConfigurationServerDetails() {
		// Only the server list is cleared, so cached details stay until the map is replaced.
		registeredServers = new ArrayList<>();
	}

	public static Properties getServerDetailsProperties(String serverName) {
		return ConfFileUtil.getInstance().getProperties(getServerDetailsFilePath(serverName));
	}

	public static void updateServerDetailsProperties(String serverName, Properties properties) {
		// ConfFileUtil reports failure through its boolean result, and it is only logged here, so
		// callers get no signal.
		boolean result = ConfFileUtil.getInstance().addOrUpdateProperty(getServerDetailsFilePath(serverName), properties);
		if(!result){
			LOGGER.log(Level.WARNING, "Failed to update ServerDetails for server {0}: {1}", new Object[]{serverName, properties});
		}
	}

	public static void updateServerDetailsProperty(String serverName, String key, String value) {
		boolean result = ConfFileUtil.getInstance().addOrUpdateProperty(getServerDetailsFilePath(serverName), key, value);
		if(!result){
			LOGGER.log(Level.WARNING, "Failed to update ServerDetails property : {0}", new Object[]{key});
		}
	}

	public static void removeServerDetailsProperty(String serverName, String key) {
		boolean result = ConfFileUtil.getInstance().removeProperty(getServerDetailsFilePath(serverName), key);
		if(!result){
			LOGGER.log(Level.WARNING, "Failed to remove ServerDetails property : {0}", new Object[]{key});
		}
	}

	private static String getServerDetailsFilePath(String serverName) {
		try{
			// Points to ServerDetails.properties inside the same per-server folder that
			// SGSConfigurationUtil.getConfFolder builds.
			return PathConstants.SERVERS_CONF_DIRECTORY + serverName + File.separator + "ServerDetails.properties";
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Caught exception while getting ServerDetails.properties path.", ex);
		}
		return null;
	}

	public static boolean isMultiServerConfiguration(String serverName) {
		// True only when the multi-server details file exists and does not list serverName,
		// matched exactly and case-sensitively.
		return FileAccessUtil.isFileExists(PathConstants.MULTI_SERVERDETAILS_FILE_PATH) && !Arrays.asList(getRegisteredServerNames()).contains(serverName);
	}
}
