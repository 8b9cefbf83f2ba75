/*
 * Pulls configuration from a central server and applies it locally. saveCentralServerConfiguration
 * fetches the sync endpoint through getDataFromServer. It then maps each section of the returned
 * syncdata object onto web-server properties, nginx template files and stored server details.
 * Changes collect in one Properties object and one reload flag, and its finally block writes the
 * properties and reloads nginx once, so changes made before an exception are still persisted.
 * getSyncFrequency and enableStatusSyncLogging are small helpers that read the scheduler
 * configuration and compare build numbers.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.logupload.LogArchieveUploader;
import com.me.sgs.logupload.SupportLogConstants;
import com.me.sgs.utils.FileAccessUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerUtil extends WebServerUtil {
	
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("SchedulerLogger");
    /**
     * Template name for the user-agent file, which is looked up without a server name, unlike the
     * per-server templates below.
     */
    private static final String NGINX_USERAGENT_FILE = "nginx-useragent.conf";

    /**
     * Sends one request to the given server's HTTPS port and parses the reply as JSON. The
     * Authorization value comes from the forwarding configurator after it has been pointed at this
     * server.
     */
    public static JSONObject getDataFromServer(String url,JSONObject paramMap,String requestMethod,ServerDetailsMeta serverDetails)throws Exception{
        ForwardingServerConfiguratorImpl configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
        configurator.setServerDetails(false, serverDetails.serverName);    
        String responseContent = null;
        // A non-empty paramMap is sent with the Authorization entry added to it, which changes the
        // caller's object. A null or empty map is replaced by the bare authorization header map.
        if (paramMap != null && !paramMap.isEmpty()) {
            paramMap.put("Authorization", configurator.getAuthParamForRequestHeader().get("Authorization"));
            responseContent =  configurator.getResponseFromServer(serverDetails.serverName, serverDetails.httpsPort, url, paramMap, requestMethod);
        }else {
            responseContent =  configurator.getResponseFromServer(serverDetails.serverName, serverDetails.httpsPort, url, configurator.getAuthParamForRequestHeader(), requestMethod);
        }
        // A null reply is only logged here; it still reaches the JSONObject constructor on the
        // next line.
        if (responseContent == null) {
            Logger.getLogger(SchedulerUtil.class.getName()).log(Level.SEVERE, "Response content returned as null for server {0}",serverDetails.serverName);
        }
        JSONObject responseObject = new JSONObject(responseContent);
        return responseObject;
    }

	// returns the configured interval, converted from hours to minutes when hoursToMins is set
	public static int getSyncFrequency(int schedulerNumber, boolean hoursToMins) {
		Properties properties = FileAccessUtil.readProperties(PathConstants.SCHEDULER_CONF_PATH);
		// A missing interval_N key gives parseInt a null, which throws NumberFormatException; for
		// example interval_2=3 with hoursToMins set returns 180.
		int frequency = Integer.parseInt((properties.getProperty("interval_" + schedulerNumber)));
		if (hoursToMins) {
			frequency = frequency * 60;
		}
		return frequency;
	}

	public static boolean enableStatusSyncLogging(ServerDetailsMeta serverDetails) throws Exception{
		// Products whose code contains neither "DC" nor "OSD" use the mdm threshold key, and all
		// others use the generic one.
		int unidirCompatibleBuild = Integer.parseInt(getCompatibleProductDetails().getProperty(!serverDetails.productCode.contains("DC") && !serverDetails.productCode.contains("OSD") ? "unidir.supported.mdm.build" : "unidir.supported.build"));
		int serverBuildNumber = Integer.parseInt(serverDetails.serverBuildNumber);
		// Inclusive comparison: for example build 2400 against a threshold of 2400 returns true.
		return (serverBuildNumber >= unidirCompatibleBuild);
	}

	public static void copyWebSettingsFileToServerInfoProps(String serverName) {
        // Failures are logged and swallowed, so a copy error never propagates to the caller.
        try {
		String confFile = SGSConfigurationUtil.getConfFilePathForServer(serverName,"websettings.conf");
        copyWebServerProperties(confFile,PathConstants.SERVER_INFO_PROPS_PATH);
        }catch(Exception ex) {
        	Logger.getLogger(SchedulerUtil.class.getName()).log(Level.WARNING, "Exception while copying websettings conf to server_info.props file ", ex);

        }
    }
    
	/**
	 * Runs one full sync for serverName and returns resultObject, as passed in (possibly null),
	 * with flags such as certificate, uiEnabled and proxyFile added for each section applied. A
	 * null paramMap marks the callable variant and skips the CPU check and log-upload retry at the
	 * end.
	 */
	public static JSONObject saveCentralServerConfiguration(String serverName, JSONObject resultObject, JSONObject paramMap) {
		// The thread name is reused later as the key for the retry-upload file, so it must be set
		// before that lookup.
		Thread.currentThread().setName(serverName);
        String taskName="SyncDataRunnableTask";
        if (paramMap == null) {
        	taskName = "SyncDataCallableTask";
        }
		SCHEDULER_LOGGER.log(Level.INFO, "{0} task invoked for server {1} ", new Object[] { taskName, serverName });
		ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
		
		JSONObject syncData = null;
		boolean nginxReloadRequired = false;
        // Holds the JSON key name, not file contents.
        String nginxUserAgentFileData = "nginxUserAgentFileData";
        
        // Stays empty unless syncData arrives, so the finally block then skips the properties
        // update.
        Properties wsProperties = new Properties();
        
        try {
            JSONObject responseObject = getDataFromServer("/api/1.4/fwserver/syncdata",paramMap,"POST",serverDetails);
            // Any status other than "success" leaves syncData null and skips every section below.
            if(responseObject != null && responseObject.get("status").equals("success")) {
                syncData = responseObject.getJSONObject("message_response").getJSONObject("syncdata");
            }
            if(syncData != null){
        
            // Every section below edits this one copy of the current settings, and the copy is
            // saved in the finally block.
            wsProperties = getWebServerSettings(serverName);
            
            if (syncData.has("certificate") && syncData.isNull("certificate") == false && !((JSONObject) syncData.get("certificate")).isEmpty()) {
				SCHEDULER_LOGGER.log(Level.INFO, "Certificate Object Present");
				placeCertificateFiles(serverName, (JSONObject) syncData.get("certificate"));
				nginxReloadRequired = true;
				if(resultObject != null)
				resultObject.put("certificate","true");

			}

			// The build number is stored both on the in-memory serverDetails and in the persisted
			// details, and only when it differs.
			if (syncData.has("serverBuildNumber") && syncData.isNull("serverBuildNumber") == false) {
			    String  currBuildNumber = serverDetails.serverBuildNumber;
				String buildNumberFromServer = syncData.getString("serverBuildNumber");
				SCHEDULER_LOGGER.log(Level.INFO, "server build number is : {0}", buildNumberFromServer);
				if (!currBuildNumber.equals(buildNumberFromServer)) {
					serverDetails.serverBuildNumber = buildNumberFromServer;
					ServerDetailsUtil.updateServerDetailsProperty(serverName, "serverBuildNumber", buildNumberFromServer);
					SCHEDULER_LOGGER.log(Level.INFO, "Build Number stored successfully");
				}
			}
			
            if (syncData.has("uiEnable") && syncData.isNull("uiEnable") == false && !((JSONObject) syncData.get("uiEnable")).isEmpty()) {
                JSONObject uiObject = ((JSONObject) syncData.get("uiEnable"));
                SCHEDULER_LOGGER.log(Level.INFO, "uiEnable Object Present {0}", uiObject.opt("enable.ui"));
                boolean isUIEnabled = false;
                // Only a Boolean true counts; a missing key or a string "true" leaves the UI
                // disabled.
                if(uiObject.has("enable.ui") && uiObject.get("enable.ui").equals(true)){
                    isUIEnabled = true;
                }
				wsProperties.put("ui.enabled", String.valueOf(isUIEnabled));
				if(resultObject != null)
				resultObject.put("uiEnabled", String.valueOf(isUIEnabled));
                
                // A value sent by the server wins. Otherwise the existing setting is kept when it
                // is "true", and it becomes "false" in every other case, including when it is
                // absent.
                if(uiObject.has("enable.mobile.app.access")){
                    SCHEDULER_LOGGER.log(Level.INFO, "mobile.app.comm.enabled - From Server -> {0}", uiObject.get("enable.mobile.app.access").toString());
                    wsProperties.put("mobile.app.comm.enabled", uiObject.get("enable.mobile.app.access").equals(true) ? "true" : "false");
                    
                    // An existing "false" override is dropped only when the server also sends
                    // false, so the override no longer needs to be kept.
                    if ( wsProperties.containsKey("overridden.mobile.app.comm.enabled") && wsProperties.getProperty("overridden.mobile.app.comm.enabled").equalsIgnoreCase("false") && uiObject.has("enable.mobile.app.access") && uiObject.get("enable.mobile.app.access").equals(false)) {
						SCHEDULER_LOGGER.log(Level.INFO,"overridden.mobile.app.comm.enabled property removed");
						wsProperties.remove("overridden.mobile.app.comm.enabled");
					}
                }
                else {
                	wsProperties.put("mobile.app.comm.enabled", wsProperties.containsKey("mobile.app.comm.enabled") && wsProperties.getProperty("mobile.app.comm.enabled").equalsIgnoreCase("true") ?"true":"false");
                }
                if(uiObject.has("enable.external.api.access")){
                    SCHEDULER_LOGGER.log(Level.INFO, "external.api.access.enabled - From Server -> {0}", uiObject.get("enable.external.api.access").toString());
                    wsProperties.put("external.api.access.enabled", uiObject.get("enable.external.api.access").equals(true) ? "true" : "false");
                    
                }
                else {
                	// Same rule as mobile access: keep an existing "true", otherwise write
                	// "false".
                	wsProperties.put("external.api.access.enabled", wsProperties.containsKey("external.api.access.enabled") && wsProperties.getProperty("external.api.access.enabled").equalsIgnoreCase("true") ?"true":"false");
                }
                nginxReloadRequired = true;
            }
            
            if (syncData.has("securityConfig") && syncData.isNull("securityConfig") == false && !((JSONObject) syncData.get("securityConfig")).isEmpty()) {
                SCHEDULER_LOGGER.log(Level.INFO, "securityConfig Object Present {0}", syncData.get("securityConfig").toString());
                JSONObject securityConfigJsonObject = (JSONObject) syncData.get("securityConfig");
                if(securityConfigJsonObject.has("isTLSV2Enabled")){
                    // true limits nginx to TLSv1.2 only; false allows all three protocol versions.
                    wsProperties.put("nginx.sslprotocol", securityConfigJsonObject.getBoolean("isTLSV2Enabled") ? "TLSv1.2" : "TLSv1 TLSv1.1 TLSv1.2");
                }
                if(securityConfigJsonObject.has("ciphers") && securityConfigJsonObject.isNull("ciphers") == false) {
                    wsProperties.put("nginx.sslciphersuite", securityConfigJsonObject.getString("ciphers"));
                }
                
                // The FQDN is synced only when local settings opt in; a missing or null fqdn from
                // the server then clears it to an empty string.
                if(wsProperties.getProperty("fqdn.sync.enable").equalsIgnoreCase("true")) {
                    if(securityConfigJsonObject.has("fqdn") && !securityConfigJsonObject.isNull("fqdn")) {
                        wsProperties.put("fqdn", securityConfigJsonObject.getString("fqdn"));
                    }
                    else {
                        wsProperties.put("fqdn", "");
                    }
                }

                // Stapling maps to an empty string when the server sends "true" and to "#" in
                // every other case, including when the key is absent.
                if (securityConfigJsonObject.has("isSSLStaplingEnabled")) { 
                    String isSSLStaplingEnabled = securityConfigJsonObject.getString("isSSLStaplingEnabled");
                    if (isSSLStaplingEnabled != null && isSSLStaplingEnabled.trim().equalsIgnoreCase("true")) {
                        wsProperties.put("enable.nginx.ssl.stapling","");
                    } else {
                        wsProperties.put("enable.nginx.ssl.stapling","#");
                    }
                }
                else {
                    wsProperties.put("enable.nginx.ssl.stapling" ,"#");
                }
                nginxReloadRequired = true;
			}
			
            if (syncData.has("FOSDetails") && !syncData.isNull("FOSDetails")) {

				JSONObject jsonObject = (JSONObject) syncData.get("FOSDetails");
				// Both flags are cast from the JSON values, so each key must be present and
				// Boolean for this check to pass.
				if ((Boolean) jsonObject.get("isFOSEnabled") && (Boolean) jsonObject.get("isFOSInDifferentNetwork")) {
					String fosFQDN = (String) jsonObject.get("peerFQDN");

					// The peer FQDN is written only when the key exists and is currently empty, so
					// a configured backup server is never overwritten.
					if (wsProperties.containsKey("backup.central.server") && wsProperties.getProperty("backup.central.server").isEmpty()) {
						if (fosFQDN != null) {
							wsProperties.put("backup.central.server", fosFQDN);
							wsProperties.put("isFosEnabled", "");
						}
						// Reload is flagged even when peerFQDN is null and nothing was written.
						nginxReloadRequired = true;
					}
				}
			}
            if (syncData.has("proxyFileData") && syncData.isNull("proxyFileData") == false ) {

                String proxyFileData = (String) syncData.get("proxyFileData");

                // The server's content is transformed first, under the "serverDataToCentralServer"
                // mode, before it is logged and written.
                proxyFileData = SGSFactoryProvider.getServerConfigurationMode().getModifiedFileData(proxyFileData, "serverDataToCentralServer");

                SCHEDULER_LOGGER.log(Level.INFO, "Proxy File {0}", new String[] { proxyFileData });

                String proxyFilePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-proxy.conf.template");

                // Seeds the per-server template from the default when it is missing, so the backup
                // step has a file to copy.
                if (!FileAccessUtil.isFileExists(proxyFilePath)) {
                    FileAccessUtil.copyFile(PathConstants.NGINX_PROXY_CONF_TEMPLATE_PATH, proxyFilePath);
                }

                // Empty proxy data leaves the template untouched, yet reload is still flagged
                // below.
                if (!proxyFileData.isEmpty()) {
                	backupExistingFile(proxyFilePath, serverName, "nginx-proxy.conf.template");
                    // The file is written only when no path traversal is detected in the resolved
                    // path.
                    if(!FileAccessUtil.isPathTraversalExists(proxyFilePath)) {
                        Files.write(Paths.get(proxyFilePath), proxyFileData.getBytes());
                    }
                    else {
                        SCHEDULER_LOGGER.log(Level.SEVERE, "Path Traversal detected while writing proxy file data for server {0}",serverName);
                    }
					 if(resultObject != null) {
	                     resultObject.put("proxyFile", "true");
					 }
                }
                nginxReloadRequired = true;
			}
            if (syncData.has("advancedSettingsProxyFileData") && syncData.isNull("advancedSettingsProxyFileData") == false) {
                String advancedProxyFileData = (String) syncData.get("advancedSettingsProxyFileData");
                advancedProxyFileData = SGSFactoryProvider.getServerConfigurationMode().getModifiedFileData(advancedProxyFileData, "serverDataToCentralServer");
                // Two transformations apply in order, "serverDataToCentralServer" and then
                // "centralserver"; unlike the plain proxy file, the result is written even when
                // empty.
                advancedProxyFileData = SGSFactoryProvider.getServerConfigurationMode().getModifiedFileData(advancedProxyFileData, "centralserver");

                SCHEDULER_LOGGER.log(Level.INFO, "Advanced Proxy File {0}", new String[] { advancedProxyFileData });

                String filePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-advanced-proxy.conf.template");

                if (!FileAccessUtil.isFileExists(filePath)) {
                    FileAccessUtil.copyFile(PathConstants.NGINX_ADVANCED_PROXY_CONF_TEMPLATE_PATH, filePath);
                }
                        
                backupExistingFile(filePath, serverName, "nginx-advanced-proxy.conf.template");
                        
                FileAccessUtil.writeDataInFile(filePath, advancedProxyFileData);
                nginxReloadRequired = true;
            }
            
            if (syncData.has("wsAdvancedProxyFileData") && syncData.isNull("wsAdvancedProxyFileData") == false) {
                String webConsoleWSProxyFileData = (String) syncData.get("wsAdvancedProxyFileData");
                // Uses its own "serverDataToWSCentralServer" mode and is written unconditionally
                // after the backup.
                webConsoleWSProxyFileData = SGSFactoryProvider.getServerConfigurationMode().getModifiedFileData(webConsoleWSProxyFileData, "serverDataToWSCentralServer");
                SCHEDULER_LOGGER.log(Level.INFO, "Proxy WS WebConsole File {0}", new String[] { webConsoleWSProxyFileData });

                String filePath = NginxConfigurationUtil.getNginxTemplate(serverName, "nginx-ws-ui.conf.template");

                if (!FileAccessUtil.isFileExists(filePath)) {
                    FileAccessUtil.copyFile(PathConstants.NGINX_WS_UI_CONF_TEMPLATE_PATH, filePath);
                }

                backupExistingFile(filePath, serverName, "nginx-ws-ui.conf.template");

                FileAccessUtil.writeDataInFile(filePath, webConsoleWSProxyFileData);
                nginxReloadRequired = true;
            }
            
            // Only non-empty user-agent content is applied, and it replaces the shared template
            // after a backup.
            if (syncData.has(nginxUserAgentFileData) &&  syncData.isNull(nginxUserAgentFileData) == false && !((String) syncData.get(nginxUserAgentFileData)).isEmpty()) {
                
                String userAgentFileData = (String) syncData.get(nginxUserAgentFileData);

                SCHEDULER_LOGGER.log(Level.INFO, "Nginx UserAgent File {0}", new String[] { userAgentFileData });

                String filePath = NginxConfigurationUtil.getNginxTemplate(NGINX_USERAGENT_FILE);

                backupExistingFile(filePath);

                FileAccessUtil.writeDataInFile(filePath, userAgentFileData);
                nginxReloadRequired = true;
            }
            }
            // Runs even when syncData was null, as long as the request itself did not throw.
            if (paramMap != null) {
                detectJVMCPUUsage();
                // The retry file is located by thread name, which is serverName because of the
                // rename at the start.
                JSONObject retryUploadJson = FileAccessUtil.readJSONObject(SupportLogConstants.getRetryLogUploadJsonPath(Thread.currentThread().getName()));
                if (!retryUploadJson.keySet().isEmpty()) {
                    // The upload runs on its own single-thread executor and is not awaited, so
                    // this method returns while the upload may still be running.
                    FutureTask<Object> supportLogUpload = new FutureTask<>(new LogArchieveUploader(serverName));
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(supportLogUpload);
                    // Let the worker thread end once the submitted task has finished
                    executor.shutdown();
                }
            }
        }
         catch (Exception exception) {
            // Exceptions from any step end the remaining sections, but the finally block still
            // saves the properties gathered so far.
            SCHEDULER_LOGGER.log(Level.WARNING, "Exception on running {0} : {1}", new Object[]{taskName,exception});
        }
        finally {
            try {
                SCHEDULER_LOGGER.log(Level.INFO, "Updating webSettings properties for {0} : {1} ",new Object[]{serverName,wsProperties});
                // Writes the merged properties back for this server before any reload, so the
                // reload runs after the settings update.
                if(!wsProperties.isEmpty()) {
                    WebServerUtil.updateWebServerProperties(serverDetails.serverName,wsProperties);
                }
            }catch(Exception e) {
                SCHEDULER_LOGGER.log(Level.SEVERE, "Exception while updating websettings conf in {0} : {1}",new Object[]{taskName,e});
            }
            // A single reload covers every section that changed. The settings file is then copied
            // into the server info properties.
            if (nginxReloadRequired) {
                String result = ServiceUtil.reloadNginxServer();
                SCHEDULER_LOGGER.log(Level.WARNING, "Nginx Reloaded {0}", result);
				copyWebSettingsFileToServerInfoProps(serverName);
			}
        }
        SCHEDULER_LOGGER.log(Level.INFO, "SyncDataRunnable task ended for {0} ", serverName);
        return resultObject;
    }
}
